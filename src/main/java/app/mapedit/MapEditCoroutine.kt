package app.mapedit

import elrevo.gemmorg.MapEditActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine blocks run for [MapEditActivity].
 */
class MapEditCoroutine(
    val activity: MapEditActivity,
    /**
     * 0 adds an empty text element, 1 and 2 save an undo state, 3 and 4 turn snapshot mode on
     * and off, and any other value redraws the map.
     */
    val index: Int
) : suspend (CoroutineScope) -> Unit {

    /** The form MapEditTask uses (its middle argument, a continuation slot, is not used). */
    constructor(activity: MapEditActivity, completion: Any?, index: Int) : this(activity, index)

    /**
     * Nothing here switches dispatcher, so every action runs in whatever context the caller
     * launches this block in.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        when (index) {
            // Adds an empty text element with no extra data, using false for the last flag.
            0 -> activity.addTextElement("", null, false)
            // Cases 1 and 2 have the same body.
            1 -> activity.map.undoModule.saveState()
            2 -> activity.map.undoModule.saveState()
            // Only 3 and 4 change graphicModule state; every other index leaves snapshot mode as
            // it is.
            3 -> activity.map.graphicModule.setSnapshotMode(true)
            4 -> activity.map.graphicModule.setSnapshotMode(false)
            else -> activity.map.invalidate()
        }
    }
}
