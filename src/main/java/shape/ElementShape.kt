/*
 * Builds, clips and paints outlines for arrows, branches and clouds, chosen by the kind value.
 * computeBasePath fills a path from the element's Bezier curve. onOutlineReady turns a path into a
 * clip region and its closed boundary. updatePaint layers per-kind stroke and alpha settings over
 * the base paint. The arrow and cloud branches read and write the path on the element's own shape
 * field, so that element must already hold its ElementShape and a current curve.
 */
package shape

import android.graphics.Path
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import app.branch.BezierCurve
import arrow.Arrow
import app.branch.Branch
import cloud.CloudElement
import app.mapedit.element.CursorElement
import app.mapedit.element.OutlineRenderer as ShapeBase
import app.map.root.RootBranch
import app.html.SuggestHelper.offsetByVector
import kotlin.math.PI

/**
 * Any kind other than ARROW or BRANCH is handled as a cloud in both onOutlineReady and
 * computeBasePath.
 */
const val ARROW = 0
const val BRANCH = 1
const val CLOUD = 2

// ElementShape holds diverse path-related information
open class ElementShape(val element: CursorElement, val kind: Int) : ShapeBase(element)
{
	// Update clPath
	final override fun onOutlineReady()
	{
		when (kind) {
			ARROW -> with (element as Arrow) {
				clipHolder().run {
					// The clip region spans 0 to 4000 on each axis, and any part of the path
					// outside it is dropped.
					region.setPath(shape.path, Region(Rect(0, 0, 4000, 4000)))
					boundary = clipHolder().region.getBoundaryPath().apply { close() }
				}
			}
			BRANCH -> with (element as Branch) {
				clipHolder().run {
					region.setPath(this@ElementShape.path, Region(Rect(0, 0, 4000, 4000)))
					// A branch hanging directly off the root has the root's cached path
					// subtracted, so its clip excludes the root's drawn area.
					if (parent is RootBranch) region.op(Region().apply {
						setPath(map.root.drawCache.path as Path, Region(Rect(0, 0, 4000, 4000)))
					}, Region.Op.DIFFERENCE)
					boundary = region.getBoundaryPath().apply { close() }
				}
			}
			else -> with (element as CloudElement) {
				clipHolder().run {
					region.setPath(shape.path, Region(Rect(0, 0, 4000, 4000)))
					boundary = clipHolder().region.getBoundaryPath().apply { close() }
				}
			}
		}
	}

