/*
 * Lays out a tree of branches around its root in three passes, then asks the map to lay out clouds
 * and refresh arrows. The first pass fans each branch's children across an arc around a point near
 * the parent's end, giving each child a slot sized by boundingAngle and then a shared length. The
 * second pass visits branches in the reverse of collectSubtree order and turns children outward
 * from the middle one with separateBranches, which compares AngleRange values built by
 * computeAngleRange. The third pass rotates the children of one branch, found by a search that
 * stops at the first branch without exactly one child, so that its outermost descendants straddle
 * its own direction.
 */
package app.branch.layout

import android.graphics.PointF
import app.branch.Branch
import app.connections.connectionsOf
import app.html.Vector
import app.html.angleDifference
import app.html.computeArcBounds
import app.html.offsetByVector
import elrevo.gemmorg.map.Map
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class TreeLayout(map: Map) : ExportBase(map) {
    /**
     * startScale, goldenRatio and depthShrink feed boundingAngle as scale = max(2 - 0.02 ×
     * siblings, 1.618); 10 siblings give 1.8, and 25 give 1.5, which is raised to 1.618.
     */
    val startScale = 2f
    val goldenRatio = 1.618f
    val depthShrink = 0.02f
    /**
     * A branch with attachments gets a gap of 60 + 60 = 120; one without gets 60.
     */
    val baseGap = 60f
    val childGap = 60f

    /**
     * baseBranch is used only to reach its root, so the whole tree from that root is laid out
     * again and every branch is changed in place.
     */
    fun layoutTree(baseBranch: Branch, count: Int) {
        val root = baseBranch.getRoot()

        // The range is inclusive, so count 0 still runs one pass and count 2 runs three; each pass
        // reads the angles and lengths written by the one before.
        for (n in 0..count) {

            for (branch in collectSubtree(root)) {

                val attachments = branch.attachments
                var angle = branch.getAngle()

                // The offset along the branch angle is -50 + 2.5 × min(element count, 11), from
                // -50 with no elements to -22.5 at eleven or more.
                val center = offsetByVector(branch.endPoint, branch.angle,
                    -50f + 0.5f * 5f * min(branch.elements.size, 11),
                    0f
                )

                val dif = if (attachments.isNotEmpty())  childGap else 0f
                val gap = baseGap + dif
                // For 3 children and 4 elements: 80 + 30 - 20 = 90.
                val betweenChildren = 80f + 10f * branch.children.size - 5f * min(branch.elements.size, 11)

                // With 90 and a gap of 120 the radius is 210, the control radius 105 and the knot
                // radius 168.
                val paddedRadius = centerOut(betweenChildren, gap)
                val controlRadius = paddedRadius * 0.5f

                val knotRadius = 0.8f * paddedRadius

                // Lengths must be set before boundingAngle runs, because it uses each child's
                // length in its atan2.
                for (child in branchesOf(branch)) {
                    child.length = paddedRadius
                }

                val totalAngle = branchesOf(branch).map { boundingAngle(it, branchesOf(branch).size) }.sum()

                // move the angle to the start point of the arc.
                angle = if (branch.getRoot().isFacingLeft()) angle + (totalAngle / 2) else angle - (totalAngle / 2)

                for (sibling in branchesOf(branch)) {
                    var boundingAngle = boundingAngle(sibling, branchesOf(branch).size)
                    if (branch.getRoot().isFacingLeft()) boundingAngle *= -1

                    // Stepping half a slot before and half after places each child in the middle
                    // of its own slot.
                    angle += boundingAngle / 2f

                    // The control point is turned by the full difference from the parent's angle
                    // and the knot by 0.382 of it, so a child in line with its parent gets both on
                    // one ray, and outer children get handles bent further out.
                    val controlRotation = 1f * angleDifference(angle, branch.getAngle())
                    val controlPoint =
                        offsetByVector(center, angle + controlRotation, controlRadius, 0f)

                    val knotRotation = .382f * angleDifference(angle, branch.getAngle())
                    val knot = offsetByVector(center, angle + knotRotation, knotRadius, 0f)

                    // The handles are written after refresh(true), so they are the last values
                    // this pass gives the sibling.
                    sibling.startPoint = branch.endPoint
                    sibling.setEndPoint(offsetByVector(center, angle, paddedRadius, 0f))
                    sibling.refresh(true)
                    sibling.startHandle.set(controlPoint.x, controlPoint.y)
                    sibling.endHandle.set(knot.x, knot.y)

                    angle += boundingAngle / 2
                }

                // after rescaling, everyone should have the same length and the same start point
                val newLength = branchesOf(branch).map { 1.2f * it.label.measureWidth(true)}.maxOrNull() ?: 0f

                // Labels 100 wide give 120, plus 60 with attachments, so 180, and max(90, 180) =
                // 180 replaces the arc radius; with no children newLength is 0.
                val maxCloudWidth = centerOut(newLength, if (attachments.isNotEmpty()) childGap else 0f)
                val newWidth = max(betweenChildren, maxCloudWidth)

                for (child in branchesOf(branch)) {
                    child.length = newWidth
                    // setPolar keeps each child's angle and applies the shared width.
                    child.setPolar(child.angle, newWidth)
                    child.refresh(true)
                }
            }
        }

        // Separate the branches as necessary to avoid overlap.
        val map = this.map
        for (branch in collectSubtree(root).asReversed()) {
            val children = branchesOf(branch)
            // With an odd count the middle child is the reference and is never moved; with five
            // children the middle is 2, the lefts run 1, 0 and the rights 3, 4. With four there is
            // no middle, the lefts are 1, 0, the rights 2, 3, and the first on each side is
            // measured against the parent's angle.
            val middle = if (children.count() % 2 == 0) null else children[children.count() / 2]

            val lefts = (0 until branchesOf(branch).count() / 2)
                .map { branchesOf(branch)[(branchesOf(branch).count() / 2 - 1) - it] }

            var previous: Branch? = middle
            for (child in lefts) {
                separateBranches(true, branch, child, previous)
                previous = child
            }

            previous = middle
            // rightStart skips the middle child when the count is odd.
            val rightStart = if (branchesOf(branch).count() % 2 == 0) {
                branchesOf(branch).count() / 2
            } else {
                (branchesOf(branch).count() / 2) + 1
            }
            val rights = (rightStart until branchesOf(branch).count())
                .map { branchesOf(branch)[it] }
            for (child in rights) {
                separateBranches(false, branch, child, previous)
                previous = child
            }
        }

        // Rotate the children of the first branch with more than one child so that the
        // outermost descendants line up with the branch's own direction.
        val branches = collectSubtree(root)
        for (branch in branches) {
            // We can't do much lining to a single child
            if (branch.children.count() == 1) continue

            // Unit direction of the branch itself.
            val arcVector = Vector(branch.startPoint, branch.endPoint).unitVector

            // Anchor points of the first and last child.
            val leftInternal = firstChild(branch).anchorPoint
            val rightInternal = lastChild(branch).anchorPoint

            // Despite its name this holds a point, the branch's end point.
            val parentRadius = branch.endPoint

            val leftInternalRaw = Vector(parentRadius, leftInternal).unitVector
            val rightInternalRaw = Vector(parentRadius, rightInternal).unitVector

            // We start by finding all possible left descendants.
            val leftDescendants = mutableListOf<Branch>()
            var leftDescendent = branch
            // The walk follows first children down to a leaf and does not include the branch
            // itself.
            while (leftDescendent.children.isNotEmpty()) {
                leftDescendent = firstChild(leftDescendent)
                leftDescendants.add(leftDescendent)
            }

            // Then we take the one whose direction from the branch end has the lowest
            // projection onto the perpendicular of the first child's direction.
            val leftDescendantClosestToPerp = leftDescendants.minByOrNull {
                val unit = Vector(branch.endPoint, it.anchorPoint).unitVector
                unit.dotProduct(leftInternalRaw.perpendicular())
            }

            // The fallback is taken only when the list is empty, that is, when the branch has no
            // children.
            val leftInternalEffective = leftDescendantClosestToPerp?.anchorPoint ?: leftInternal

            val rightDescendants = mutableListOf<Branch>()
            var rightDescendant = branch
            while (rightDescendant.children.isNotEmpty()) {
                rightDescendant = lastChild(rightDescendant)
                rightDescendants.add(rightDescendant)
            }

            // On the right side the highest projection is taken.
            val rightDescendantClosestToPerp = rightDescendants.maxByOrNull {
                val unit = Vector(branch.endPoint, it.anchorPoint).unitVector
                unit.dotProduct(rightInternalRaw.perpendicular())
            }

            val rightInternalEffective = rightDescendantClosestToPerp?.anchorPoint ?: rightInternal

            val leftInternalVector = Vector(branch.endPoint, leftInternalEffective).unitVector

            val rightInternalVector = Vector(branch.endPoint, rightInternalEffective).unitVector

            // The sum of two unit vectors points along the bisector of the angle between them.
            val internalInternalVector = leftInternalVector + rightInternalVector

            // A bisector facing away from the branch direction is turned by π so it lies on the
            // branch's side.
            val rotation = if (arcVector.dotProduct(internalInternalVector) > 0f) {
                atan2(internalInternalVector.y, internalInternalVector.x)
            } else {
                (atan2(internalInternalVector.y, internalInternalVector.x) + Math.PI).toFloat()
            }

            val miniCenterAngle = branch.getAngle()
            // A branch angle of 0.5 and a bisector at 0.2 give a shift of 0.3, which lays the
            // bisector onto the branch direction.
            val shift = miniCenterAngle - rotation

            for (graft in branch.children.map { it as Branch }) {
                graft.rotateSubtree(shift)
            }
            break
        }

        // These map calls run once, after all branch geometry has been set.
        map.layoutClouds()
        map.refreshAllArrows()
    }

    fun sortBranch(baseBranch: Branch, count: Int) = layoutTree(baseBranch, count)

    fun sort(baseBranch: Branch, count: Int) = layoutTree(baseBranch, count)

    fun reposition(baseBranch: Branch, count: Int) = layoutTree(baseBranch, count)

    /**
     * Only branch's subtree is rotated, never nextTo, and at most one rotation happens. The side
     * and the root's facing pick which difference counts as overlap; a positive value rotates the
     * subtree by exactly that amount, with the sign set by the case.
     */
    fun separateBranches(
        forLeft: Boolean,
        parent: Branch,
        branch: Branch,
        nextTo: Branch? = null
    ) {
        val boundingRange = computeAngleRange(branch)
        // Without a neighbour the reference is a zero-width range at the parent's angle.
        val nextToRange = nextTo?.let { computeAngleRange(it) }
            ?: AngleRange(parent.getAngle(), parent.getAngle(), 0f)

        val rightDif = angleDifference(nextToRange.max, boundingRange.min)
        val leftDif = angleDifference(boundingRange.max, nextToRange.min)

        if (forLeft && !branch.getRoot().isFacingLeft() && leftDif > 0f) {
            branch.rotateSubtree(-leftDif)
            return
        }
        if (!forLeft && !branch.getRoot().isFacingLeft() && rightDif > 0f) {
            branch.rotateSubtree(rightDif)
            return
        }
        if (forLeft && branch.getRoot().isFacingLeft() && rightDif > 0f) {
            branch.rotateSubtree(rightDif)
            return
        }
        if (!forLeft && branch.getRoot().isFacingLeft() && leftDif > 0f) {
            branch.rotateSubtree(-leftDif)
            return
        }
    }

    /**
     * The end point turns about the start by shift with the length kept. The actual change in
     * angle is then added to each descendant before relayoutChildren, so a shift of -0.1 is
     * applied as 2π - 0.1 ≈ 6.18, the same turn.
     */
    fun Branch.rotateSubtree(shift: Float) {
        val delta = Vector(startPoint, endPoint)
        var angle = atan2(delta.y, delta.x) + shift
        val length = sqrt(delta.x.pow(2) + delta.y.pow(2))
        val x = cos(angle) * length
        val y = sin(angle) * length
        val endPoint = PointF(x + startPoint.x, y + startPoint.y)
        val startAngle = this.angle

        this.setEndPoint(endPoint)
        angle = this.angle - startAngle
        while (angle < 0) angle = (angle + PI * 2).toFloat()
        if (angle > PI * 2) angle %= (PI * 2).toFloat()

        for (element in descendants(false)) {
            val descendant = element as Branch
            descendant.angle += angle

            descendant.startHandle.update()
            descendant.endHandle.update()
        }

        Branch.relayoutChildren(this)
    }

    // Computes the angular range occupied by a single branch. For leaves, this is the direction
    // of the curve around its midpoint. For internal branches, this is calculated using the
    // points of all the descendants.
    fun computeAngleRange(branch: Branch): AngleRange {
        val genericMin: Float
        val genericMax: Float
        var arc = 0f

        // Values are brought into [0, 2π]; -0.5 becomes about 5.78.
        fun Float.normalize(): Float {
            var angle = this
            while (angle < 0f) {
                angle = (angle + Math.PI * 2).toFloat()
            }
            if (angle > PI * 2) angle %= (Math.PI * 2).toFloat()
            return angle
        }

        if (branch.children.count() == 0) {
            // For a leaf the range is the tangent turn between t = 0.475 and 0.525, and arc stays
            // 0.
            val theta1 = branch.curve.angleAt(0.475f).normalize()
            val theta2 = branch.curve.angleAt(0.525f).normalize()

            genericMin = min(theta1, theta2)
            genericMax = max(theta1, theta2)
        } else {
            val points =
                mutableListOf<Pair<Branch, Vector>>()
            val descendants =
                branch.descendants(true).map { it as Branch }
            for (descendant in descendants) {
                // Each descendant adds three samples, at t = 0.5, 0.75 and 1.0, measured from the
                // branch's start point.
                for (step in 2..4) {
                    val t = 0.25f * step
                    val point = descendant.curve.pointAt(t)
                    val vector =
                        Vector(
                            branch.startPoint,
                            point
                        )
                    points.add(
                        Pair(
                            descendant,
                            vector
                        )
                    )
                }
            }
            val center = Vector(
                branch.startPoint,
                branch.endPoint
            )
            val bounds = points.map { it.second }.computeArcBounds(center)
            arc = bounds.angle

            // first() throws NoSuchElementException if no sample equals the bound vector.
            val minPt = points.first { it.second == bounds.minVector }
            val minBranch = minPt.first
            val maxPt = points.first { it.second == bounds.maxVector }
            val maxBranch = maxPt.first

            val startPoint = branch.startPoint
            val delta1 = Vector(startPoint, minBranch.curve.pointAt(.5f))
            val radius1 = sqrt(delta1.x.pow(2) + delta1.y.pow(2))
            val delta2 = Vector(startPoint, maxBranch.curve.pointAt(.5f))
            val radius2 = sqrt(delta2.x.pow(2) + delta2.y.pow(2))

            // Each extreme is widened by the angle the label height subtends at the curve
            // midpoint; a height of 20 at radius 200 adds about 0.0997 rad.
            val min = atan2(
                minBranch.label.measureHeight().toDouble(),
                radius1.toDouble()
            ).toFloat()
            val max = atan2(
                maxBranch.label.measureHeight().toDouble(),
                radius2.toDouble()
            ).toFloat()

            val min2 = bounds.minVector
            val theta1 = (atan2(min2.y, min2.x) - min).normalize()
            val max2 = bounds.maxVector
            val theta2 = (atan2(max2.y, max2.x) + max).normalize()

            genericMin = theta1
            genericMax = theta2
        }

        return AngleRange(genericMin, genericMax, arc)
    }

    // Gets the first child of an arc, which depends on the direction the tree arcs.
    fun firstChild(branch: Branch) = if (branch.children.isEmpty()) {
        branch
    } else if (branch.getRoot().isFacingLeft()) {
        branch.children.last() as Branch
    } else {
        branch.children.first() as Branch
    }

    // Gets the last child of an arc, which depends on the direction the tree arcs.
    fun lastChild(branch: Branch) = if (branch.children.isEmpty()) {
        branch
    } else if (branch.getRoot().isFacingLeft()) {
        branch.children.first() as Branch
    } else {
        branch.children.last() as Branch
    }

    /**
     * Each child is cast to Branch, which throws ClassCastException for any other kind of child.
     */
    fun branchesOf(branch: Branch) = branch.children.map { it as Branch }

    // Angle taken by a child: its half thickness plus its scaled label height, seen at its length.
    // The label scale shrinks with the number of siblings but not below goldenRatio.
    fun boundingAngle(branch: Branch, branchCount: Int): Float {
        // Thickness 10, label height 20, 10 siblings (scale 1.8) and length 200 give atan2(41,
        // 200) ≈ 0.202 rad.
        val shrink = depthShrink * branchCount
        val scale = max(startScale - shrink, goldenRatio)
        val medialAngle =
            atan2(
                branch.thickness / 2 + branch.label.measureHeight() * scale,
                branch.length
            )
        return abs(medialAngle)
    }

    fun collectSubtree(branch: Branch): List<Branch> {
        // The list holds the connections of branch first, then descendants(true).
        return connectionsOf(branch).plus(branch.descendants(true)).map { it as Branch }
    }

    /**
     * centerOut only adds its two arguments.
     */
    private fun centerOut(listBetweenChildren: Float, dif: Float) = listBetweenChildren + dif
}
