/*
 * Runs a MapEditCoroutine as the block of withContext on Dispatchers.Main. The coroutine is built
 * with the activity, null, and a code picked by index: 3 for 0, 4 for 1, and 5 for any other
 * value, including negatives.
 */
package app.mapedit

import elrevo.gemmorg.MapEditActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MapEditTask(
    val activity: MapEditActivity,
    val index: Int
) : suspend (CoroutineScope) -> Unit {
    // Runs the matching editor step on the main thread
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(
            Dispatchers.Main,
            when (index) {
                0 -> MapEditCoroutine(activity, null, 3)
                1 -> MapEditCoroutine(activity, null, 4)
                else -> MapEditCoroutine(activity, null, 5)
            }
        )
    }
}
