package tasks

import android.os.Handler
import android.os.Looper
import app.html.MapFiles
import app.ui.MapListItem
import com.google.firebase.crashlytics.FirebaseCrashlytics
import elrevo.gemmorg.ui.RecyclerViewFragment
import java.io.File

/**
 * Loads the map list (run on a worker thread by [RecyclerViewFragment.filterRecyclerView]): lists
 * the map archives and keeps the maps that match the selection. In related mode ([relatedTagList]
 * not empty) a map is kept when it carries one of those tags; otherwise, with tags selected, when
 * it carries one of the selected tags; with nothing selected and no search words, maps with an
 * archived ("-") tag are left out. Search words (the fragment's tagFilters) must all be found in
 * the title, keywords or tags. Title, rating and timestamp are read from each archive; the adapter
 * is then filled, sorted and refreshed on the main thread.
 */
class FilterTask(
    private val fragment: RecyclerViewFragment,
    private val selectedTagList: List<String>,
    private val relatedTagList: List<String>,
    private val kind: Int
) : Runnable {

    override fun run() {
        FirebaseCrashlytics.getInstance().log("FilterTask: run")

        val activity = fragment.getMapActivity()
        // Copies taken at the start; the check on the main thread compares the current selection
        // with these to see whether it changed meanwhile.
        val selectedTags = ArrayList(selectedTagList)
        val relatedTags = ArrayList(relatedTagList)
        // Words are lowercased and empty ones dropped, so a blank filter does not count as a
        // search.
        val searchWords = ArrayList(fragment.tagFilters).map { it.lowercase() }.filter { it.isNotEmpty() }

        // An item and its file are added together, so both lists hold the same maps in listing
        // order.
        val items = ArrayList<MapListItem>()
        val files = ArrayList<File>()

        // A null listing is treated as no files, which yields an empty list.
        for (file in MapFiles.listMapFiles(activity) ?: arrayListOf()) {
            // Returns without posting, so the adapter keeps its old contents.
            if (Thread.currentThread().isInterrupted) return
            try {
                val tags = MapFiles.readTags(file)
                // Related tags win over selected tags; the archived rule applies only when neither
                // is set and no words are searched.
                if (relatedTags.isNotEmpty()) {
                    if (tags.none { relatedTags.contains(it) }) continue
                } else if (selectedTags.isNotEmpty()) {
                    if (tags.none { selectedTags.contains(it) }) continue
                } else if (searchWords.isEmpty()) {
                    // A map tagged, for example, "-old" is hidden from the plain list but still
                    // appears when searched for or when that tag is selected.
                    if (tags.any { it.startsWith("-") }) continue
                }

                val title = MapFiles.readTitle(file)
                if (searchWords.isNotEmpty()) {
                    // Fields are joined with newlines so a word cannot match across two fields:
                    // title "car" and tag "pet" do not match "carpet".
                    val text = (listOf(title) + MapFiles.readKeywords(file) + tags).joinToString("\n").lowercase()
                    if (!searchWords.all { text.contains(it) }) continue
                }

                items.add(
                    MapListItem(
                        title,
                        file.nameWithoutExtension,
                        MapFiles.readRating(file),
                        MapFiles.readTimestamp(file),
                        false
                    )
                )
                files.add(file)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The adapter and views are touched only on the main thread.
        Handler(Looper.getMainLooper()).post {
            try {
                val adapter = fragment.mAdapter
                adapter.items.clear()
                for (item in items) {
                    adapter.addItem(item.mapTitle, item.mapId, item.rating, item.timestamp)
                }
                fragment.addedFiles = files
                adapter.sortItems(activity.mSortOrder)

                adapter.notifyDataSetChangedWithNoAnimation()
                fragment.setFixedColumnWidth(true)
                // Fades the list in over 600 ms after the data reload.
                RecyclerViewFragment.setAnimation(600, fragment.mRecyclerView, true)
                fragment.setSwipeRefreshing(false)

                fragment.updateListener?.onRecyclerViewUpdated()
                fragment.checkChangesMapList()

                // A filter asked for while this one ran was dropped (filterRecyclerView ignores calls
                // while one runs), so the list is filtered again when the selection or the search
                // words changed meanwhile.
                val latestWords = ArrayList(fragment.tagFilters).map { it.lowercase() }.filter { it.isNotEmpty() }
                // List equality depends on order, so the same tags in a different order also start
                // a new filter.
                if (latestWords != searchWords || activity.mSelectedTags != selectedTags || activity.mTags != relatedTags) {
                    // Filters with the activity's current selection, not with the copies taken at
                    // the start.
                    fragment.mRecyclerView.post { fragment.filterRecyclerView(activity.mSelectedTags, activity.mTags) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
