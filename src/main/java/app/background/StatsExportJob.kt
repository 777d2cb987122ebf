/*
 * Performs one of six background jobs on a payload, chosen by caseId, and hands the result to the
 * UI on the main dispatcher. run casts the payload to the type its case expects and calls one
 * worker. The workers gather map statistics, app statistics and preference flags, a random search
 * keyword, tag toggle states, a backup zip or a PDF of a map. Each worker catches failures in its
 * own work and still calls back on the main thread with what it has, except the backup job, which
 * instead stops the refresh indicator and shows a failure toast.
 */
package app.background

import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.Toast
import androidx.core.content.FileProvider
import app.html.BackupFileTask
import app.html.HtmlUtil
import app.html.MapFiles
import app.html.MapListMode
import app.element.BranchStyle
import app.element.Element
import app.ui.SearchDialog
import app.ui.TagSortDialog
import app.ui.ToggleState
import com.google.android.gms.internal.measurement.g3
import elrevo.gemmorg.MapEditActivity
import elrevo.gemmorg.MapManageActivity
import elrevo.gemmorg.lite.R
import elrevo.gemmorg.map.Map
import java.io.File
import java.util.Collections
import java.util.HashSet
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation

/**
 * As a suspend function of CoroutineScope, an instance can be passed where a suspending block with
 * a CoroutineScope receiver is expected; invoke ignores the scope.
 */
class StatsExportJob(private val caseId: Int, private val payload: Any?) : suspend (CoroutineScope) -> Unit {

    /**
     * The form the callers use: payload first, then an unused continuation, then the case.
     */
    constructor(payload: Any?, continuation: Continuation<*>?, caseId: Int) : this(caseId, payload)

    override suspend fun invoke(scope: CoroutineScope) {
        run()
    }

    /**
     * Every branch returns Unit; an unknown caseId does nothing.
     */
    suspend fun run(): Any? = when (caseId) {
        0 -> exportMapStats(payload as g3)
        1 -> exportPreferences(payload as g3)
        2 -> exportKeywords(payload as SearchDialog)
        3 -> exportTagList(payload as TagSortDialog)
        4 -> exportBackupZip(payload as MapManageActivity)
        5 -> exportMapText(payload as Map)
        else -> Unit
    }

