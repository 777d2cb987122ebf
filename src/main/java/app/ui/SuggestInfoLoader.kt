/*
 * Gathers data for two dialogs on the calling dispatcher, then switches to Dispatchers.Main only
 * to apply the results to views. `loadStorageInfo` counts the map files and hands the count to
 * StorageInfoUpdater. `loadSuggestInfo` registers a Canceller with the window and builds a styled
 * text span, plus an optional bitmap, for a cursor element. It passes them to SuggestWorker only
 * if neither that canceller nor the coroutine scope has been cancelled in the meantime. The 600 ms
 * sleeps block the thread that the coroutine runs on.
 */
package app.ui

import android.graphics.Bitmap
import android.text.Html
import android.text.SpannableString
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import app.html.ConnectionUtil
import app.html.MapFiles
import app.html.SuggestHelper
import app.html.TextUtil
import app.mapedit.element.CursorElement
import app.element.Element
import image.ImageElement
import app.map.root.RootBranch
import elrevo.gemmorg.lite.R
import elrevo.gemmorg.map.Map
import elrevo.gemmorg.ui.SuggestInfoWindow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

suspend fun loadStorageInfo(
    fragment: FullVersionDialog,
    storageText: TextView,
    storageText2: TextView,
    storageText3: TextView,
    storageColorImage: AppCompatImageButton
) {
    var mapCount = 0L
    // If listing the files fails or returns null, the count stays at 0 and the UI is still updated
    // with 0.
    try {
        val context = fragment.requireActivity()
        mapCount = MapFiles.listMapFiles(context)?.size?.toLong() ?: 0L
    } catch (e: Exception) {
        e.printStackTrace()
    }
    
    val updateUiTask = StorageInfoUpdater(storageText, mapCount, storageText2, fragment, storageText3, storageColorImage)
    // The updater object is cast to a suspend block so that withContext runs it on the main
    // thread.
    withContext(Dispatchers.Main, updateUiTask as suspend CoroutineScope.() -> Unit)
}

suspend fun loadSuggestInfo(
    scope: CoroutineScope,
    window: SuggestInfoWindow,
    element: CursorElement,
    highlight_pattern_list: List<String>,
    map: Map
) {
    // The window holds at most four cancellers: with four already present, the oldest is dropped
    // before this one is added, so the count returns to four.
    val cancellable = Canceller()
    val bitmapHolder = Ref.ObjectRef<Bitmap?>()
    val scaleToDensity = Ref.BooleanRef()
    
    window.cancellers.let { list ->
        if (list.size > 3) list.removeAt(0)
        list.add(cancellable)
    }
    // Cleared so that search URLs gathered for the previous element do not carry over into this
    // one.
    window.searchUrls.clear()
    
    var suggest_info_linkSpan: SpannableString? = null
    
    try {
        // Image elements pass scaleToDensity as true to the worker, so their bitmap goes down a
        // different display path from other elements.
        if (element is ImageElement) {
            // Image elements pass scaleToDensity as true to the worker, so their bitmap goes down a
            // different display path from other elements.
            bitmapHolder.element = element.bitmap
            scaleToDensity.element = true
            try { 
                // Blocks for 600 ms; an interrupt only ends the wait early and is then ignored.
                Thread.sleep(600) 
            } catch (e: InterruptedException) { 
            }
            val init = SpannableString("")
            suggest_info_linkSpan = window.appendLink(element, init, false)
        } else {
            if (element is Element && element.images.isNotEmpty()) {
                // Only the first attached image is shown.
                bitmapHolder.element = element.images.first().bitmap
            }
            
            val str = element.text
            if (str.isEmpty()) {
                suggest_info_linkSpan = SpannableString("")
            } else {
                // Only selectable elements and the root branch show their wrapped text; any other
                // element shows an empty body.
                val formattedStr = (if (element.isSelectable() || element is RootBranch) TextUtil.wrapText(str) else "")
                val activity = window.activity
                window.suggestions = (SuggestHelper.getSuggestions(ConnectionUtil.connectionState(activity), str, false))
                
                // A null suggestion result falls back to plain text, with the element's link
                // appended only when it has one and a connection is available.
                if (window.suggestions == null) {
                    try { 
                        Thread.sleep(600) 
                    } catch (e: InterruptedException) { 
                    }
                    val s = if (element.link.isNotEmpty() && ConnectionUtil.isConnected(activity)) {
                        window.appendLink(element, SpannableString("$formattedStr\n\n"), false)
                    } else {
                        SpannableString(formattedStr)
                    }
                    suggest_info_linkSpan = s
                    window.highlightMatches(highlight_pattern_list, s)
                } else {
                    // The suggestion HTML is parsed, highlighted and given the images label. The
                    // element link is added next, then links for files in this map, and finally a
                    // "more" link.
                    val link = window.buildSuggestionHtml(
                        str, 
                        formattedStr + if (element.isSelectable() || element is RootBranch) "<br><br>" else ""
                    )
                    val html = SpannableString(Html.fromHtml(window.buildSearchLinks(str, link), Html.FROM_HTML_MODE_LEGACY))
                    
                    window.highlightMatches(highlight_pattern_list, html)
                    window.convertPlaceholderSpans(html, activity.getString(R.string.images))
                    
                    suggest_info_linkSpan = window.appendFileLinks(str, window.appendLink(element, html, true), map.mapId)
                    suggest_info_linkSpan = window.appendMoreLink(suggest_info_linkSpan, str)
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // A null span is still passed to the worker, so a failure still reaches the UI step.
        suggest_info_linkSpan = null
    }

    // The canceller and the scope are checked only after all the work is done, so a cancelled
    // request still pays for the loading but skips the UI update.
    if (cancellable.cancelled) return
    if (!scope.isActive) return

    withContext(
        Dispatchers.Main, 
        SuggestWorker(suggest_info_linkSpan, window, bitmapHolder, scaleToDensity, null) as suspend CoroutineScope.() -> Unit
    )
}
