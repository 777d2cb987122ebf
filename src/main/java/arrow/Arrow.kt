package arrow

import android.graphics.PointF
import app.branch.BezierCurve
import app.branch.Branch
import app.mapedit.element.CursorElement
import elrevo.gemmorg.map.Map
import image.ImageElement
import label.TextPathInfo
import app.branch.ControlHandle as ControlPoint
import shape.ARROW
import shape.ElementShape
import app.html.SuggestHelper.angleDifference
import app.html.SuggestHelper.offsetByVector
import kotlin.math.PI
import kotlin.math.min

class Arrow @JvmOverloads constructor(map: Map, parentElement: CursorElement = map.root, var parentId: String? = null) : CursorElement(map)
{
	@JvmField var curvature = 0f
	var parent = parentElement
	var curve = BezierCurve(8)
	var startHandle = ControlPoint(parent)
	var endHandle = ControlPoint(parent)

	val shape = ElementShape(this, ARROW)
	val labelPainter = TextPathInfo(this)

	init
	{
		// Registration happens before the geometry is built, because updateGeometry can look up
		// other elements on the map.
		registerWithParent()

		// Compute a sensible angle so you spawn either up/down unless linked to another arrow
		val direction = if ((parent is Branch) && (parent as Branch).isFacingLeft()) -1f else 1f
		// A child arrow takes the end angle of its parent arrow's curve, so it continues in the
		// same direction.
		val offsetAngle = if (parent is Arrow) (parent as Arrow).curve.m(1f) else {
			val preferredAngle = (direction * (PI / 2)).toFloat()
			angleDifference(map.cursorElement.cursorAngle(), preferredAngle)
		}

		// The head starts 200 units from the parent along offsetAngle.
		position = offsetByVector(parent.position, offsetAngle, 200f, 0f)
		fontSize = 16
		styleName = if (parent is Arrow) (parent as Arrow).styleName else "default"
		updateGeometry()
	}

	// Arrows ignore attached images
	override fun addImage(image: ImageElement) {}

	override fun onImageRemoved(image: ImageElement) {}

	override fun setText(value: String) { super.setText(value.substring(0, min(value.length, 256))) }

	override fun getImageBasePosition() = PointF()

	override fun isMovable() = false

	override fun getCenterPoint(): PointF = curve.n(0.5f)

	override fun getHeadPosition(): PointF = super.getHeadPosition()
	override fun setHeadPosition(value: PointF) { super.setHeadPosition(value) }

	// An arrow is shown when the element it starts at is shown.
	override fun isActive() = parent.isActive()

	override fun updateLayout() = updateGeometry()

	val rootArrow: CursorElement get()
	{
		// Follows parent arrows up the chain and returns the first parent that is not an Arrow.
		return if (parent is Arrow) (parent as Arrow).rootArrow else parent
	}

	fun removeRecursively()
	{
		// Child arrows are removed first, depth first, so no arrow is left pointing at a removed
		// parent.
		map.arrowList.filter { it.parent === this }.forEach { it.removeRecursively() }
		map.arrowList.remove(this)
	}

	fun refreshRecursively()
	{
		updateGeometry()
		// Only direct child arrows are rebuilt here; deeper descendants are not.
		map.arrowList.filter { it.parent === this }.forEach { it.updateGeometry() }
	}

	// Resolves a parent given by id, so the head below is placed from the real parent.
	private fun registerWithParent()
	{
		parentId?.let { map.findElementById(it)?.let { found -> parent = found; parentId = null } }
	}

	// Same as parent.
	fun sourceNode() = parent

	// Same as updateGeometry().
	fun updatePosition() = updateGeometry()
	fun updatePath() = updateGeometry()
	fun update() = updateGeometry()

	// Same as position (the head).
	var headPoint: PointF
		get() = position
		set(value) { position = value }

	// Same as parent.
	val source: CursorElement get() = parent

	fun updateGeometry()
	{
		// Resolve the parent element from its id once it can be found.
		parentId?.let {
			// parentId is cleared only once the element is found, so the lookup is retried on each
			// update until it succeeds.
			map.findElementById(it)?.let { found -> parent = found; parentId = null }
		}

		// Both handles sit at 0.3 and 0.7 of the way from parent to head, bent by curvature.
		startHandle = ControlPoint(this, parent.position, position, 0.3f, curvature)
		endHandle = ControlPoint(this, parent.position, position, 0.7f, curvature)
		curve = BezierCurve(parent.position, startHandle.point, endHandle.point, position)
		shape.updatePath()

		labelPainter.run {
			val descent = paint.fontMetrics.descent
			val lineHeight = -9.6f - descent
			val baseline = -2.4f - descent
			path.reset()
			val ownerCurve = owner.curve
			val p1 = ownerCurve.n(0.5f)
			val p2 = ownerCurve.n(1.0f)
			// When the midpoint is right of the end, the arrow points left, so the label path is
			// built reversed to keep the text upright.
			if (p1.x > p2.x)
				path = ownerCurve.d(path, -lineHeight, -baseline, -0.1f, 0.9f, true).first
			else
				path = ownerCurve.d(path, lineHeight, +baseline, +0.1f, 1.1f, false).first
		}
	}
}
