package elrevo.gemmorg.ui

import app.ui.SortOrder
import elrevo.gemmorg.ui.RecyclerViewFragment

/**
 * Re-sorts the map list in [sortOrder] and redraws it without the fade-in.
 */
class SortRunnable(
    private val fragment: RecyclerViewFragment,
    private val kind: Int,
    private val sortOrder: SortOrder
) : Runnable {

    override fun run() {
        // Any exception is printed and dropped, so a failure in sorting or redrawing skips
        // setSwipeRefreshing(false) and the refresh indicator stays on.
        try {
            fragment.mAdapter.sortItems(sortOrder)
            fragment.mAdapter.notifyDataSetChangedWithNoAnimation()
            fragment.setSwipeRefreshing(false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
