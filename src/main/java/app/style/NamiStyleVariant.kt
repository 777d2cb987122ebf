package app.style

import app.branch.BezierCurve
import app.branch.Branch

/**
 * Branch style "nami02": the band keeps its centre line but its width swells and narrows in
 * waves; [heightScale] is how much of the width a wave adds or takes away.
 */
class NamiStyleVariant(branch: Branch) : NamiStyle(branch) {
    /**
     * For example heightScale 1 makes the offset swing between half and one and a half times vm.
     */
    override fun offsetAt(curve: BezierCurve, t: Float, vm: Float): Float =
        vm * (1f + heightScale * 0.5f * wave(curve, t))
}
