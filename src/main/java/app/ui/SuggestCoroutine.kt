/*
 * Holds suspend helpers that run slow work (suggestion loading, map archive rewrites, page and
 * JSON fetches) and switch to Dispatchers.Main for each UI change. Only suggestLoadMore moves its
 * own work to Dispatchers.IO. The other helpers do their file and network work on whatever
 * dispatcher the caller uses. The save and rating helpers follow the same order: show the spinner,
 * rewrite each map, then call filterAfterSave on Main. Most helpers catch and print exceptions, so
 * the final UI step still runs after a failure.
 */
package app.ui

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.SpannableString
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import androidx.appcompat.view.ActionMode
import app.html.ConnectionUtil
import app.html.MapFiles
import app.html.SuggestHelper
import app.html.MapListMode
import image.ImageElement
import app.mapedit.element.CursorElement
import app.element.Element as HtmlElement
import elrevo.gemmorg.MapEditActivity
import elrevo.gemmorg.lite.R
import elrevo.gemmorg.map.Map
import elrevo.gemmorg.ui.RecyclerViewFragment
import elrevo.gemmorg.ui.SuggestInfoWindow
import elrevo.gemmorg.ui.TagListViewFragment
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.NoSuchElementException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

suspend fun suggestLoadMore(
    adapter: SuggestionAdapter,
    dialog: Dialog,
    activity: MapEditActivity,
    keyword: String?
) {
    // Loading runs on IO and the rest resumes on the caller's context. A null result is treated as
    // an empty list, so the spinner is still hidden.
    val suggestions = withContext(Dispatchers.IO) {
        loadSuggestions(
            activity, keyword
        )
    }
    // Items are appended to what the adapter already holds, so each call adds to the list instead
    // of replacing it.
    for (s in suggestions ?: emptyList()) {
        adapter.items.add(SuggestionItem(s))
    }
    dialog.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
    adapter.notifyDataSetChanged()
}

