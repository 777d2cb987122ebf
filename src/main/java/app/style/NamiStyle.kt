package app.style

import android.graphics.Path
import app.branch.BezierCurve
import app.branch.Branch
import app.html.SuggestHelper
import shape.BRANCH
import shape.ElementShape
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Branch style "nami01": the branch band follows a wave along its curve. One wave is about
 * 80 * [widthScale] long, its height is the half thickness times [heightScale]; the wave is zero
 * at both ends, so the branch still starts at its parent and ends at its tip.
 */
open class NamiStyle(val branch: Branch) : ElementShape(branch, BRANCH) {
    var widthScale: Float = 1.0f
    var heightScale: Float = 1.0f

    /** Number of whole waves along [curve] */
    fun waveCount(curve: BezierCurve): Int = max(1, (curve.r() / (80f * widthScale)).roundToInt())

    /** Sine of the wave at t, 0 at t = 0 and t = 1 */
    fun wave(curve: BezierCurve, t: Float): Float = sin(2.0 * PI * waveCount(curve) * t).toFloat()

    /** Offset of the band at t: the straight offset shifted sideways by the wave */
    open fun offsetAt(curve: BezierCurve, t: Float, vm: Float): Float =
        vm + heightScale * branch.thickness / 2f * wave(curve, t)

    override fun appendOffsetCurve(destPath: Path, mainCurve: BezierCurve, vmRight: Float, vmLeft: Float, doReverse: Boolean) {
        var dl = 0f
        // Samples t in steps of 0.05; the bound above 1 keeps the sample at the end of the curve
        // despite float rounding.
        while (dl < 1.05f) {
            val dlv = if (doReverse) (1f - dl) else dl
            val a = mainCurve.m(dlv)
            val p = mainCurve.n(dlv)
            // The straight offset moves linearly from vmRight at t = 0 to vmLeft at t = 1, e.g. 10
            // and 4 give 7 at t = 0.5.
            val vm = offsetAt(mainCurve, dlv, vmRight - dlv * (vmRight - vmLeft))
            val point = SuggestHelper.offsetByVector(p, a, 0f, vm)
            // Only the first point of a forward pass starts a new subpath; a reversed pass
            // continues the current one.
            if (dl == 0f && !doReverse) destPath.moveTo(point.x, point.y) else destPath.lineTo(point.x, point.y)
            dl += 0.05f
        }
    }
}
