package callback

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import elrevo.gemmorg.MapManageActivity

/**
 * The toolbar search: the words of the query become the map list's search words, and the list is
 * filtered again.
 */
class TaskCallback(
    private val activity: MapManageActivity,
    private val kind: Int,
    private val toolbar: Toolbar
) : SearchView.OnQueryTextListener {

    override fun onQueryTextSubmit(query: String?): Boolean {
        search(query)
        // Returning false lets the SearchView also run its own submit handling after filtering.
        return false
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        search(newText)
        return true
    }

    private fun search(query: String?) {
        // Splits on runs of whitespace and drops empty pieces. For example, "  a  b " gives [a,
        // b], and a blank or null query gives an empty list.
        val words = (query ?: "").split(Regex("\\s+")).filter { it.isNotEmpty() }
        val fragment = activity.recyclerViewFragment
        // List equality compares the words in order, so an unchanged query skips refiltering.
        if (words == fragment.tagFilters) return
        fragment.tagFilters.clear()
        fragment.tagFilters.addAll(words)
        fragment.filterRecyclerView(activity.mSelectedTags, activity.mTags)
    }
}
