package app.mapedit

import com.google.android.material.appbar.AppBarLayout
import elrevo.gemmorg.MapManageActivity

/**
 * Follows the toolbar as it scrolls away; the pull-to-refresh gesture is only allowed while the
 * toolbar is fully shown, so pulling down first brings the toolbar back.
 */
class AppBarOffsetListener(private val activity: MapManageActivity) : AppBarLayout.OnOffsetChangedListener {

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        // verticalOffset is 0 only when the bar is fully expanded. Any exception is printed, and
        // the refresh setting then stays as it was.
        try {
            activity.recyclerViewFragment.swipeRefreshLayout.isEnabled = verticalOffset == 0
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
