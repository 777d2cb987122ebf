/*
 * A Branch is a curved map element that hangs from a parent element. Its start point is the
 * parent's attach point, and its tip is where its own children attach. Geometry is held as a start
 * point, an angle and a length, which setAngle, setPolar and setEndPoint keep consistent. refresh
 * derives thickness, font size, the curve through both control handles, the label path and text
 * position, and image layout from that geometry. Moving points does not rebuild the curve, so
 * refresh, updateLayout or relayoutChildren (which walks the subtree) must follow any geometry
 * change.
 */
package app.branch

import android.graphics.PointF
import arrow.Arrow
import cloud.CloudElement
import app.element.Element
import app.html.MapFiles
import app.html.SuggestHelper
import app.html.SuggestHelper.offsetByVector
import app.html.TextUtil.collapseWhitespace
import image.ImageElement
import app.map.root.RootBranch
import shape.BRANCH
import shape.ElementShape
import app.style.NamiStyle
import app.style.NamiStyleVariant
import elrevo.gemmorg.map.Map
import java.io.File
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Property initializers run top to bottom before the init block, so startPoint and endPoint are
 * computed from parentNode before parent itself is assigned.
 */
class Branch(map: Map, parentNode: Element, text: String, angle: Float, length: Float) :
    Element(map) {
    /**
     * Set by refresh: 1.5 for a leaf, otherwise 0.618 of thickness with a floor of 1.5; it feeds
     * the label offsets and getPosition.
     */
    @JvmField
    var subtreeWidth: Float = 0f
    @JvmField
    var angle: Float = 0f

    // startPoint is where the branch leaves its parent, endPoint is its tip
    @JvmField
    var startPoint: PointF = parentNode.getStartPoint()
    @JvmField
    var endPoint: PointF = startPoint.offsetByVector(angle, length, 0f)

    /**
     * Default only; refresh overwrites it according to the parent's type.
     */
    @JvmField
    var thickness: Float = 25f
    var curve: BezierCurve =
        BezierCurve(1 shl 3)
    /**
     * Both handles start with offset 0 and are replaced in init by handles at 0.3 and 0.7.
     */
    @JvmField
    var startHandle: ControlHandle = ControlHandle(this, 0f)
    @JvmField
    var endHandle: ControlHandle = ControlHandle(this, 0f)
    var styleRenderer: ElementShape =
        ElementShape(this, BRANCH)
    val label = BranchPaths(this)

    @JvmField
    var length = 0f // distance from startPoint to endPoint

    /**
     * parent must be set before refresh, which returns early without a parent. The handles are
     * replaced before refresh so the curve is built from them.
     */
    init {
        initialize()
        parent = parentNode
        setText(text)
        setAngle(angle)
        this.length = length
        startHandle = ControlHandle(this, 0.3f)
        endHandle = ControlHandle(this, 0.7f)
        refresh(true)
    }

    /**
     * Children attach here, so this returns the branch's end point.
     */
    override fun getStartPoint(): PointF = endPoint

    /** Returns the point where this branch leaves its parent. */
    override fun getEndPoint(): PointF = startPoint

    override fun removeFromParent() {
        val p = parent
        if (p != null) {
            p.children.remove(this)
            p.updateLayout()
        }
        // This method never clears parent, so this check sees the old parent; clouds attached to
        // this branch are dropped only when that parent is a Branch.
        if(parent is Branch) {
            val cloudList = map.cloudList
            cloudList.removeAll(map.cloudList.filter { it.parent === this })
        }
    }

    /**
     * Deep-copies this branch and its subtree and returns the copy re-parented to newParent, or
     * null when this branch has no parent.
     */
    fun copyWithParent(newParent: Branch?): Branch? {
        val parent = parent
        val p: Branch? =
            if (parent != null) {
                // The copy is built against this branch's current parent, so its start point comes
                // from there; newParent is only assigned later, at the end.
                Branch(
                    map,
                    parent,
                    text,
                    angle,
                    length
                )
            } else {
                null
            }
        p?.let {
            it.textColor = textColor
            it.lineColor = lineColor
            it.applyOptions(options)

            // The constructor's refresh already set a thickness; this replaces it with the
            // source's thickness, floored at 1.5.
            it.thickness = max(thickness, 1.5f)
            it.startHandle.offset = startHandle.offset
            it.endHandle.offset = endHandle.offset
            it.startHandle.strength = startHandle.strength
            it.endHandle.strength = endHandle.strength

            it.style = style
            it.setStyleName(styleName)

            for (a in images) {
                val o = a
                try {
                    // The image file is copied from the map's own cache folder into cacheDir/tmp,
                    // and tmp and tmp/img are created when tmp is missing.
                    val cacheDir = o.map.context.cacheDir
                    val mapsDir = File(cacheDir, o.map.mapId)
                    val tmp = File(cacheDir, "tmp")
                    val tmpImg = File(tmp, "img")

                    val src = File(mapsDir, o.fileName)
                    val dest = File(tmp, o.fileName)
                    if (!tmp.exists()) {
                        tmp.mkdir()
                        tmpImg.mkdir()
                    }
                    MapFiles.copyFile(src, dest)

                } catch (e: Exception) {
                    // A failed file copy is only printed; the image element is still copied below.
                    e.printStackTrace()
                }

                // Created with the source image's parent and then re-parented to the copy.
                val b = ImageElement(a.map, a.parent)
                b.source.setFilePath(a.fileName)
                b.relativeAngle = a.relativeAngle
                b.relativeLength = a.relativeLength
                b.scale = a.scale
                b.link = a.link

                b.rotation = a.rotation
                b.opacity = a.opacity

                b.applyOptions(a.options)
                b.parent = p

                it.images.add(b)
            }


            val cloud = map.findCloudByBranch(this)
            if (cloud != null) {
                val c = CloudElement(
                    cloud.map,
                    cloud.parent
                )
                c.lineColor = cloud.lineColor
                c.parent = p
                // The cloud copy goes into the shared Map.recycledClouds list, not into
                // map.cloudList; arrows below follow the same pattern with Map.recycledArrows.
                Map.recycledClouds.add(c)
            }

            val arrow = map.findArrowByParent(this)
            if (arrow != null) {
                val c = Arrow(arrow.map, arrow.parent)
                c.textColor = arrow.textColor
                c.lineColor = arrow.lineColor
                c.parent = p
                Map.recycledArrows.add(c)
            }

        }

        p?.parent = newParent

        // Every child must be a Branch or the cast throws; each child is copied recursively with
        // the new copy as its parent.
        val x: List<Branch?> = children.map { it as Branch }.map { b -> b.copyWithParent(p) }
        x.forEach { c ->
            if (c != null) {
                p?.children?.add(c)
            }
        }

        return p
    }

    fun getAngle(): Float {
        // The angle is taken from the chord between curve.n(0.382f) and curve.n(0.764f) and
        // normalized into [0, 2π). For example, an atan2 result of -π/2 becomes 3π/2.
        val p0 = curve.n(0.382f)
        val p1 = curve.n(0.764f)
        var result = atan2((p1.y - p0.y).toDouble(), (p1.x - p0.x).toDouble()).toFloat()

        while (result < 0f) {
            result += (2 * PI.toFloat())
        }
        if (result > (2 * PI.toFloat())) {
            result %= (2 * PI.toFloat())
        }
        return result
    }

    fun getRoot(): Branch {
        // This walks up until the next element is a RootBranch and returns the element just below
        // it. For root R → A → B, B.getRoot() returns A. With no parent it returns this; a chain
        // ending without a RootBranch returns its topmost element.
        var element: Element = parent ?: return this
        var last: Element = this

        while (element !is RootBranch) {
            val next = element.parent ?: return element as Branch
            last = element
            element = next
        }
        return last as Branch
    }

    fun updateLength() {
        if(!isTrunk()) {
            return
        }
        // For trunks only, a label lineOffset of 100 gives 100 × 1.2 + 80 = 200. setPolar then
        // moves the tip while keeping the angle.
        length = label.lineOffset(false) * 1.2f + 80f
        setPolar(angle, length)
    }

    fun isCrossing(): Boolean {
        // This is true when this branch points backward relative to its parent and lies on the
        // side that matches the parent's facing. A zero-length branch gives NaN components, every
        // comparison fails, and the result is false.
        val p = parent as? Branch ?: return false

        // Unit vector of parent branch
        val pdx = p.endPoint.x - p.startPoint.x
        val pdy = p.endPoint.y - p.startPoint.y
        val plen = sqrt(pdx.pow(2) + pdy.pow(2))
        val pux = pdx / plen
        val puy = pdy / plen

        // Unit vector of this branch
        val dx = endPoint.x - startPoint.x
        val dy = endPoint.y - startPoint.y
        val len = sqrt(dx.pow(2) + dy.pow(2))
        val ux = dx / len
        val uy = dy / len

        // This is the parent direction rotated a quarter turn; the sign of sideDot tells which
        // side of the parent line this branch heads to.
        val perpX = -puy
        val perpY = pux
        val sideAngleCos = ux * pux + uy * puy
        val sideDot = ux * perpX + uy * perpY

        // For example, with the parent along +x and this branch toward (-1, 1)/√2, the cosine is
        // -0.707 (back) and sideDot is 0.707. The result is true if the parent does not face left.
        val pointsBack = sideAngleCos < 0f
        val onFacingSide = if(p.isFacingLeft()) { sideDot < 0f } else { sideDot > 0f }

        return pointsBack && onFacingSide
    }

    /**
     * True when the curve runs leftward between t = 0.6 and t = 0.7.
     */
    fun isFacingLeft(): Boolean {

        val p0 = curve.n(.6f)
        val p1 = curve.n(.7f)

        // Both x values are truncated to Int first, so 10.9 and 10.2 compare equal and count as
        // not facing left.
        return p0.x.toInt() > p1.x.toInt()
    }


    /**
     * This normalizes into [0, 2π]: -π/2 becomes 3π/2 and 7π becomes π. Exactly 2π is kept as is.
     */
    fun setAngle(newAngle: Float) {
        var fixedAngle = newAngle
        while (fixedAngle < 0f)
            fixedAngle += 2f * PI.toFloat()
        if (fixedAngle > 2f * PI.toFloat())
            fixedAngle %= 2f * PI.toFloat()
        angle = fixedAngle
    }

    /**
     * Set position in polar coordinates.
     */
    fun setPolar(newAngle: Float, newLength: Float) {
        var fixedAngle = newAngle
        while (fixedAngle < 0f)
            fixedAngle += 2f * PI.toFloat()
        if (fixedAngle > 2f * PI.toFloat())
            fixedAngle %= 2f * PI.toFloat()
        setAngle(fixedAngle)
        length = newLength
        val sx = startPoint.x
        val sy = startPoint.y
        // For example, start (0,0), angle 0 and length 100 put the tip at (100,0).
        val x = sx + newLength * cos(fixedAngle.toDouble()).toFloat()
        val y = sy + newLength * sin(fixedAngle.toDouble()).toFloat()
        // setEndPoint then recomputes angle and length from the resulting coordinates.
        setEndPoint(PointF(x, y))
    }

    /**
     * This stores the tip and derives angle and length from it. Handles and the curve stay stale
     * until refresh runs.
     */
    fun setEndPoint(s:PointF) {
        endPoint = s
        val x0 = startPoint.x
        val y0 = startPoint.y
        val x1 = s.x
        val y1 = s.y
        setAngle(atan2((y1 - y0).toDouble(), (x1 - x0).toDouble()).toFloat())
        length = sqrt((s.x - startPoint.x).pow(2) + (s.y - startPoint.y).pow(2))
    }
    /**
     * Refresh layout: thickness, font size, curve, label path and images.
     */
    fun refresh(fixLayout: Boolean) {
        // Without a parent nothing is recomputed. Under a Branch, thickness shrinks by 0.618 per
        // level (25 → 15.45 → 9.55, floored at 1.5). Under a RootBranch it is 25, and other parent
        // types keep the current value.
        val p = parent ?: return
        if (p is Branch) {
            thickness = max(p.thickness * 0.618f, 1.5f)
            lineColor = p.lineColor
        } else if (p is RootBranch) {
            thickness = max(25f, 1.5f)
        }
        setFontSize(map.root.fontSize - getDepth())
        if (fixLayout) {
            // The font starts at root size minus depth, so root 20 at depth 2 gives 18. It shrinks
            // at most four more steps, to 14, while label.needsShrink() stays true.
            var i = 0
            while (i < 4 && label.needsShrink()) {
                setFontSize(fontSize - 1)
                i++
            }
        }
        if (children.isNotEmpty()) {
            subtreeWidth = max(thickness * 0.618f, 1.5f)
        }
        startHandle.apply {
            startPoint = this@Branch.startPoint
            endPoint = this@Branch.endPoint
        }
        // The handles must take the new end points and update before the curve is rebuilt, because
        // the curve is built from their points.
        startHandle.update()
        endHandle.apply {
            startPoint = this@Branch.startPoint
            endPoint = this@Branch.endPoint
        }
        endHandle.update()
        curve = BezierCurve(
                startPoint,
                startHandle.point,
                endHandle.point,
                endPoint
            )
        if (children.size == 0) {
            subtreeWidth = max(0.0f, 1.5f)
        }
        styleRenderer.refreshShape()

        // Update label: branch's path and label's path are distinct.
        val fm = label.paint.fontMetrics
        val b = this
        val x = -b.thickness / 2f * 1.2f - fm.descent
        val y = -b.subtreeWidth / 2f * 1.2f - fm.descent
        label.path.reset()

        // A root branch facing left flips the label side and shifts the t0 and t1 range by -0.1
        // instead of +0.1; trunks always use 0.20 to 0.80.
        val shouldFlip = b.getRoot().isFacingLeft()
        val direction = if (shouldFlip) -1f else 1f

        var t0 = 0f + .1f * direction
        var t1 = 1f + .1f * direction


        if (b.isTrunk()) {
            t0 = 0.20f
            t1 = 0.80f
        }
        val offsetX = x * direction
        val offsetY = y * direction
        label.path.also {
            val t = b.curve.d(
                it, offsetX, offsetY,
                t0, t1,
                shouldFlip
            )
            label.path = t.first
            t.second.offsetByVector(
                label.width(), label.height() / 2f,
                -(label.ascent() - b.subtreeWidth) / 2.0f
            )
        }
        // curve.r() is floored at 0.1 because it is used as a divisor below.
        val maxPos = max(b.curve.r(), 0.1f)
        val startT = if (b.isTrunk()) {
            // For example, t1 0.8, lineOffset 60 and r 300 give 0.8 - 30/300 = 0.7.
            t1 - label.lineOffset(true) * 0.5f / maxPos
        } else {
            0.60f
        }
        val parent = b.parent
        val buffer = if (parent is Branch && parent.images.isNotEmpty()) {
            // When the parent branch carries images, the text start moves by 8/r, for example 0.02
            // when r is 400.
            8.0f / maxPos
        } else {
            0.0f
        }
        val direction2 = b.curve.m(startT + buffer)
        label.textPosition = b.curve.n(startT + buffer)
            .offsetByVector(direction2, 0.0f, offsetX - (offsetX - offsetY) * (startT + buffer))

        try {
            images.forEach(ImageElement::updateLayout)
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    override fun getPosition(): PointF {// 这个元素不需要setPosition
        // For example, ascent 20, thickness 25 and subtreeWidth 1.5 give r = 10 + (12.5 + 0.75)/2
        // = 16.625.
        val r = label.ascent() / 2f + (thickness / 2f + subtreeWidth / 2f) / 2f
        val pointF: PointF = curve.n(.618f)
        val m = curve.m(.618f)
        // The offset direction is a quarter turn from curve.m(.618f), normalized into [0, 2π] when
        // facing left; otherwise SuggestHelper.angleDifference gives it.
        val fractionAngle: Float = if (isFacingLeft()) {
            var a = (m + PI / 2).toFloat()
            while (a < 0f) a = (a + 2 * PI).toFloat()
            if (a > 2 * PI) (a % (2f * PI.toFloat())) else a
        } else {
            SuggestHelper.angleDifference(m, (PI/2f).toFloat())
        }
        val x = pointF.x + r * cos(fractionAngle.toDouble()).toFloat()
        val y = pointF.y + r * sin(fractionAngle.toDouble()).toFloat()
        return PointF(x, y)
    }

    override fun isSelectable(): Boolean {
        return label.needsShrink()
    }

    override fun getLabelAngle(): Float = curve.m(.618f)
    override fun getImageBasePosition(): PointF {
        val center = endPoint
        val angle = curve.m(1f)
        // The image anchor lies 24 units past the tip, along the angle from curve.m(1f).
        val x = center.x + 24f * cos(angle.toDouble()).toFloat()
        val y = center.y + 24f * sin(angle.toDouble()).toFloat()
        return PointF(x, y)
    }

    override fun getText(): String {
        return text
    }

    override fun getFontSize(): Int {
        return fontSize
    }

    override fun getCenterPoint(): PointF {
        return curve.n(.618f)
    }

    override fun setPosition(position: PointF){
    }

    override fun setText(value: String) {
        val MAX_TEXT_LENGTH = 2048
        // Text is cut to 2048 characters; if the cut text starts with a quote, a closing quote is
        // appended, so a 3000-character quoted string ends up at 2049 characters.
        val t = if (value.length > MAX_TEXT_LENGTH) {
            val withoutColors = value.substring(0, MAX_TEXT_LENGTH)

            val enclosedInQuotes = java.util.regex.Pattern.compile("\".*", java.util.regex.Pattern.DOTALL)

            if (enclosedInQuotes.matcher(withoutColors).matches()) {
                "$withoutColors\""
            } else {
                withoutColors
            }

        } else value

        super.setText(t)
    }

    override fun setFontSize(size: Int) {
        super.setFontSize(size)
        // The label paint is kept at the element's font size so label measurements use the new
        // size.
        label.paint.textSize = fontSize.toFloat()
    }

    override fun setStyleName(styleName: String) {

        // The name is stored even when unknown; unknown names leave styleRenderer unchanged.
        this.styleName = styleName

        // Unknown names keep the current renderer.
        when (styleName) {
            "nami01" -> {
                styleRenderer = NamiStyle(this)
            }
            "nami02" -> {
                styleRenderer = NamiStyleVariant(this).apply {
                    widthScale = 1.0f
                    heightScale = 0.75f
                }
            }
            "default" -> {
                styleRenderer = ElementShape(this, BRANCH)
            }
        }
    }

    override fun getStyleName(): String {
        return styleName
    }

    override fun setHeadPosition(position: PointF) {
        headPosition = position
    }

    override fun updateLayout() {
        refresh(true)
    }

    override fun addBranch(title: String, angle: Float?): Branch? {

        val from: PointF = startHandle.point
        val to: PointF = endPoint
        // The child's default angle is the direction from the start handle's point to the tip,
        // normalized into [0, 2π). Its length is the label's lineOffset(true).
        var autoAngle = atan2(to.y - from.y, to.x - from.x)
        while (autoAngle < 0f) autoAngle += (2 * Math.PI.toFloat())
        val childAngle = if (autoAngle > (2 * Math.PI.toFloat())) autoAngle % (2 * Math.PI.toFloat()) else autoAngle

        val CHILD_RADIAL_OFFSET = label.lineOffset(true)

        val newBranch =
            Branch(
                map,
                this,
                title.collapseWhitespace(),
                angle ?: childAngle,
                CHILD_RADIAL_OFFSET)

        // This repeats what the constructor took from getStartPoint, without recomputing the tip.
        newBranch.startPoint = this.endPoint
        newBranch.setStyleName(this.getStyleName())
        newBranch.layer = layer
        // The child inherits style name and layer; no relayout happens here, so callers refresh as
        // needed.
        children.add(newBranch)
        return newBranch
    }

    override fun getCenter(): PointF {
        return curve.n(.5f)
    }

    /**
     * This counts ancestors: a branch directly under a parentless root returns 1.
     */
    override fun getDepth():Int {
        var p: Element = this
        var i = 0
        while (true) {
            p = p.parent ?: return i
            // If the counter reaches Int.MAX_VALUE, this returns 0 instead of overflowing.
            if (i == Int.MAX_VALUE) {
                return 0
            }
            i += 1
        }
    }
    /** Same as [isCrossing] */
    fun isRightSide(): Boolean = isCrossing()

    /** Same as [getRoot]: the top branch */
    fun topBranch(): Branch = getRoot()

    /** Same as [isFacingLeft] */
    fun isReversed(): Boolean = isFacingLeft()

    /** Same as [setEndPoint] */
    fun moveEndTo(p: PointF) = setEndPoint(p)

    /** Same as [setAngle] */
    fun applyAngle(a: Float) = setAngle(a)

    /** Same as [copyWithParent] */
    fun copy(newParent: Branch?): Branch? = copyWithParent(newParent)

    /** Same as descendants(visibleOnly) */
    fun childBranches(visibleOnly: Boolean): List<Element> = descendants(visibleOnly)

    /** Same as setText(s) */
    fun changeText(s: String) = setText(s)

    /** Same as setLink(s) */
    fun changeLink(s: String) = setLink(s)

    /** Same as [startPoint] / [endPoint] */
    var start: PointF
        get() = startPoint
        set(value) { startPoint = value }
    /**
     * These aliases assign the points directly, so angle and length are not recomputed.
     */
    var end: PointF
        get() = endPoint
        set(value) { endPoint = value }

    /** Same as [startHandle] / [endHandle] */
    var firstHandle: ControlHandle
        get() = startHandle
        set(value) { startHandle = value }
    var secondHandle: ControlHandle
        get() = endHandle
        set(value) { endHandle = value }

    /** The branch's images (TreeLayout spaces children by them) */
    val attachments: List<ImageElement>
        get() = images
    val elements: List<ImageElement>
        get() = images

    companion object {
        /** Same as [relayoutChildren] */
        @JvmStatic
        fun recalculate(branch: Branch) = relayoutChildren(branch)

        @JvmStatic
        fun layoutFrom(branch: Branch) = relayoutChildren(branch)

        @JvmStatic
        fun refreshLayout(branch: Branch) = relayoutChildren(branch)

        /**
         * Recursively reposition children (angle preserved, new endpoint from moved parent endpoint).
         */
        @JvmStatic
        fun relayoutChildren(branch: Branch) {
            // The parent is refreshed first. Each child's start is then moved to the parent's tip,
            // its tip is rebuilt from its stored angle and length, and the recursion refreshes it
            // with the new points. Every child must be a Branch.
            branch.refresh(true)
            for (i in 0 until branch.children.size) {
                val child = branch.children[i] as Branch
                child.startPoint = branch.endPoint
                child.setPolar(child.angle, child.length)
                relayoutChildren(child)
            }
        }
    }
}
