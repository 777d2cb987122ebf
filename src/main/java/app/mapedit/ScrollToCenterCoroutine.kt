package app.mapedit

import android.graphics.Rect
import elrevo.gemmorg.MapEditActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Coroutine block that waits for the map view to be laid out and then scrolls it
 * so that map coordinate 2000 lies in the middle of the visible area.
 */
class ScrollToCenterCoroutine(
    /**
     * Milliseconds to wait before polling the map's visible size.
     */
    val delay: Long,
    val activity: MapEditActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val rect = Rect()
        // The first poll follows this wait, so a delay of 0 polls at once.
        delay(delay)
        // Polls every 10 ms until the map has a nonzero width and height; this never ends if the
        // map is never laid out.
        do {
            activity.map.getLocalVisibleRect(rect)
            delay(10L)
        } while (rect.width() == 0 || rect.height() == 0)
        // For example a 1080 by 1920 visible area scrolls to 1460, 1040, placing map point
        // 2000, 2000 in the middle.
        val x = (2000.0f - rect.width() / 2).toInt()
        val y = (2000.0f - rect.height() / 2).toInt()
        withContext(Dispatchers.Main) {
            activity.map.scrollTo(x, y)
            // Runs after scrollTo, so graphicModule sees the map already scrolled.
            activity.map.graphicModule.updateCenter()
        }
    }
}
