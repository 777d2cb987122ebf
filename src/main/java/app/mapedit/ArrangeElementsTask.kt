/*
 * Sorts each root-level branch at depth 1 while holding the map lock, and sorts it again when
 * resort is set and balanceBranch returns true. With stabilize, it runs eight alignment passes and
 * saves an undo snapshot only if conflicts remain. The start, map-change and finish callbacks are
 * posted to lifecycleScope rather than called inline.
 */
package app.mapedit

import androidx.lifecycle.lifecycleScope
import app.branch.Branch
import elrevo.gemmorg.MapEditActivity
import kotlinx.coroutines.launch
import kotlin.concurrent.withLock

// Auto-arrange all root-level topics at once
suspend fun arrangeElements(
    owner: MapEditActivity,
    interactive: Boolean,
    stabilize: Boolean,
    shouldSendMapUpdate: Boolean,
    resort: Boolean
) {
    owner.mapLock.withLock {
        if (interactive) owner.lifecycleScope.launch {
            owner.onArrangeStarted()
        }

        // Each root child must be a Branch, because the cast throws otherwise.
        owner.map.root.children.map { it as Branch }.forEach { branch ->
            owner.map.sortModule.sortBranch(branch, 1)
            if (resort) {
                if (MapEditActivity.balanceBranch(branch)) owner.map.sortModule.sortBranch(branch, 1)
            }
        }

        if (stabilize) {
            // Align every top-level branch, eight passes
            repeat(8) {
                owner.map.root.children.map { it as Branch }.forEach { branch ->
                    owner.map.alignModule.adjustTopBranch(branch)
                }
            }

            // Save an undo snapshot when the alignment reports a non-zero amount
            var overlapCount = 0
            // Conflicts are counted only after all eight passes, so only what the last pass leaves
            // decides whether a snapshot is taken.
            owner.map.root.children.forEach { child ->
                overlapCount += owner.map.alignModule.countConflicts(child as Branch).toInt()
            }

            if (overlapCount > 0) {
                owner.map.undoModule.saveSnapshot(interactive)?.get()
            }
        }

        if (shouldSendMapUpdate) owner.lifecycleScope.launch {
            owner.notifyMapWillChange()
        }

        owner.lifecycleScope.launch {
            owner.onArrangeFinished()
        }
    }
}
