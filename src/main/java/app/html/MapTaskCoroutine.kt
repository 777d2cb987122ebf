package app.html

import android.content.Intent
import app.branch.Branch
import app.element.Element
import app.ui.RestoreConfirmDialogFragment
import app.ui.TagSelectDialog
import elrevo.gemmorg.MapEditActivity
import elrevo.gemmorg.MapManageActivity
import elrevo.gemmorg.map.Map
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * Coroutine block for the jobs in HtmlCoroutine.kt, chosen by taskId; the three arguments must be
 * the types that job takes:
 * 0 restoreMaps(activity, backup path, dialog), 1 loadBranchImage(branch, image url, map),
 * 2 summarizePage(map, url) (the two-argument constructor), 3 fetchPageTitle(map, url, title),
 * 5 showItemsOnUi(tag dialog, activity, element), 6 confirmRestore(activity, dialog host, intent).
 * The continuation argument is not used; callers pass null.
 */
class MapTaskCoroutine(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    continuation: Continuation<*>?,
    private val taskId: Int
) : suspend (CoroutineScope) -> Unit {

    /**
     * The only form that fixes taskId, to 2. third is null, and job 2 never reads it.
     */
    constructor(map: Map, url: String, continuation: Continuation<*>?) : this(map, url, null, continuation, 2)

    override suspend fun invoke(scope: CoroutineScope) {
        // Any other taskId, 4 included, does nothing. A wrong argument type throws
        // ClassCastException when the block runs, not when it is built.
        when (taskId) {
            0 -> restoreMaps(first as MapManageActivity, second as String, third as RestoreConfirmDialogFragment)
            1 -> loadBranchImage(first as Branch, second as String, third as Map)
            2 -> summarizePage(first as Map, second as String)
            3 -> fetchPageTitle(first as Map, second as String, third as String)
            // The activity is held in second and the dialog in first, but showItemsOnUi takes the
            // activity first.
            5 -> showItemsOnUi(second as MapEditActivity, first as TagSelectDialog, third as Element)
            6 -> confirmRestore(first as MapManageActivity, second as MapManageActivity, third as Intent)
        }
    }
}
