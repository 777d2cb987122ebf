package app.map.root

import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import app.branch.Branch
import app.element.Element
import app.mapedit.element.HitTester
import elrevo.gemmorg.lite.R
import elrevo.gemmorg.map.Map
import app.html.ColorUtil
import app.html.TextUtil as TextFormatter
import render.RootDrawCache
import java.util.Collections
import kotlin.math.atan2
import kotlin.math.max

/**
 * The central topic of a mind map, drawn as a circle of [radius] around
 * [origin], with a rounded text box around its position that follows the
 * map's [rotation] and [scale].
 */
class RootBranch(map: Map) : Element(map) {

    companion object {
        /**
         * Returns the default root position.
         *
         * @return A [PointF] at (2000, 2000)
         */
        @JvmStatic
        fun createDefaultPoint(): PointF {
            return PointF(2000f, 2000f)
        }
    }

    /** Position in the spread sequence used by [nextAngle] */
    @JvmField
    var angleIndex: Int = 0
    /** Rotation in degrees applied to the text box */
    @JvmField
    var rotation: Int = 0
    /** The point returned by [getAnchor] */
    @JvmField
    var anchor: PointF = PointF(2000f, 2000f)
    /** Centre of the root circle */
    @JvmField
    var origin: PointF = PointF(2000f, 2000f)
    /** Scale factor applied to the text box in [updateLayout] */
    @JvmField
    var scale: Float = 1f
    /** Radius of the root circle */
    @JvmField
    val radius: Int = 40

    /**
     * Paths, paints and matrix used to lay out and hit-test the root.
     */
    @JvmField
    val drawCache = RootDrawCache().also {
        it.owner = this
        it.path = Path()
        it.clipPath = Path()
        it.textPaint = Paint()
        it.haloPaint = Paint()
        it.boxPaint = Paint()
        it.borderPaint = Paint()
        it.matrix = Matrix()
        it.coords = FloatArray(2)
        it.tmpCoords = FloatArray(2)

        it.textPaint.isAntiAlias = true
        it.textPaint.textAlign = Paint.Align.CENTER
        it.haloPaint.isAntiAlias = true
        it.haloPaint.textAlign = Paint.Align.CENTER
        it.boxPaint.isAntiAlias = true
        it.borderPaint.isAntiAlias = true
        it.borderPaint.style = Paint.Style.FILL_AND_STROKE
        it.borderPaint.strokeWidth = 4f
    }

    init {
        // Order matters: the element is initialised and moved before reset, because reset calls
        // updateLayout, which reads origin, position and the draw cache.
        initialize()
        val start = createDefaultPoint()
        moveTo(start)
        setStartPosition(start)
        anchor = PointF(2000f, 2000f)
        origin = PointF(2000f, 2000f)
        reset()
    }

    /**
     * The root branch cannot be selected.
     *
     * @return Always `false`
     */
    override fun isSelectable(): Boolean {
        return false
    }

    /**
     * Returns the root-branch's world position, which doubles as the
     * base point for any images attached to it.
     *
     * @return The map's [origin] point
     */
    override fun getImageBasePosition(): PointF {
        return origin
    }

    /**
     * Returns the centre of the root circle.
     *
     * @return The map's [origin] point
     */
    override fun getCenter(): PointF {
        return origin
    }

    /**
     * The level of the root-branch circle (always 0).
     *
     * @return Always 0
     */
    override fun getDepth(): Int {
        return 0
    }

    /**
     * Returns the anchor point.
     *
     * @return The anchor point in world coordinates
     */
    override fun getAnchor(): PointF {
        return anchor
    }

    /**
     * Sets the anchor point returned by [getAnchor].
     */
    override fun setAnchor(pointF: PointF) {
        anchor = pointF
    }

    /**
     * Returns the map's origin point in world coordinates.
     *
     * @return The origin point
     */
    override fun getOrigin(): PointF {
        return origin
    }

    /**
     * Does nothing for the root branch.
     */
    override fun onUpdate() {
    }

    /**
     * Returns the root text.
     */
    override fun getText(): String {
        return text
    }

    /**
     * Sets the root text, cut to at most 1024 characters.
     */
    override fun setText(text: String) {
        var value = text
        // Texts longer than 1024 characters are cut to their first 1024; shorter texts are stored
        // unchanged.
        if (value.length > 1024) {
            value = value.substring(0, 1024)
        }
        this.text = value
    }

    /**
     * Replaces the first bud (a child with no text and no children) with a
     * new branch for the keyword, keeping the bud's angle and style.
     *
     * @param keyword
     * @return The new branch, or null if there is no bud
     */
    fun addKeywordBranch(keyword: String): Branch? {
        for (root in ArrayList(children)) {
            // Iterates over a copy, so adding the new branch to children during the loop does not
            // disturb the iteration.
            if (root.children.isEmpty() && root.getText() == "") {
                val bud = root as Branch
                val angle = bud.angle
                val styleIndex = bud.styleIndex
                // Reads the bud's angle and style before onUpdate runs, so the new branch takes
                // the values the bud had.
                bud.onUpdate()
                val branch = Branch(
                    map,
                    this,
                    TextFormatter.collapseWhitespace(keyword),
                    angle,
                    0f
                )
                branch.styleIndex = styleIndex
                branch.color = bud.color
                branch.updateLength()
                branch.refresh(false)
                // The bud is not removed here; the new branch is added alongside it at the bud's
                // angle.
                children.add(branch)
                return branch
            }
        }
        return null
    }