	override fun computeBasePath()
	{
		when (kind) {
			ARROW -> {
				// Construct the arrow outline from the tail at the parent to the head and back.
				val arrow = element as Arrow
				val a1 = arrow.curve.m(0f)
				// The tail gap from the parent's centre depends on the parent type: 16 for a
				// branch, 6 for another arrow and 40 otherwise.
				val ln1 = when (arrow.parent) {
					is Branch -> 16f; is Arrow -> 6f; else -> 40f
				}
				// start lies 2 further out than start2 and start3, which sit at side offsets of -8
				// and +8, and the closing quadTo rounds the tail through it.
				val start = offsetByVector(arrow.parent.position, a1, ln1 + 2f, 0f)
				val start2 = offsetByVector(arrow.parent.position, a1, ln1, -8f)
				val start3 = offsetByVector(arrow.parent.position, a1, ln1, +8f)
				// end lies 16 back from the head; end1 and end2 make a shaft 4 wide there, and
				// end3 and end4 make a barb 16 wide.
				val a2 = arrow.curve.m(1f); val ln2 = 16f
				val end = offsetByVector(arrow.position, a2, -ln2, 0f)
				val end1 = offsetByVector(end, a2, 0f, -2f)
				val end2 = offsetByVector(end, a2, 0f, +2f)
				val end3 = offsetByVector(end, a2, 0f, -8f)
				val end4 = offsetByVector(end, a2, 0f, +8f)
				val head = arrow.position
				arrow.shape.path.run {
					reset()
					// The outline runs along one side to the head and around the barb, then back
					// along the other side with the control points swapped.
					moveTo(start2.x, start2.y)
					cubicTo(arrow.startHandle.point.x, arrow.startHandle.point.y,
						arrow.endHandle.point.x, arrow.endHandle.point.y, end1.x, end1.y)
					lineTo(end3.x, end3.y)
					lineTo(head.x, head.y)
					lineTo(end4.x, end4.y)
					lineTo(end2.x, end2.y)
					cubicTo(arrow.endHandle.point.x, arrow.endHandle.point.y,
						arrow.startHandle.point.x, arrow.startHandle.point.y, start3.x, start3.y)
					quadTo(start.x, start.y, start2.x, start2.y)
					close()
				}
			}

			BRANCH -> {
				// Construct branch shape from both sides of the curve
				val branch = element as Branch
				val curve = branch.curve
				// Offsets run from thickness/2 at t=0 to subtreeWidth/2 at t=1. For example,
				// thickness 10 and subtreeWidth 4 give a side going from -5 to -2, and the
				// reversed side going from +2 back to +5.
				val vmLeft = -branch.thickness / 2f
				val vmRight = -branch.subtreeWidth / 2f

				val branchPath = branch.styleRenderer.path
				branchPath.reset()
				appendOffsetCurve(branchPath, curve, vmLeft, vmRight, false)
				appendOffsetCurve(branchPath, curve, -vmLeft, -vmRight, true)

				// Append cap arc
				curve.n(0f).run {
					val radius = +branch.thickness / 2f
					// A 180-degree arc starting at the start tangent plus 90 degrees caps the
					// start of the branch with radius thickness/2.
					val startAngle = +Math.toDegrees(branch.curve.m(0f) + PI / 2).toFloat()
					branch.styleRenderer.path.arcTo(RectF(x-radius, y-radius, x+radius, radius+y), startAngle, 180f, false)
				}
				branchPath.close()
			}
			else -> {
				// Take the radius from the matching clouds on the covered branches, plus a margin.
				val cloud = element as CloudElement
				cloud.shape.path.reset()
				// The base radius is 24 and is raised only by larger radii of clouds on covered
				// branches. A covered cloud of 30 gives this cloud 46.
				var maxRadius = 24f
				cloud.parent.getBranchChildren(true).asSequence().forEach {
					val branch = it as Branch
					cloud.map.cloudList.asSequence().filter { other ->
						other.parent === branch && other.radius > maxRadius
					}.forEach { other ->
						maxRadius = other.radius
					}
				}
				cloud.radius = maxRadius + 16f

				// Do every cloud sphere of each branch, the cloud's own branch included
				(listOf(cloud.parent) + cloud.parent.getBranchChildren(true)).forEach {
					val curve = (it as Branch).curve
					// The step is 0.7·radius / r(), so radius 40 with r() of 280 places circles
					// every 0.1 of t.
					val dl = cloud.radius * 0.7f / curve.r()
					var m = 0f
					while (m < 1f) {
						val sphereCenter = curve.n(m)
						cloud.shape.path.addCircle(sphereCenter.x, sphereCenter.y, cloud.radius, Path.Direction.CW)
						m = m + dl
					}
					// Stepping by dl usually stops short of t=1, so the end point gets its own
					// circle.
					val endPoint = curve.n(1f)
					cloud.shape.path.addCircle(endPoint.x, endPoint.y, cloud.radius, Path.Direction.CW)
				}
				cloud.shape.path.close()
			}
		}

	}

	override fun updatePaint()
	{
		when (kind) {
			ARROW -> {
				super.updatePaint()
				paint.strokeWidth = 6f
				paint.strokeCap = Paint.Cap.ROUND
				paint.strokeJoin = Paint.Join.ROUND
				paint.alpha = 0xA8
			}
			CLOUD -> {
				super.updatePaint()
				// Every circle was added clockwise, so under the default winding fill the overlaps
				// fill as one area at alpha 0x40.
				paint.alpha = 0x40
				paint.style = Paint.Style.FILL
				paint.strokeCap = Paint.Cap.ROUND
				paint.strokeJoin = Paint.Join.ROUND
			}
			else -> super.updatePaint()
		}
	}

	open fun appendOffsetCurve(destPath: Path, mainCurve: BezierCurve, vmRight: Float, vmLeft: Float, doReverse: Boolean)
	{
		// Samples t in 0.05 steps, and the 1.05 bound keeps the sample near t=1 despite float
		// drift. Each point is pushed sideways by a width interpolated from vmRight at t=0 to
		// vmLeft at t=1.
		var dl = 0f
		while (dl < 1.05f) {
			val dlv = if (doReverse) (1f - dl) else dl
			val a = mainCurve.m(dlv)
			val p = mainCurve.n(dlv)
			val vm = vmRight - dlv * (vmRight - vmLeft)
			val point = offsetByVector(p, a, 0f, vm)
			// Only the forward pass calls moveTo, so a reverse call must come after a forward call
			// on the same path.
			if (dl == 0f && !doReverse) destPath.moveTo(point.x, point.y) else destPath.lineTo(point.x, point.y)
			dl += 0.05f
		}
	}

}
