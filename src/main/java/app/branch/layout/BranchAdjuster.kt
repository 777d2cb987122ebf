package app.branch.layout

import android.graphics.PointF
import app.branch.Branch
import app.element.Element
import app.html.SuggestHelper
import elrevo.gemmorg.map.Map
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2

/**
 * Adjusts the angle of a topic branch so that its drawn area
 * [startAngle ± minClearance, startAngle ± maxClearance]
 * does not overlap any other topic branch.
 *
 * minClearance is negative (left boundary) so abs() is used.
 * maxClearance is positive (right boundary).
 *
 * The topic's direct geometry is recomputed from the new angle.
 * All child branches are rotated by the same delta, and relayoutChildren
 * is called afterwards.
 */
class BranchAdjuster(map: Map) : ExportBase(map)
{
    companion object
    {
        // Every angle and distance in this class is taken around this fixed map centre.
        val startPoint: PointF = PointF(2000f, 2000f)

        fun measureBounds(branch: Branch): BranchBounds
        {
            val bounds = BranchBounds()
            bounds.startAngle = 0.0f
            bounds.minClearance = 0.0f
            bounds.maxClearance = 0.0f

            // The point three quarters along the curve fixes the branch direction, not the curve's
            // endpoint.
            val pt: PointF = branch.curve.pointAt(0.75f)
            var startAngle = atan2(
                (pt.y - startPoint.y).toDouble(),
                (pt.x - startPoint.x).toDouble()
            ).toFloat()
            // Normalizes into [0, 2π], so angles from different branches compare on one scale; for
            // example, -0.5 becomes about 5.78.
            while (startAngle < 0.0f) startAngle = (startAngle + 2.0 * PI).toFloat()
            if (startAngle > 2.0 * PI) startAngle %= (2.0 * PI).toFloat()
            bounds.startAngle = startAngle

//Measure all child branches
            val children: Iterable<Element> = branch.getBranchChildren(false)
            val samples = floatArrayOf(0.0f, 0.25f, 0.5f, 0.75f, 1.0f)

            for (e in children)
            {
                val branchChild = e as Branch
                var min = 0.0f
                var max = 0.0f
                for (t in samples)
                {
                    val angle: Float =
                        SuggestHelper.angleBetween(startPoint, branchChild.curve.pointAt(t))
                    // Each child's extent is measured as a signed offset from the parent's angle
                    // at five points along its curve.
                    val diff = SuggestHelper.angleDifference(angle, startAngle)
                    if (diff < min) min = diff
                    if (diff > max) max = diff
                }
                // Both extents start at 0, so a branch with no children reports zero clearance on
                // both sides.
                if (min < bounds.minClearance) bounds.minClearance = min
                if (max > bounds.maxClearance) bounds.maxClearance = max
            }

            return bounds
        }

        fun computeClearance(
            branch: Branch,
            referenceAngle: Float,
            referenceMinClearance: Float,
            referenceMaxClearance: Float
        ): FloatArray
        {
            val bounds: BranchBounds = measureBounds(branch)
            val relAngle =
                SuggestHelper.angleDifference(bounds.startAngle, referenceAngle)
            val absRelAngle = abs(relAngle)
            // The reference's right extent plus this branch's left extent must fit inside the
            // angular gap; a negative result means the two drawn areas overlap on that side.
            val clearanceBefore =
                absRelAngle - (abs(referenceMaxClearance) + abs(bounds.minClearance))
            val clearanceAfter =
                absRelAngle - (abs(referenceMinClearance) + abs(bounds.maxClearance))
            // The order is relative angle, then the clearance before, then the clearance after;
            // callers unpack it into locals named before, after and end.
            return floatArrayOf(relAngle, clearanceBefore, clearanceAfter)
        }
    }