    /** The draw cache (same as [drawCache]) */
    val curve: RootDrawCache
        get() = drawCache

    /** Rotation of the text box in degrees (same as [rotation]) */
    var tilt: Int
        get() = rotation
        set(value) { rotation = value }

    /** Rotation of the text box in degrees */
    override fun getRotation(): Float = rotation.toFloat()

    /** Same as [scale] */
    fun getScale(): Float = scale

    /** Same as [origin] */
    fun originPoint(): PointF = origin

    /** Centre of the text box (the root position) */
    fun getPoint(): PointF = getPosition()

    /** Radius of the root circle */
    fun getRadius(): Float = radius.toFloat()

    /** Fill of the text box; 0 draws none */
    fun getOutlineColor(): Int = color

    /** Same as descendants(visibleOnly) */
    fun collectBranches(visibleOnly: Boolean): List<Element> = descendants(visibleOnly)

    /** Same as setFontSize(size) */
    fun applyFontSize(size: Int) = setFontSize(size)

    /** Same as getHitTester() */
    fun getHitArea(): HitTester = getHitTester()

    /** Same as setStartPosition(p) */
    fun placeAt(p: PointF) = setStartPosition(p)

    /** Same as [updateLayout] */
    fun update() = updateLayout()

    /**
     * Returns the first child branch whose text is [text], or null if there is none.
     */
    fun findChild(text: String): Branch? {
        return children.firstOrNull { it.getText() == text } as Branch?
    }

    /**
     * Lays out and refreshes every child branch that has no text.
     */
    fun finalizeEmptyBranches() {
        val empties = children.filter { (it.getText().isEmpty()) }.map { it as Branch }
        for (b in empties) {
            b.updateLength()
            b.refresh(true)
        }
    }

    /**
     * Sets the scaling factor to 50% if the text is too long.
     */
    fun updateFontScale() {
        val checkPaint = Paint()
        checkPaint.textSize = 16f
        // Measured at a fixed 16 px regardless of the real font size; shorter text sets the scale
        // back to 1.
        if (checkPaint.measureText(text) > 256f)
            scale = 0.5f
        else
            scale = 1f
    }

    /**
     * Returns the text with all newline characters removed.
     *
     * @return The text with all newlines removed
     */
    fun getSingleLineText(): String {
        return text.replace("\n".toRegex(), "")
    }

    /**
     * Returns the next angle in the fixed spread sequence and advances the
     * index, wrapping around after all angles are used.
     *
     * @return The angle in radians
     */
    fun nextAngle(): Float {
        // Sector indices in steps of PI / 8
        val angles = intArrayOf(14, 6, 10, 2, 15, 7, 9, 1, 13, 5, 11, 3, 0, 8)
        // 0.39269908169872414 is PI / 8, so each index maps to one of sixteen sectors; for
        // example, index 4 gives PI / 2.
        val angle = 0.39269908169872414 * angles[angleIndex]
        // Wraps after the 14 entries in the table; sectors 4 and 12 are not in the table, so this
        // sequence never returns them.
        angleIndex = (angleIndex + 1) % 14
        return angle.toFloat()
    }

    /**
     * Picks a direction for a new branch: one of the sixteen sectors around
     * the origin that holds the fewest branches, chosen at random among
     * ties. Falls back to [nextAngle] if none is found.
     *
     * @return The angle in radians
     */
    fun pickAngle(): Float {
        val P = 16
        val THETA = 2 * Math.PI / P
        val quads = IntArray(P)
        var winners = mutableListOf<Int>()
        val theBranches = collectBranches(false)
        val points = theBranches.map { it.getCenter() }
        val positions = points.map {
            var result = atan2(
                (it.y - origin.y).toDouble(),
                (it.x - origin.x).toDouble()
            ).toFloat()
            // atan2 returns values in [-PI, PI]; shifting negatives by 2 * PI keeps every position
            // in [0, 2 * PI] so it maps to a sector index of 0 to 15.
            while (result < 0F) {
                result = (result + 2 * Math.PI).toFloat()
            }
            if (result > 2 * Math.PI) {
                result %= 2 * Math.PI.toFloat()
            }
            result
        }
        val qList = positions.map {
            // Sectors are centred on multiples of THETA (PI / 8), so rint rounds to the nearest
            // one; an angle just under 2 * PI rounds to 16, and the modulo folds it back to sector
            // 0.
            Math.rint(it / THETA).toInt() % P
        }
        for (q in qList) {
            quads[q]++
        }
        // Any start above the largest possible count works, since the first sector always sets min
        // and starts the winners list.
        var min: Int = 0xffff
        for (i in 0..P - 1) {
            if (quads[i] < min) {
                winners = ArrayList()
                winners.add(i)
                min = quads[i]
            } else if (quads[i] == min) {
                // A tie with the current minimum joins the winners; the sector that set it is
                // already in, so every tied sector has the same weight when the shuffle picks.
                winners.add(i)
            }
        }
        // Shuffling and taking the first entry picks a random sector among those with the fewest
        // branches. The list is never empty here, so the nextAngle fallback does not run.
        Collections.shuffle(winners)
        return if (winners.size > 0) (THETA * winners[0]).toFloat() else this.nextAngle()
    }