    /**
     * Counts features over every node of the map held by g.p and passes them in a Bundle to
     * logMapStats.
     */
    private suspend fun exportMapStats(g: g3) {

        val bundle = Bundle()
        try {

            val activity = g.p as MapEditActivity
            var key: String
            val elements = activity.map.root.descendants(false).toMutableList<Element>()
            // Appends the root so the loop and totalNumOfNodes include it; for a root with two
            // children, one of them holding two images, totalNumOfNodes is 3, numOfNodesWithImages
            // 1 and totalNumOfImages 2.
            elements.add(activity.map.root)
            val totalNumOfNodes = elements.size
            val totalNumOfTags = activity.map.tagList.size
            val totalNumOfClouds = activity.map.cloudList.size
            val totalNumOfArrows = activity.map.arrowList.size
            var numOfNodesWithImages = 0
            var totalNumOfImages = 0
            var numOfNodesWithLinks = 0
            var numOfNodesWithLongKeyword = 0
            var totalLengthOfLongKeyword = 0
            var numOfNodesWithMarks = 0
            var totalNumOfTopBranches = 0
            var numOfNodesWithGradient = 0
            var numOfNodesWithTheme = 0

            for (ele in elements) {
                val holder = ele as Element
                if (holder.images.isNotEmpty()) {
                    numOfNodesWithImages++
                }
                totalNumOfImages += holder.images.size
                if (holder.link.isNotEmpty()) {
                    numOfNodesWithLinks++
                }
                if (holder.hasLongKeyword()) {
                    numOfNodesWithLongKeyword++
                    totalLengthOfLongKeyword += holder.longKeyword().length
                }
                // Reference comparison: any style other than the NONE instance counts as a mark.
                if (holder.style !== BranchStyle.NONE) {
                    numOfNodesWithMarks++
                }
                if (holder.isTrunk()) {
                    totalNumOfTopBranches++
                }
                key = holder.styleName
                // Both an empty styleName and "default" count as no theme.
                if ("" != key && "default" != key) {
                    numOfNodesWithTheme++
                }
                if (holder.gradient != 0) {
                    numOfNodesWithGradient++
                }
            }

            bundle.putInt("totalNumOfNodes", totalNumOfNodes)
            bundle.putInt("numOfNodesWithImages", numOfNodesWithImages)
            bundle.putInt("totalNumOfImages", totalNumOfImages)
            bundle.putInt("numOfNodesWithLinks", numOfNodesWithLinks)
            bundle.putInt("numOfNodesWithLongKeyword", numOfNodesWithLongKeyword)
            bundle.putInt("totalLengthOfLongKeyword", totalLengthOfLongKeyword)
            bundle.putInt("numOfNodesWithMarks", numOfNodesWithMarks)
            bundle.putInt("totalNumOfTopBranches", totalNumOfTopBranches)
            bundle.putInt("totalNumOfTags", totalNumOfTags)
            bundle.putInt("totalNumOfClouds", totalNumOfClouds)
            bundle.putInt("totalNumOfArrows", totalNumOfArrows)
            bundle.putInt("numOfNodesWithTheme", numOfNodesWithTheme)
            bundle.putInt("numOfNodesWithGradient", numOfNodesWithGradient)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        withContext(Dispatchers.Main) { (g.p as MapEditActivity).logMapStats(bundle) }
    }

    /**
     * Counts the saved maps and tags and reads the listed preference flags into a Bundle for
     * logAppStats.
     */
    private suspend fun exportPreferences(g: g3) {

        val bundle = Bundle()
        try {
            val activity = g.p as MapManageActivity
            var mapFiles = MapFiles.listMapFiles(activity)
            var n = 0
            // A null file list counts as 0 maps.
            if (mapFiles != null) {
                n = mapFiles.size
            }
            var m = MapFiles.listTags(activity, MapListMode.SIZE).size

            bundle.putInt("totalNumOfMaps", n)
            bundle.putInt("totalNumOfTags", m)

            val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
            // Each flag that was never stored reads as false.
            bundle.putBoolean("prefUseDefaultLanguage", preferences.getBoolean("pref_use_default_language", false))
            bundle.putBoolean("prefDisplaysTextWindowOnUpperSide", preferences.getBoolean("pref_displays_text_window_on_upper_side", false))
            bundle.putBoolean("prefUseLargeFontForTextWindow", preferences.getBoolean("pref_use_large_font_for_text_window", false))
            bundle.putBoolean("prefFastScroll", preferences.getBoolean("pref_use_fast_scroll", false))
            bundle.putBoolean("prefHideStatusBar", preferences.getBoolean("pref_hide_status_bar", false))
            bundle.putBoolean("prefMultipleKeywords", preferences.getBoolean("pref_multiple_keywords", false))
            bundle.putBoolean("prefSkipSearchDialog", preferences.getBoolean("pref_skip_search_dialog", false))
            bundle.putBoolean("prefSetOrSearchAsDefault", preferences.getBoolean("pref_set_or_search_as_default", false))
            bundle.putBoolean("prefSetImageSearchAsDefault", preferences.getBoolean("pref_set_image_search_as_default", false))
            bundle.putBoolean("prefEnableSuggestion", preferences.getBoolean("pref_enable_suggestion", false))
            bundle.putBoolean("prefSetImageSearchAsDefaultInSuggestion", preferences.getBoolean("pref_set_image_search_as_default_in_suggestion", false))
            bundle.putBoolean("prefEnableSyncWithCloud", preferences.getBoolean("pref_enable_sync_with_cloud", false))
            // Stores the pref_sync_refreshing_period string under prefOpenInBrowser, with "5" when
            // it is unset.
            bundle.putString("prefOpenInBrowser", preferences.getString("pref_sync_refreshing_period", "5"))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        withContext(Dispatchers.Main) { (g.p as MapManageActivity).logAppStats(bundle) }
    }

    /**
     * Merges the keywords of all map files into a set, so duplicates count once, then shuffles it
     * and takes the first. randomKeyword stays empty when there are no maps, no keywords or a read
     * fails, and showRandomKeyword is still called with it.
     */
    private suspend fun exportKeywords(h: SearchDialog) {

        var randomKeyword = ""
        try {
            val mapList = MapFiles.listMapFiles(h.requireContext())
            val set = HashSet<String>()
            if (mapList != null) {
                for (keyword in mapList) {
                    set.addAll(MapFiles.readKeywords(keyword))
                }

                if (set.isNotEmpty()) {
                    val list = set.toMutableList()
                    Collections.shuffle(list)

                    // Pick one keyword at random, strip quotes and keep at most 32 characters
                    var tmp = list.first()
                    tmp = Pattern.compile("\"").matcher(tmp).replaceAll("")
                    randomKeyword = tmp
                    // For example a 40-character keyword keeps its first 32 characters; a shorter
                    // one is kept whole.
                    randomKeyword = tmp.substring(0, Math.min(tmp.length, 32))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        withContext(Dispatchers.Main) { h.showRandomKeyword(randomKeyword) }
    }

    /**
     * Shows the dialog's progress first, builds one toggle item per selected tag off the main
     * thread, then shows the list.
     */
    private suspend fun exportTagList(g: TagSortDialog) {

        withContext(Dispatchers.Main) { g.showProgress() }
        val tagItems = ArrayList<Any?>()
        try {
            // Tags changed in the dialog decide the state first, then the original tags
            for (tag in g.selectedTags) {
                val keyword = tag as String
                // The literal "Empty" entry gets no item.
                if (keyword == "Empty") {
                    continue
                }
                // The checks run in this order, so a keyword in both tags and removedTags becomes
                // ON, and one found in none of the four sets becomes OFF.
                if (g.tags.contains(keyword)) {
                    TagSortDialog.addTagItem(tagItems, keyword, ToggleState.ON)
                } else if (g.removedTags.contains(keyword)) {
                    TagSortDialog.addTagItem(tagItems, keyword, ToggleState.OFF)
                } else if (g.halfTags.contains(keyword)) {
                    TagSortDialog.addTagItem(tagItems, keyword, ToggleState.HALF)
                } else if (g.addedTags.contains(keyword)) {
                    TagSortDialog.addTagItem(tagItems, keyword, ToggleState.ON)
                } else {
                    TagSortDialog.addTagItem(tagItems, keyword, ToggleState.OFF)
                }
            }
        } catch (e: Exception) {
            // A failure partway leaves the items built so far, and those are still shown.
            e.printStackTrace()
        }

        withContext(Dispatchers.Main) { g.showTagItems(tagItems) }
    }

    /**
     * Zips the map directory into a fixed file in the cache directory and passes the file and its
     * content URI to BackupFileTask on the main thread.
     */
    private suspend fun exportBackupZip(context: MapManageActivity) {
        try {
            val file = File(context.getCacheDir(), "GeMMorgBackupFile.zip")
            // The URI is made before the zip is written; a path the FileProvider does not cover
            // throws here and leads to the failure branch.
            val uri = FileProvider.getUriForFile(
                context,
                context.getString(R.string.file_provider_authority), file
            )

            val directory = MapFiles.getMapDirectory(context)

            // With no map directory the method returns without sharing and without reaching the
            // failure branch.
            directory?.let {
                MapFiles.zipDirectory(directory, file)

                // This main-thread step is inside the try as well, so its exceptions also end in
                // the failure toast.
                withContext(Dispatchers.Main) { BackupFileTask(file, uri, context, null, 0).run() }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // The refresh indicator the backup turned on goes off, and the user learns it failed.
            withContext(Dispatchers.Main) {
                context.recyclerViewFragment.setSwipeRefreshing(false)
                Toast.makeText(context, R.string.backup_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Builds a PDF of map off the main thread and hands the result to BackupFileTask on the main
     * thread.
     */
    private suspend fun exportMapText(map: Map) {
        var exported: Any? = null
        try {
            exported = HtmlUtil.createPdf(map)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The share step runs even when creating the PDF fails; with no file it shares nothing.
        withContext(Dispatchers.Main) { BackupFileTask(exported, map, "pdf", null, 2).run() }
    }
}