    // region === Adjustment ===
    /**
     * Rotates topBranch by a small step away from the other topic branches
     * whose area it overlaps; stops at the first overlap on either side.
     */
    fun adjustTopBranch(topBranch: Branch)
    {
        val bounds: BranchBounds = measureBounds(topBranch)
        val startAngle = bounds.startAngle
        val minClearance = bounds.minClearance
        val maxClearance = bounds.maxClearance

        val allChildren: Iterable<Element> =
            map.root.children

        val others = ArrayList<Element>()
        // Removing the branch itself keeps it from being counted as overlapping itself.
        for (e in allChildren) if (e != topBranch) others.add(e)

        for (e in others)
        {
            val branch2 = e as Branch
            val result = computeClearance(branch2, startAngle, minClearance, maxClearance)
            val before = result[0]
            val after = result[1]
            val end = result[2]

            // result[0] is the relative angle and result[1] the clearance before it, so this case
            // is an overlap while the other branch lies on the positive side.
            if (before > 0.0f && after < 0.0f)
            {
                // Rotates by the negative clearance less a small margin and returns, so only the
                // first overlapping branch is handled per call.
                rotateBranch(topBranch, (after - 0.09817477f))
                return
            } else if (before < 0.0f && end < 0.0f)
            {
                rotateBranch(topBranch, (-end + 0.09817477f))
                return
            } else if (Math.rint(before.toDouble()).toFloat() == 0.0f)
            {
                // No return here, so the loop goes on and several near branches can each add
                // another rotation step.
                rotateBranch(topBranch, 0.19634955f)
            }
        }
    }

    // endregion

    // region === Shared helpers ===
    /**
     * Returns how many overlaps the other topic branches have with [branch].
     */
    fun countConflicts(branch: Branch): Float
    {
        val bounds: BranchBounds = measureBounds(branch)
        val startAngle = bounds.startAngle
        val minClearance = bounds.minClearance
        val maxClearance = bounds.maxClearance

        val allChildren: Iterable<Element> =
            map.root.children

        val others = ArrayList<Element>()
        for (e in allChildren) if (e != branch) others.add(e)

        var conflicts = 0
        for (e in others)
        {
            val branch2 = e as Branch
            val result = computeClearance(branch2, startAngle, minClearance, maxClearance)
            val before = result[0]
            val after = result[1]
            val end = result[2]

            // These tests are separate ifs, so one other branch can add up to three conflicts.
            if (before > 0.0f && after < 0.0f) conflicts++
            if (before < 0.0f && end < 0.0f) conflicts++
            if (Math.rint(before.toDouble()).toFloat() == 0.0f) conflicts++
        }
        return conflicts.toFloat()
    }

    /**
     * Rotates a top branch by deltaAngle around the map center (2000, 2000)
     * and all its children by the same delta.
     */
    fun rotateBranch(branch: Branch, deltaAngle: Float)
    {
        // Recompute topic's endpoint from current distance + new angle
        val distance: Float = SuggestHelper.distance(startPoint, branch.endPoint)
        // The radius is kept and only the angle changes, so the endpoint stays on the same circle
        // around the centre.
        var newAngle: Float = SuggestHelper.angleBetween(startPoint, branch.endPoint)
        newAngle += deltaAngle
        branch.endPoint = (SuggestHelper.offsetPoint(startPoint, newAngle, distance))
        branch.angle = (newAngle)

        // Rotate all children angles using the same delta, then relayout.
        val children: Iterable<Element> = branch.getBranchChildren(false)
        for (e in children)
        {
            val child = e as Branch
            var cAngle = child.angle + deltaAngle
            while (cAngle < 0.0f)
            {
                cAngle = (cAngle + 2.0 * PI).toFloat()
            }
            if (cAngle > 2.0 * PI)
            {
                cAngle %= (2.0 * PI).toFloat()
            }
            child.angle = cAngle
        }

        // Runs after the child angles are updated, so the relayout places children at their
        // rotated angles.
        Branch.relayoutChildren(branch)

        // Arrows and clouds are refreshed last because they depend on the final branch positions.
        map.refreshAllArrows()
        map.layoutClouds()
    }
// endregion
}

/** Angular extent of a top branch around the map centre: its direction and how far its children reach to either side. */
class BranchBounds {
    var startAngle = 0.0f
    var minClearance = 0.0f
    var maxClearance = 0.0f
}