    /**
     * Resets the root branch to default values and clears all children.
     */
    fun reset() {
        // Reads the default title from the edit activity's resources, so the map must already be
        // attached to an activity when reset runs.
        val startText = map.mapEditActivity.resources.getString(R.string.new_map)
        setText(startText)
        applyFontSize(16)
        (drawCache.owner as RootBranch).color = 0xFF444444.toInt()
        // White text on the dark grey box (an empty-styled root uses the box grey for its text).
        textColor = 0xFFFFFFFF.toInt()
        (drawCache.owner as RootBranch).styleIndex = 0
        children.clear()
        linkedElements.clear()
        angleIndex = 0
        updateLayout()
    }

    /**
     * Recalculates the circle path, the rotated and scaled text box, and
     * the hit area used for click detection.
     */
    override fun updateLayout() {
        val cache = drawCache
        val rb = cache.owner as RootBranch
        val c = rb.origin
        val cx = c.x
        val cy = c.y
        // The circular border path
        val path = cache.path
        path.reset()
        path.addCircle(cx, cy, rb.radius.toFloat(), Path.Direction.CW)
        // Compute the rotated/scaled clip path
        val clip = cache.clipPath
        val matrix = cache.matrix
        val textPaint = cache.textPaint
        textPaint.textSize = rb.fontSize.toFloat()
        // The root text is drawn one line per entry.
        cache.lines = rb.getText().split("\n")
        val lines = cache.lines
        val lineWidths = lines.map { textPaint.measureText(it) }
        val contentWidth = lineWidths.maxOrNull()
        val defaultWidth = 40f
        // Adds 10% to the widest line. With no lines, maxOrNull gives null, the width falls back
        // to 0, and the 40-pixel minimum on the next line applies.
        val computedWidth = contentWidth?.let { it * 1.1f } ?: 0f
        val width = max(computedWidth, defaultWidth)
        val contentHeight = -textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent
        // Box height grows with the line count; each line takes ascent plus descent at the current
        // font size.
        val contentHeight2 = (contentHeight * lines.size)
        val tx = rb.position.x
        val ty = rb.position.y
        val halfPadding = 8f
        val halfWidth = (width / 2f) + halfPadding
        val halfHeight = (contentHeight2 / 2f) + halfPadding
        clip.reset()
        clip.addRoundRect(
            RectF(tx - halfWidth, ty - halfHeight, tx + halfWidth, ty + halfHeight),
            16f, 16f, Path.Direction.CW
        )
        matrix.reset()
        // Rotation is applied first, then scaling, and both use (tx, ty) as the pivot, so the text
        // box turns and shrinks in place around the root position.
        matrix.setRotate(rb.rotation.toFloat(), tx, ty)
        clip.transform(matrix)
        val s = rb.scale
        matrix.setScale(s, s, tx, ty)
        clip.transform(matrix)
        // Attach the clipping region to the hit area
        val hitArea = rb.getHitArea()
        // The clip region limits the hit area to a 4000 by 4000 square starting at (0, 0), twice
        // the default position of 2000 on each axis; any part of the box outside it cannot be hit.
        hitArea.region.setPath(
            clip,
            Region(Rect(0, 0, 2 * 2000, 2 * 2000))
        )// Note: clip is already transformed
        // Store the region's outline as the boundary
        var path1: Path = rb.getHitArea().region.boundaryPath
        path1.close()
        hitArea.boundary = path1
    }

    /**
     * Creates a new child branch attached to this root branch.
     * If no angle is specified, picks the next angle in the spread sequence.
     *
     * @param text  The text for the new branch
     * @param angle An optional angle in radians
     * @return The newly created child [Branch]
     */
    override fun addBranch(text: String, angle: Float?): Branch {
        val a = angle ?: (nextAngle())
        val child = Branch(map, this, TextFormatter.collapseWhitespace(text), a, 0f)
        // Collects the style indices the root's children already use, so the new child can avoid
        // repeating one.
        val styleIndices = child.map.root.children.map { it.styleIndex }
        // Tries at most 8 random style indices and stops at the first one not already used; if all
        // 8 are taken, the last one drawn is kept.
        for (i in 0 until 8) {
            child.styleIndex = ColorUtil.randomIndex()
            if (styleIndices.isEmpty() || !styleIndices.contains(child.styleIndex))
                break
        }
        // A top branch takes the palette colour of its style index; its sub-branches inherit it.
        child.color = ColorUtil.getPaletteColors()[child.styleIndex]
        child.updateLength()
        child.refresh(false)
        children.add(child)
        return child
    }
}