suspend fun suggestSaveMaps(
    ids: List<String>,
    f: RecyclerViewFragment,
    dialog: TagSortDialog,
    mode: ActionMode?
) {
    withContext(Dispatchers.Main) {
        f.showProgressBar()
    }
    // This try wraps the whole loop, so one failing map skips all the ids after it, but the list
    // is still re-filtered.
    try {
        for (id in ids) {
            val activity = f.getMapActivity()
            val mapFile = MapFiles.getMapFile(activity, id)
            // Every added or removed tag must be a String. Any other element throws
            // ClassCastException here, which the outer catch handles.
            MapFiles.saveMapArchive(
                activity,
                mapFile,
                dialog.addedTags.map { it as String },
                dialog.removedTags.map { it as String }
            )
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    withContext(Dispatchers.Main) {
        filterAfterSave(f, mode)
    }
}

suspend fun suggestWriteRatings(
    ids: List<String>,
    f: RecyclerViewFragment,
    dialog: RatingDialog,
    mode: ActionMode?
) {
    withContext(Dispatchers.Main) {
        f.showProgressBar()
    }
    try {
        for (id in ids) {
            val activity = f.getMapActivity()
            val rating = dialog.rating
            // Unlike suggestSaveMaps, each map has its own try, so a failure skips only that map.
            try {
                val mapFile = MapFiles.getMapFile(activity, id)
                val mapCache =
                    MapFiles.extractMapToCache(activity,
                        mapFile,
                        MapFiles.readEntryText(mapFile,
                            "MAPID",
                            ""))
                // Rating and timestamp go into the extracted cache copy. Zipping last writes both
                // into the original archive file.
                MapFiles.writeRating(rating, mapCache)
                MapFiles.writeTimestamp(mapCache)
                MapFiles.zipDirectory(mapCache, mapFile)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    withContext(Dispatchers.Main) {
        filterAfterSave(f, mode)
    }
}

suspend fun suggestShowPreview(
    box: SuggestInfoWindow,
    e: CursorElement,
    text: String,
    table: List<String>
) {
    var temp: Bitmap? = null
    var showImage = true
    var p: SpannableString? = null
    val holder = Canceller()
    // The oldest request is dropped once more than three are held, so this function never grows
    // the list past four.
    box.requests.let {
        if (it.size > 3) it.removeAt(0)
        it.add(holder)
    }
    // ImageElement previews show the image. HtmlElement previews show highlighted text and pass
    // the first child image with showImage false. Any other element passes null text and null
    // bitmap.
    if (e is ImageElement) {
        temp = e.bitmap as Bitmap
        p = box.createImageText(e, SpannableString(""), false)
    } else if (e is HtmlElement) {
        // With empty text nothing is shown, but the holder stays in box.requests.
        if (text.isEmpty()) return
        val children = e.images
        if (children.size > 0) {
            temp = (children.first() as ImageElement).bitmap as Bitmap
        }
        showImage = false
        p = SpannableString(text)
        box.highlight(table, p)
    }
    try {
        // This is Thread.sleep, not delay: it blocks the thread for 600 ms and ignores coroutine
        // cancellation, so only the holder flag can stop the output.
        Thread.sleep(300 * 2L)
    } catch (_: InterruptedException) {
    }
    // a newer preview request may have cancelled this one while it waited
    if (!holder.cancelled) {
        withContext(Dispatchers.Main) {
            box.showText(p, temp, showImage)
        }
    }
}

suspend fun suggestRenameTag(
    dialog: RenameTagDialog,
    fragment: TagListViewFragment,
    oldTag: String,
    view: ListView
) {
    withContext(Dispatchers.Main) {
        view.isEnabled = false
    }
    try {
        val newTag = dialog.editText.text.toString()
        // If newTag already exists among all tags, no file is changed and the list is still
        // refreshed.
        if (!MapFiles.getAllTags(fragment.mActivity, MapListMode.SIZE).contains(newTag)) {
            val files: Iterable<File> = MapFiles.listMapFiles(fragment.mActivity) ?: emptyList()
            val added = listOf(newTag)
            val removed = listOf(oldTag)
            val changed = ArrayList<File>()
            for (file in files) {
                // Only archives whose tags contain oldTag are rewritten, each with newTag added
                // and oldTag removed.
                if (MapFiles.readTags(file).contains(oldTag)) {
                    MapFiles.saveMapArchive(fragment.mActivity, file, added, removed)
                    changed.add(file)
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    withContext(Dispatchers.Main) {
        fragment.refreshTagList(view)
    }
}

suspend fun suggestLoadCover(
    map: Map,
    url: String,
    fallback: Bitmap?
    ) {
    // Runs only for an HtmlElement cursor that has no image yet.
    val b = map.cursorElement as? HtmlElement ?: return
    val children = b.images
    if (children.isNotEmpty()) return
    try {
        if (children.isNotEmpty()) return
        // toASCIIString percent-encodes non-ASCII characters. A malformed url throws
        // URISyntaxException, which leads to the fallback.
        val constructed = URI(url).toASCIIString()
        // With ignoreHttpErrors, an error page is still parsed for images.
        val doc = Jsoup.connect(constructed).ignoreHttpErrors(true).get()
        val images = doc.getElementsByTag("img")
        // Only absolute https sources qualify. On a page with img sources "/a.png" and
        // "img/b.png", none qualify, first() throws NoSuchElementException, and the fallback is
        // used.
        val filtered: List<Element> = images.toList().filter { it.attr("src").startsWith("https:") }
        val src = filtered.first().attr("src")
        // If the image cannot be decoded, the function returns without using the fallback.
        val temp = URL(src).openConnection().getInputStream().use { BitmapFactory.decodeStream(it) } ?: return
        withContext(Dispatchers.Main) {
            map.addImage(b, temp, src)
        }
    } catch (e: Exception) {
        // Only these exception types fall back to the given bitmap, and only if one was passed.
        // Other exceptions are printed and nothing is added.
        when (e) {
            is NoSuchElementException,
            is MalformedURLException,
            is URISyntaxException,
            is IOException,
            is IllegalArgumentException -> {
                // no usable image on the page: fall back to the given bitmap
                if (fallback != null) {
                    withContext(Dispatchers.Main) {
                        map.addImage(b, fallback, null)
                    }
                }
            }
            else -> e.printStackTrace()
        }
    }
}

suspend fun suggestFetchJson(
    url: URL,
    headers: LinkedHashMap<String, String>,
    onJson: suspend (JSONObject) -> Unit,
    onError: suspend (String) -> Unit
) {
    var http: HttpsURLConnection? = null
    try {
        // A non-https url fails this cast and is reported through onError.
        val conn = url.openConnection()
        http = conn as HttpsURLConnection
        http.requestMethod = "GET"
        http.setRequestProperty("Accept", "application/json")
        for ((k, v) in headers) {
            http.setRequestProperty(k, v)
        }

        val code = http.responseCode
        // Every code other than 200 is an error, including other 2xx codes.
        if (code != HttpsURLConnection.HTTP_OK) {
            onError("Bad response code: $code")
            return
        }

        val input: InputStream = http.inputStream
        val sb = StringBuilder()
        BufferedReader(InputStreamReader(input)).use { reader ->
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                // Lines are joined without separators, which is harmless for JSON.
                sb.append(line)
            }
        }

        val raw = sb.toString()
        val json = JSONObject(raw)
        // Because onJson runs inside the try, an exception it throws is also passed to onError.
        onJson(json)
    } catch (e: Exception) {
        val msg = e.message ?: e.toString()
        onError(msg)
    } finally {
        // Runs on every path, including the early return for a bad response code.
        http?.disconnect()
    }
}

/**
 * After maps were rewritten: selected tags no map carries any more are dropped, the list
 * is filtered again (its end re-lists the tags, refreshes the title and stops the spinner) and the
 * selection mode ended.
 */
private suspend fun filterAfterSave(
    f: RecyclerViewFragment,
    mode: ActionMode?
) {
    RecyclerViewFragment.checkChangesTagList(f)
    f.filterRecyclerView(f.getMapActivity().mSelectedTags, f.getMapActivity().mTags)
    mode?.finish()
}

private suspend fun loadSuggestions(activity: MapEditActivity, keyword: String?): List<String>? {
    // The keyword is passed on unchanged and may be null.
    return SuggestHelper.getSuggestions(ConnectionUtil.getSuggestEngine(activity), keyword, true)
}
