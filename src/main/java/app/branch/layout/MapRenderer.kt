/*
 * Draws a mind map onto an Android Canvas in layers: line outlines, clouds, branch fills, the root
 * handle, branch and arrow text, node images, the root label and arrow fills. draw() paints the
 * live view scaled by zoom about pivot and shows only active elements, or blits a frozen bitmap
 * while snapshot mode is on. drawAll() and createScaledSnapshot() paint every element for a
 * whole-content image. zoom, pivot, scaleMatrix and branchList are shared by all passes.
 * drawContents refreshes branchList, and drawAll reuses the list left by the last drawContents, so
 * before any live draw the branch-based layers of drawAll find nothing.
 */
package app.branch.layout

import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PathMeasure
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.preference.PreferenceManager

import arrow.Arrow

import app.branch.Branch

import cloud.CloudElement

import app.mapedit.element.CursorElement

import elrevo.gemmorg.lite.R
import elrevo.gemmorg.map.Map

import image.ImageElement

import java.util.Locale
import java.util.regex.Pattern

import kotlin.math.max
import kotlin.math.min

import app.element.BranchStyle
import app.element.Element

@Suppress("LocalVariableName", "NAME_SHADOWING")
class MapRenderer(map: Map)
	: ExportBase(map)
{
	/**
	 * Scale factor applied about pivot on the canvas and in scaleMatrix; it is 0 until a caller
	 * sets it.
	 */
	@JvmField
	var zoom: Float = 0f
	/**
	 * Frozen view captured by setSnapshotMode(true); it is recycled and cleared when the mode is
	 * turned off.
	 */
	@JvmField
	var snapshot: Bitmap? = null
	@JvmField
	var snapshotEnabled: Boolean = false
	/** Set while the map is changed in the background; gestures do not scroll the map then. */
	@Volatile
	var scrollLocked: Boolean = false
	/**
	 * Centre of scaling; updateCenter moves it to the middle of the visible rect.
	 */
	val pivot: Point = Point(2000, 2000)
	/** The pivot under the name other callers use (the same Point) */
	@JvmField
	val offset: Point = pivot
	val bitmapPaint: Paint = Paint()
	/**
	 * Paint used by draw() to blit the snapshot, with bitmap filtering so a scaled blit is
	 * smoothed.
	 */
	val filterPaint: Paint = Paint()
	/**
	 * Reused by updateCenter, setSnapshotMode and draw; draw blits the snapshot at its left/top,
	 * matching the translation applied when the snapshot was captured.
	 */
	val visibleRect: Rect = Rect()
	/**
	 * Branches of the current map, filled by drawContents from the root's descendants; every
	 * per-branch layer and the arrow and cloud filters read it.
	 */
	var branchList: List<Branch> = emptyList()
	/**
	 * Same zoom-about-pivot transform as the canvas in draw(), rebuilt by updateMatrix before each
	 * full pass.
	 */
	val scaleMatrix: Matrix = Matrix()
	/**
	 * Read once at construction from the default preferences; when true, drawLines paints no
	 * outlines.
	 */
	val shadowingDisabled: Boolean
	val moveMarkBitmap: Bitmap
	val moveMarkBranchBitmap: Bitmap

	init {
		val options: BitmapFactory.Options
		val resources: Resources
		val sp: SharedPreferences?

		sp = PreferenceManager.getDefaultSharedPreferences(this.getMap().mapEditActivity)

		// A null preference store counts as shadowing enabled.
		this.shadowingDisabled = if(sp != null) sp.getBoolean("pref_disable_shadowing", false) else false
		this.getMap().setBackgroundColor(Color.WHITE)
		resources = this.getMap().getResources()
		options = BitmapFactory.Options()
		// inScaled makes the move-mark drawables decode with density scaling, so they keep a
		// similar on-screen size across screens.
		options.inScaled = true
		this.bitmapPaint.setAntiAlias(true)
		this.filterPaint.setAntiAlias(true)
		this.filterPaint.setFilterBitmap(true)

		this.moveMarkBitmap = BitmapFactory.decodeResource(resources, R.drawable.move_mark, options)
		this.moveMarkBranchBitmap = BitmapFactory.decodeResource(resources, R.drawable.move_mark_branch, options)
	}

	fun createScaledSnapshot(factor: Float): Bitmap?
	{
		val bitmap: Bitmap
		val canvas: Canvas
		val size: Float
		var bounds: IntArray
		var left: Int
		var right: Int
		var top: Int
		var bottom: Int
		var width: Int
		var height: Int

		// The full-content bitmap can be large, so garbage collection is requested before
		// allocating it.
		System.gc()
		bounds = this.computeContentBounds()
		left = bounds[0]
		right = bounds[1]
		top = bounds[2]
		bottom = bounds[3]
		width = bounds[4]
		height = bounds[5]

		try
		{
			// Output size is the padded content size times factor, e.g. 264 x 200 at factor 0.5
			// gives 132 x 100 pixels.
			bitmap = Bitmap.createBitmap((width * factor).toInt(), (height * factor).toInt(), Bitmap.Config.ARGB_8888)

			canvas = Canvas(bitmap)
			// Content centre; top is reused to hold the vertical centre.
			size = ((left + right) / 2).toFloat()
			top = (top + bottom) / 2
			// Scales about the content centre, then shifts so drawAll paints the content into the
			// bitmap.
			canvas.scale(factor, factor, size, top.toFloat())
			canvas.translate(-size / factor + width / 2, -top / factor + height / 2)
			this.drawAll(canvas)
			return bitmap
		}
		catch(e: java.lang.OutOfMemoryError)
		{
			e.printStackTrace()
			return null
		}
	}

	/**
	 * Returns [left, right, top, bottom, width, height] of the union of all element hit regions,
	 * padded by 32 on every side. Example: regions spanning x 100..300 and y 200..500 give 68,
	 * 332, 168, 532, 264, 364. With no counted elements the seeds stay, giving left 3968, right 32
	 * and a negative width.
	 */
	fun computeContentBounds(): IntArray
	{
		var left: Int
		var right: Int
		var top: Int
		var bottom: Int
		var list: Iterable<CursorElement>
		var bounds: Rect
		var bounds2: IntArray
		var it: Iterator<CursorElement>

		// Seeds assume content lies within 0..4000 on both axes; min and max tighten them.
		left = 4000
		right = 0
		bottom = 0
		top = 4000

		list = this.getMap().getAllElements()
		it = list.iterator()

		while(it.hasNext())
		{
			val e = it.next()
			bounds = e.getHitTester().region.getBounds()
			// Regions whose left or top is exactly 0 are skipped.
			if((bounds.left != 0) && (bounds.top != 0))
			{
				if(bounds.left < left)
					left = bounds.left

				if(bounds.top < top)
					top = bounds.top

				if(bounds.right > right)
					right = bounds.right

				if(bounds.bottom > bottom)
					bottom = bounds.bottom
			}
		}

		bounds2 = IntArray(6)
		val x0 = left - 32
		val y0 = top - 32
		val x1 = right + 32
		val y1 = bottom + 32

		bounds2[0] = x0
		bounds2[1] = x1

		bounds2[2] = y0
		bounds2[3] = y1

		bounds2[4] = x1 - x0
		bounds2[5] = y1 - y0

		return bounds2
	}

	/**
	 * Fills arrow shapes for arrows that belong to branchList; inactive arrows are skipped unless
	 * showAll is set.
	 */
	fun drawArrows(canvas: Canvas, showAll: Boolean)
	{
		val list = ArrayList<Arrow>()

		for(arrow2 in this.getMap().arrowList)
		{
			if(this.getMap().isElementInBranch(arrow2, this.branchList))
				list.add(arrow2)
		}

		for(arrow in list)
		{
			val p = arrow.labelPainter.owner

			if(showAll || p.isActive())
			{
				val arrow1 = p.shape
				canvas.drawPath(arrow1.getFillPath(), arrow1.getFillPaint())
			}
		}
	}

	fun drawBranches(canvas: Canvas, showAll: Boolean)
	{
		// Reversed so entries at the front of branchList are painted last and sit on top of later
		// ones.
		for(branch in this.branchList.asReversed())
		{
			val l = branch.label

			if(showAll || branch.isActive())
			{
				val branch1 = l.getBranch().styleRenderer
				canvas.drawPath(branch1.getFillPath(), branch1.getFillPaint())
			}
		}
	}

	/**
	 * Keeps clouds that are active (or all with showAll) and belong to branchList, then fills each
	 * shape.
	 */
	fun drawClouds(canvas: Canvas, showAll: Boolean)
	{
		val list = ArrayList<CloudElement>()
		val list2 = ArrayList<CloudElement>()

		if(this.getMap().cloudList.isNotEmpty())
		{
			for(cloudElement in this.getMap().cloudList)
			{
				if(cloudElement.isActive() || showAll)
				{
					list.add(cloudElement)
				}
			}

			for(cloudElement2 in list)
			{
				if(this.getMap().isElementInBranch(cloudElement2, this.branchList))
				{
					list2.add(cloudElement2)
				}
			}

			for(cloudElement3 in list2)
			{
				val result = cloudElement3.shape
				canvas.drawPath(result.getFillPath(), result.getFillPaint())
			}
		}
	}

	/**
	 * Live-view pass: refreshes branchList, rebuilds scaleMatrix, paints only active elements in
	 * fixed layer order, then the cursor highlight and the move mark for the current edit mode.
	 */
	fun drawContents(canvas: Canvas)
	{
		// Every descendant is cast to Branch; a non-Branch descendant throws ClassCastException
		// here.
		this.branchList = this.getMap().root.descendants(true).map { it as Branch }

		this.updateMatrix()
		this.drawLines(canvas, false)
		this.drawClouds(canvas, false)
		this.drawBranches(canvas, false)
		this.drawHandles(canvas, false)
		this.drawTexts(canvas, false)
		this.drawNodes(canvas, false)
		this.drawLabels(canvas, false)
		this.drawArrows(canvas, false)

		run {
			val cursorPath = this.getMap().cursorElement.getHitTester()
			val cursorElement = cursorPath.getElement()

			try
			{
				// The cursor outline is drawn only if the element's own map still points to it as
				// cursor; any exception from this check or the draw is printed and the frame
				// continues.
				if(cursorElement.map.cursorElement === cursorElement)
				{
					canvas.drawPath(cursorPath.getPath(), cursorPath.getPaint())
				}
			}
			catch(e: Exception)
			{
				e.printStackTrace()
			}
		}

		run {
			val bitmap = this.moveMarkBitmap
			// Half sizes of moveMarkBitmap centre the mark on its point; mode 5 reuses them for
			// moveMarkBranchBitmap.
			val hw = (bitmap.getWidth() / 2).toFloat()
			val hh = (bitmap.getHeight() / 2).toFloat()
			val paint = this.bitmapPaint

			// Mark position by edit-mode ordinal: 0 anchor of the cursor element, 1 the root
			// point, 2 the cursor image, 3 the cursor arrow, 4 none, 5 the cursor branch's curve
			// at 0.7. Any other ordinal throws.
			when(this.getMap().mapEditActivity.editMode.ordinal)
			{
				0 ->
				{
					val element = this.getMap().cursorElement as? Element
					if(element != null)
					{
						val anchorPoint = element.getAnchorPoint()
						canvas.drawBitmap(bitmap, anchorPoint.x - hw, anchorPoint.y - hh, paint)
					}
				}
				1 ->
				{
					val branch = this.getMap().root
					canvas.drawBitmap(bitmap, branch.getPoint().x - hw, branch.getPoint().y - hh, paint)
				}
				2 ->
				{
					val image = this.getMap().cursorElement as? ImageElement
					if(image != null)
					{
						val point = image.getPoint()
						canvas.drawBitmap(bitmap, point.x - hw, point.y - hh, paint)
					}
				}
				3 ->
				{
					val element = this.getMap().cursorElement as? Arrow
					if(element != null)
					{
						val position = element.getPosition()
						canvas.drawBitmap(bitmap, position.x - hw, position.y - hh, paint)
					}
				}
				4 ->
				{
				}
				5 ->
				{
					val branch = this.getMap().cursorElement as? Element
					if(branch != null && branch is Branch)
					{
						// The value from curve.m(0.7f) is treated as radians and turned into a
						// rotation in degrees about the point from curve.n(0.7f); save/restore
						// keeps that rotation off later drawing.
						val coords = branch.curve.m(0.7f)
						val angle = Math.toDegrees(coords.toDouble()).toFloat()
						val point = branch.curve.n(0.7f)
						val x = point.x
						val y = point.y
						canvas.save()
						canvas.rotate(angle, x, y)
						canvas.drawBitmap(this.moveMarkBranchBitmap, x - hw, y - hh, paint)
						canvas.restore()
					}
				}
				else -> throw NoWhenBranchMatchedException()
			}
		}
	}

	/**
	 * The image under the cursor is held back and painted after all others, so it is never covered
	 * by another node image.
	 */
	fun drawNodes(canvas: Canvas, showAll: Boolean)
	{
		var owner2: ImageElement? = null

		for(image in this.getMap().getNodeImages(true))
		{
			if(this.getMap().cursorElement === image)
			{
				owner2 = image
			}
			else
			{
				val owner = image.source.getOwner()
				if(showAll || owner.isActive())
				{
					owner.getImagePainter().draw(canvas)
				}
			}
		}

		if(owner2 != null)
		{
			val source = owner2.source
			if(source != null)
			{
				val owner3 = source.getOwner()
				if(showAll || owner3.isActive())
				{
					owner3.getImagePainter().draw(canvas)
				}
			}
		}
	}

	/**
	 * Paints the root's label: a translucent outline fill when an outline color is set, then each
	 * text line, rotated and scaled about the root point.
	 */
	fun drawLabels(canvas: Canvas, showAll: Boolean)
	{
		val drawCache = this.getMap().root.drawCache
		val textPaint = drawCache.getTextPaint()
		val root = drawCache.getRoot()

		if(!showAll && !root.isActive())
			return

		drawCache.getBackgroundPaint().also {
			val outlineColor = root.getOutlineColor()

			if(outlineColor != 0)
			{
				it.color = outlineColor
				// Alpha 180 lets content beneath the outline show through.
				it.alpha = 180
				it.style = Paint.Style.FILL
				canvas.drawPath(drawCache.getOutline(), it)
			}
		}

		val zipped: Iterable<kotlin.collections.IndexedValue<String>> = drawCache.getLines().withIndex()
		val size = drawCache.getLines().size

		for(indexedValue in zipped)
		{
			val line: String = indexedValue.value
			val lineIndex = indexedValue.index

			textPaint.color = root.getTextColor()
			textPaint.textSize = root.getTextSize()

			val textY: Float
			val textX = root.getPoint().x.toInt().toFloat()
			run {
				val fontMetrics = textPaint.getFontMetrics()
				// Baseline that centres one line on the root's y; it is truncated to an int.
				val num3 = (root.getPoint().y - (fontMetrics.ascent + fontMetrics.descent) / 2).toInt()

				val fontMetrics2 = textPaint.getFontMetrics()
				val num2 = num3 + lineIndex * (fontMetrics2.descent + -fontMetrics2.ascent)

				val fontMetrics3 = textPaint.getFontMetrics()
				textY = num2 - (size - 1) * (fontMetrics3.descent + -fontMetrics3.ascent) / 2
			}
			val yCoord = root.getPoint().y.toInt().toFloat()

			canvas.save()
			run {
				val node2 = root
				canvas.rotate(node2.getRotation(), textX, yCoord)
			}

			run {
				val node3 = root
				val scale = node3.getScale()
				canvas.scale(scale, scale, textX, yCoord)
			}

			// Unless rapidTextDraw is set, the text point is mapped through zoom times label scale
			// about pivot, that scale is undone on the canvas, and the text is drawn at the
			// multiplied size, so glyphs are rendered at screen size instead of being enlarged
			// from a small size.
			if(!root.map.rapidTextDraw)
			{
				val graphicModule = root.map.graphicModule
				val points = drawCache.getSrcPoints()
				points[0] = textX
				points[1] = textY

				val dstPoints = drawCache.getDstPoints()
				dstPoints[0] = 0f
				dstPoints[1] = 0f

				drawCache.getMatrix().reset()
				drawCache.getMatrix().preScale(graphicModule.zoom * root.getScale(), graphicModule.zoom * root.getScale(), graphicModule.pivot.x.toFloat(), graphicModule.pivot.y.toFloat())
				drawCache.getMatrix().mapPoints(dstPoints, points)
				// Inner save pairs with the restore below; the outer save at the loop start pairs
				// with the final restore, so each line starts from the same canvas state.
				canvas.save()

				canvas.scale((1f / graphicModule.zoom) / root.getScale(), (1f / graphicModule.zoom) / root.getScale(), graphicModule.pivot.x.toFloat(), graphicModule.pivot.y.toFloat())
				drawCache.getScaledTextPaint().also {
					it.color = root.getTextColor()
					it.textSize = root.getTextSize() * graphicModule.zoom * root.getScale()
				}.also {
					canvas.drawText(line, dstPoints[0], dstPoints[1], drawCache.getScaledTextPaint())
				}

				canvas.restore()
			}
			else
			{
				canvas.drawText(line, textX, textY, textPaint)
			}

			canvas.restore()
		}
	}

	/**
	 * Paints the root's handle as a white filled circle at its origin with its radius.
	 */
	fun drawHandles(canvas: Canvas, showAll: Boolean)
	{
		val drawCache = this.getMap().root.drawCache
		val circlePaint = drawCache.getCirclePaint()
		val root = drawCache.getRoot()

		if(showAll || root.isActive())
		{
			circlePaint.color = Color.WHITE
			circlePaint.style = Paint.Style.FILL
			root.getOrigin().also {
				canvas.drawCircle(it.x, it.y, root.getRadius(), circlePaint)
			}
		}
	}

	/**
	 * Strokes each branch outline path, front-of-list branches last, unless shadowing is disabled
	 * by preference.
	 */
	fun drawLines(canvas: Canvas, showAll: Boolean)
	{
		if(!this.shadowingDisabled)
		{
			for(branch in this.branchList.asReversed())
			{
				val branch2 = branch.label.getBranch()
				if(showAll || branch2.isActive())
				{
					val renderer = branch2.styleRenderer
					canvas.drawPath(renderer.getOutlinePath(), renderer.getOutlinePaint())
				}
			}
		}
	}

	@Suppress("SpellCheckingInspection", "CascadeIf")
	fun drawTexts(canvas: Canvas, showAll: Boolean)
	{
		// Per branch: an optional search highlight, an optional decoration, then the label along
		// its path; arrow labels follow after all branches.
		for(branch in this.branchList)
		{
			val l = branch.label
			val textPaint = l.getTextPaint()

			if(!showAll && !branch.isActive())
				continue

			textPaint.setColor(if(branch.getDimmed()) -5592406 else branch.getTextColor())
			textPaint.textSize = branch.getTextSize()
			// Right-side labels align LEFT when facing left and RIGHT otherwise; other branches
			// are centred.
			textPaint.setTextAlign(if(branch.isRightSide()) if(branch.isFacingLeft()) Paint.Align.LEFT else Paint.Align.RIGHT else Paint.Align.CENTER)
			textPaint.setTypeface(if(branch.getFontStyle().length > 0) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)

			val textPath = l.getTextPath()
			val linePaint = l.getLinePaint()
			val partial = l.getSegmentPath()

			// Search highlights appear only in the live pass and only on active branches.
			if(!showAll && branch.isActive())
			{
				val searchTerms = branch.map.mapEditActivity.searchTextList
				if(searchTerms != null && searchTerms.isNotEmpty())
				{
					var matches = false

					// Term rules, all case-insensitive: a quoted term containing whitespace must
					// occur as a substring; a quoted term without whitespace must equal one
					// whitespace-separated word, so "cat" in quotes matches "the cat sat" but not
					// "catalog"; an unquoted term must occur as a substring. The first match stops
					// the search.
					for(pattern2 in searchTerms)
					{
						val patternO = Pattern.compile("\".+\"")
						val res2 = patternO.matcher(pattern2)
						if(res2.matches())
						{
							val pattern4 = Pattern.compile("\\s")
							if(pattern4.matcher(pattern2).find())
							{
								val term1 = branch.getText().lowercase(Locale.getDefault()).contains(pattern2.replace("\"", "").lowercase(Locale.getDefault()))
								matches = term1
							}
							else
							{
								val term4 = Regex("\\s").split(branch.getText().lowercase(Locale.getDefault()), 0).contains(pattern2.replace("\"", "").lowercase(Locale.getDefault()))
								matches = term4
							}
						}
						else
						{
							val term = branch.getText().lowercase(Locale.getDefault()).contains(pattern2.lowercase(Locale.getDefault()))
							matches = term
						}

						if(matches)
						{
							matches = true
							break
						}
					}

					if(matches)
					{
						val measure = PathMeasure(textPath, false)
						var startD = 0.0f
						var endD: Float

						val textAnchorX = branch.label.measureText(true)
						// Start offset of the centred text; the highlight reaches 25% of the text
						// width past each end, clamped to the path. With path length 200 and text
						// width 80 this gives 60, then 40 to 160.
						val textAnchorY = (measure.getLength() - textAnchorX) / 2
						startD = max(0.0f, textAnchorY - (textAnchorX * 0.25f))
						endD = min(measure.getLength(), textAnchorY + textAnchorX + (textAnchorX * 0.25f))

						// Right-side labels are aligned to one end, so the highlight covers
						// exactly the text width from the start (facing left) or back from the
						// end.
						if(branch.isRightSide())
						{
							if(branch.isFacingLeft())
							{
								startD = 0f
								endD = textAnchorX
							}
							else
							{
								startD = measure.getLength() - textAnchorX
								endD = measure.getLength()
							}
						}

						partial.reset()
						measure.getSegment(startD, endD, partial, true)
						partial.rLineTo(0f, 0f)
						// Stroke width is half the text size, so the highlight band scales with
						// the font.
						linePaint.setStrokeWidth(branch.getTextSize() * 0.5f)
						canvas.drawPath(partial, linePaint)
					}
				}
			}

			val markPaint = l.getMarkPaint()
			if(branch.getDecoration() != BranchStyle.NONE)
			{
				val coords = l.getAngle()
				val point = l.getPointFor(branch.getDecoration())
				if(point != null)
				{
					val rc = l.getRotationCenter()
					canvas.save()
					canvas.rotate(Math.toDegrees(coords.toDouble()).toFloat(), rc.x, rc.y)

					// Decoration ordinals 1 to 3 draw the label's arrow bitmaps, 4 to 6 draw a
					// colored oval, and any other ordinal draws nothing.
					when(branch.getDecoration().ordinal)
					{
						1 ->
						{
							canvas.drawBitmap(l.getArrowBitmapA(), point.x, point.y, l.getArrowPaintA())
						}
						2 ->
						{
							canvas.drawBitmap(l.getArrowBitmapB(), point.x, point.y, l.getArrowPaintB())
						}
						3 ->
						{
							canvas.drawBitmap(l.getArrowBitmapC(), point.x, point.y, l.getArrowPaintC())
						}
						4, 5, 6 ->
						{
							val color = when(branch.getDecoration().ordinal)
							{
								5 -> -13312
								6 -> -11167233
								else -> -43691
							}

							markPaint.setColor(color)
							// Alpha 192 keeps the label text readable through the oval.
							markPaint.setAlpha(192)

							val grownTextWidth = (l.measureText(true) * 1.5f) / 2
							val grownTextHeight = (l.getHeadSize() * 3f) / 2
							val oval = RectF()
							// Oval half-width is the larger of 0.75 times the text width and twice
							// the half-height (3 times head size). With text width 40 and head
							// size 10 both are 30; the half-height is 15.
							val grownTextWidth2 = max(grownTextWidth, grownTextHeight * 2)

							oval.left = point.x - grownTextWidth2
							oval.right = point.x + grownTextWidth2
							oval.top = point.y - grownTextHeight
							oval.bottom = point.y + grownTextHeight
							canvas.drawOval(oval, markPaint)
						}
						else ->
						{
						}
					}

					canvas.restore()
				}
			}

			if(branch.map.rapidTextDraw)
			{
				canvas.drawTextOnPath(l.getLabel(), l.getTextPath(), l.getLabelLength(), 0f, textPaint)
			}
			else
			{
				val scaledTextPath = l.getScaledTextPath()
				val scaledTextPaint = l.getScaledTextPaint()

				scaledTextPaint.color = if(branch.getDimmed()) -5592406 else branch.getTextColor()
				// The scaled path here uses bold for dimmed branches as well, while the rapid path
				// uses bold only when a font style is set.
				scaledTextPaint.textSize = branch.fontSize.toFloat() * branch.map.graphicModule.zoom
				scaledTextPaint.textAlign =
					if(branch.isRightSide()) if(branch.isFacingLeft()) Paint.Align.LEFT else Paint.Align.RIGHT
					else Paint.Align.CENTER
				scaledTextPaint.typeface =
					if(branch.getFontStyle() == "" && !branch.getDimmed()) Typeface.DEFAULT else Typeface.DEFAULT_BOLD
				scaledTextPath.reset()
				// The label path is moved into screen space and the canvas is scaled by 1/zoom
				// about pivot, so text is laid out at the zoomed font size and not scaled
				// afterwards.
				l.path.transform(branch.map.graphicModule.scaleMatrix, scaledTextPath)

				run {
					val scale = 1.0f / (branch.map.graphicModule.zoom)
					canvas.save()
					val graphicModule = branch.map.graphicModule
					canvas.scale(scale, scale, graphicModule.pivot.x.toFloat(), graphicModule.pivot.y.toFloat())
					canvas.drawTextOnPath(l.labelText(), scaledTextPath, l.getLabelLength() * branch.map.graphicModule.zoom, 0f, scaledTextPaint)
					canvas.restore()
				}
			}
		}

		// Arrow labels use the same two modes as branch labels: the base path at its own size, or
		// the transformed path under an inverse zoom scale.
		val list = ArrayList<Arrow>()
		for(arrow2 in this.getMap().arrowList)
		{
			if(this.getMap().isElementInBranch(arrow2, this.branchList))
				list.add(arrow2)
		}

		val size = list.size
		var index = 0
		while(index < size)
		{
			val arrow = list[index]
			index++

			arrow.labelPainter.also { drawLabel ->
				val textPaint = drawLabel.getTextPaint()
				val arrow2 = drawLabel.getArrow()
				textPaint.color = arrow2.getTextColor()
				textPaint.textSize = arrow2.getTextSize()
				textPaint.typeface = if(arrow2.getFontStyle().length > 0) Typeface.DEFAULT_BOLD else Typeface.DEFAULT

				if(arrow2.map.rapidTextDraw)
				{
					canvas.drawTextOnPath(arrow2.getText(), drawLabel.getBasePath(), 0f, 0f, textPaint)
				}
				else
				{
					@Suppress("LocalVariableName") val transformedPaint = drawLabel.getTransformedPaint()
					val transformedText = drawLabel.getTransformedPath()
					transformedText.reset()
					drawLabel.path.transform(arrow2.map.graphicModule.scaleMatrix, transformedText)
					if(arrow2.getFontStyle() != "")
					{
						transformedPaint.setTypeface(Typeface.DEFAULT_BOLD)
					}
					else
					{
						transformedPaint.setTypeface(Typeface.DEFAULT)
					}
					canvas.save()
					val inverseScale = 1f / arrow2.map.graphicModule.zoom
					val graphicModule = arrow2.map.graphicModule
					canvas.scale(inverseScale, inverseScale, graphicModule.pivot.x.toFloat(), graphicModule.pivot.y.toFloat())

					transformedPaint.setColor(arrow2.getTextColor())
					transformedPaint.textSize = arrow2.fontSize.toFloat() * arrow2.map.graphicModule.zoom
					canvas.drawTextOnPath(arrow2.getText(), transformedText, 0f, 0f, transformedPaint)
					canvas.restore()
				}
			}
		}
	}

	/**
	 * Export pass: white background, then every layer with showAll set, so inactive elements are
	 * included.
	 */
	fun drawAll(canvas: Canvas)
	{
		this.updateMatrix()
		canvas.drawColor(Color.WHITE)
		this.drawLines(canvas, true)
		this.drawClouds(canvas, true)
		this.drawBranches(canvas, true)
		this.drawHandles(canvas, true)
		this.drawTexts(canvas, true)
		this.drawNodes(canvas, true)
		this.drawLabels(canvas, true)
		this.drawArrows(canvas, true)
	}

	/**
	 * Centres pivot on the visible rect, e.g. a 0,0 to 1080,1920 rect gives (540, 960).
	 */
	fun updateCenter()
	{
		this.getMap().getLocalVisibleRect(this.visibleRect)
		this.pivot.x = (this.visibleRect.left + this.visibleRect.right) / 2
		this.pivot.y = (this.visibleRect.top + this.visibleRect.bottom) / 2
	}

	/**
	 * Turning the mode on renders the current view once into a bitmap that draw() then blits;
	 * turning it off recycles and clears that bitmap. Repeating the current mode does nothing.
	 */
	fun setSnapshotMode(enabled: Boolean)
	{
		val rect: Rect

		rect = this.visibleRect

		if(enabled == this.snapshotEnabled)
			return

		this.snapshotEnabled = enabled

		if(enabled)
		{
			try
			{
				this.getMap().getLocalVisibleRect(rect)
				this.snapshot = Bitmap.createBitmap(rect.right - rect.left, rect.bottom - rect.top, Bitmap.Config.ARGB_8888)
				var canvas = Canvas(this.snapshot!!)
				// Translating by the rect's top-left puts the visible area at the bitmap origin,
				// and the scale matches draw(), so the snapshot lines up when blitted at that
				// corner.
				canvas.translate(-rect.left.toFloat(), -rect.top.toFloat())
				canvas.drawColor(Color.WHITE)
				canvas.scale(this.zoom, this.zoom, this.pivot.x.toFloat(), this.pivot.y.toFloat())
				this.drawContents(canvas)

				return
			}
			catch(iae: IllegalArgumentException)
			{
				// createBitmap throws IllegalArgumentException when the visible rect has zero or
				// negative size; the mode stays off and draw() keeps rendering live.
				this.snapshotEnabled = false
				return
			}
			catch(e: Exception)
			{
				e.printStackTrace()
				this.snapshotEnabled = false
				return
			}
		}
		else if(enabled)
		{
			throw NoWhenBranchMatchedException()
		}
		else
		{
			@Suppress("SENSELESS_COMPARISON")
			if(this.snapshot != null)
			{
				if(!this.snapshot!!.isRecycled)
				{
					if(this.snapshot != null)
						this.snapshot!!.recycle()
				}
				this.snapshot = null
			}
		}
	}

	fun setLocked(locked: Boolean)
	{
		this.scrollLocked = locked
	}

	// The same members under the names other callers use.
	var scaleFactor: Float
		get() = this.zoom
		set(value) { this.zoom = value }
	var scale: Float
		get() = this.zoom
		set(value) { this.zoom = value }
	val view: Map
		get() = this.map
	val cacheMode: Boolean
		get() = this.snapshotEnabled

	fun bounds(): IntArray = this.computeContentBounds()

	fun renderBitmap(factor: Float): Bitmap? = this.createScaledSnapshot(factor)

	/**
	 * Recentres the pivot, then rebuilds scaleMatrix from it and zoom.
	 */
	fun update()
	{
		this.updateCenter()
		this.updateMatrix()
	}

	/**
	 * The refresh flag is ignored.
	 */
	fun update(refresh: Boolean) = this.update()

	fun recalculate() = this.update()

	fun setEnabled(locked: Boolean) = this.setLocked(locked)

	fun setModified(locked: Boolean) = this.setLocked(locked)

	/**
	 * Draws the map on the view's canvas: the frozen snapshot while snapshot mode is on and one was
	 * taken, otherwise the contents zoomed about the pivot.
	 */
	fun draw(canvas: Canvas)
	{
		val bitmap = this.snapshot
		if(this.snapshotEnabled && bitmap != null && !bitmap.isRecycled)
		{
			canvas.drawBitmap(bitmap, this.visibleRect.left.toFloat(), this.visibleRect.top.toFloat(), this.filterPaint)
			return
		}

		canvas.save()
		canvas.scale(this.zoom, this.zoom, this.pivot.x.toFloat(), this.pivot.y.toFloat())
		this.drawContents(canvas)
		canvas.restore()
	}

	/**
	 * Resets scaleMatrix and applies zoom about pivot, mapping map coordinates to view
	 * coordinates.
	 */
	fun updateMatrix()
	{
		val matrix = this.scaleMatrix
		matrix.reset()
		matrix.preScale(this.zoom, this.zoom, this.pivot.x.toFloat(), this.pivot.y.toFloat())
	}
}
