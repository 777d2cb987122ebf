package elrevo.gemmorg

import androidx.activity.OnBackPressedCallback
import androidx.core.view.GravityCompat

/**
 * Back on the map list: closes an open drawer, else clears the search, else ends the selection,
 * else leaves the related-maps view, else leaves the app.
 */
class BackPressedAction(
    private val kind: Int,
    private val activity: MapManageActivity
) : (OnBackPressedCallback) -> Unit {

    override fun invoke(callback: OnBackPressedCallback) {
        val drawerLayout = activity.drawerLayout
        val fragment = activity.recyclerViewFragment
        // The order matters because each press undoes only the topmost state. Reaching finish can
        // take several presses.
        when {
            drawerLayout.isDrawerOpen(GravityCompat.START) -> drawerLayout.closeDrawer(GravityCompat.START)
            drawerLayout.isDrawerOpen(GravityCompat.END) -> drawerLayout.closeDrawer(GravityCompat.END)
            activity.isSearchExpanded() -> activity.clearSearchQuery()
            // Both conditions are required. An action mode without the selecting flag, or the flag
            // without a mode, falls through.
            fragment.actionMode != null && fragment.isSelecting -> fragment.actionMode?.finish()
            activity.isRelatedMode() -> activity.leaveRelatedMode()
            else -> activity.finish()
        }
    }
}
