/*
 * Builds one SVG document for the whole map by walking its elements in a fixed paint order:
 * clouds, branch bodies, bitmap marks, circle marks, branch labels, node images, the root shape
 * and root text, then arrows with their labels. Every coordinate is shifted by xMin and yMin from
 * the graphic module's bounds, so the drawing starts at the image origin, and the same bounds give
 * the width and height of the svg element. Android paths are turned into SVG path data by
 * SuggestHelper.samplePathToSvg, with a sample count chosen per element kind, and bitmaps are
 * embedded as base64 PNG data URIs. Several layers call the two companion helpers, one to wrap
 * content in a link anchor and one to emit a radial gradient definition. Later layers paint over
 * earlier ones, so the order of the append calls decides what ends up on top.
 */
package app.branch.layout

import android.graphics.Bitmap
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PointF
import android.text.Html
import android.util.Base64
import app.mapedit.element.CursorElement
import app.element.BranchStyle
import app.branch.Branch
import elrevo.gemmorg.map.Map
import app.html.ColorUtil
import app.html.SuggestHelper
import app.html.TextUtil
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.regex.Pattern

/**
 * The map comes from ExportBase, and toSvg dereferences it with map!! throughout, so rendering
 * with a null map throws on its first line.
 */
class SvgRenderer(map: Map?) : ExportBase(map) {
    override fun toSvg(): String {
        // Indices 0 and 2 are used as the left and top offsets, and 4 and 5 as the pixel size. The
        // size values are formatted with %d and the offsets are passed to radialGradientDef as
        // Int, so all of them must be integers.
        val bounds = map!!.graphicModule.bounds()
        val xMin = bounds[0]
        val yMin = bounds[2]
        val imageWidth = bounds[4]
        val imageHeight = bounds[5]

        // Root text lines, centered vertically around the root origin
        val mapRootBranchTexts = map!!.root.curve.labels()
        // The root text is collected here but appended only after the root shape, so it paints
        // above the root fill.
        var allLabels = ""
        for ((i, label) in mapRootBranchTexts.withIndex()) {
            val fontMetrics = map!!.root.curve.paint.fontMetrics
            // Android font ascent is negative, so this gives the full line height; for example,
            // ascent -20 and descent 5 give 25.
            val lineHeight = -fontMetrics.ascent + fontMetrics.descent
            // Lines are spread symmetrically around the root origin. With three lines, a
            // lineHeight of 25 and scale 1, the offsets are -25, 0 and 25. Subtracting half of
            // (ascent + descent), which is +7.5 for -20 and 5, moves each baseline so that the
            // glyphs are centered. Each line rotates about the root origin, and Locale.US keeps
            // the decimal separator a dot.
            allLabels += (
                (if (i == 0) "<desc>Root Text</desc>\n" else "") +
                "<g font-family=\"sans-serif\">\n" +
                String.format(Locale.US, "<text fill=\"%s\" x=\"%f\" y=\"%f\" font-size=\"%f\" text-anchor=\"middle\" transform=\"rotate(%f,%f,%f)\">\n%s\n</text>\n",
                        ColorUtil.toHex(map!!.root.textColor),
                        map!!.root.origin.x - xMin,
                        (i * lineHeight - (map!!.root.curve.labels().size - 1) * lineHeight / 2f) * map!!.root.scale +
                            (map!!.root.origin.y - (fontMetrics.ascent + fontMetrics.descent) / 2f * map!!.root.scale - yMin),
                        map!!.root.fontSize * map!!.root.scale,
                        map!!.root.rotation.toFloat(),
                        map!!.root.origin.x - xMin,
                        map!!.root.origin.y - yMin,
                        TextUtil.escapeXml(label)
                )
                + "</g>\n"
            )
        }

        val svg = StringBuilder()
        svg.append(
            // header
            "<?xml version=\"1.0\" standalone=\"no\"?>\n" +
            String.format("<svg version=\"1.1\" baseProfile=\"full\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\"%dpx\" height=\"%dpx\">\n",
                    imageWidth,
                    imageHeight
            )
        )
        svg.append(String.format("<title>%s</title>\n", TextUtil.escapeXml(map!!.root.text)))

        // Clouds
        var clouds = "<desc>Cloud</desc>\n<g fill-opacity=\"0.25\">\n"
        var cloudIndex = 0
        // Only clouds attached inside the root's descendants are exported.
        for (cloud in map!!.cloudList.filter { c -> map!!.isElementInBranch(c, map!!.root.getChildren(true)) }) {
            var gradientDefs = ""
            var shapePathSvg = ""
            val shapePath = cloud.shape.path
            val path = Path()
            // A union of the empty path with the shape copies the shape into path. If op returns
            // false, shapePathSvg stays empty and the path element gets an empty d.
            if (path.op(shapePath, Path.Op.UNION)) {
                // One sample is taken per 8 units of outline length, so a cloud with a 400-unit
                // outline is sampled with 50 points.
                val pathPointsCount = Math.round(PathMeasure(path, false).length / 8f)
                shapePathSvg = SuggestHelper.samplePathToSvg(path, xMin, yMin, pathPointsCount)
            }

            val cloudFillColor = ColorUtil.toHex(cloud.fillColor)
            // An altFillColor of 0 means there is no second color, so both gradient stops use the
            // fill color.
            val cloudFillAltColor = if (cloud.altFillColor == 0) cloudFillColor else ColorUtil.toHex(cloud.altFillColor)
            // The index keeps each cloud gradient id unique in the document. Branch gradients use
            // a different prefix, so the two kinds cannot collide.
            val cloudId = "CloudGradient$cloudIndex"
            gradientDefs += radialGradientDef(
                    cloudId,
                    cloudFillColor,
                    cloudFillAltColor,
                    xMin, yMin
            )
            shapePathSvg = String.format("<path fill=\"url(#%s)\" d=\"%s\" />\n", cloudId, shapePathSvg)
            clouds += gradientDefs + shapePathSvg
            cloudIndex++
        }
        clouds += "</g>\n"
        svg.append(clouds)

        // Branch
        var branches = "<desc>Branch</desc>\n"
        var branchIndex = 0
        // Only the root's direct children get a gradient, and each one's whole subtree is drawn
        // inside a group filled with that gradient.
        for (branch in map!!.root.childList) {
            var gradientDefs = ""
            val branchFillColor = ColorUtil.toHex(branch.fillColor)
            val branchFillAltColor = if (branch.altFillColor == 0) branchFillColor else ColorUtil.toHex(branch.altFillColor)
            val branchId = "BranchGradient$branchIndex"
            gradientDefs += radialGradientDef(
                    branchId,
                    branchFillColor,
                    branchFillAltColor,
                    xMin, yMin
            )
            branches += gradientDefs
            // open
            branches += String.format("<g fill=\"url(#%s)\">\n", branchId)
            // The branch and all its descendants are reversed, so the deepest ones paint first and
            // the top-level branch paints last, on top. The cast throws if any child is not a
            // Branch.
            for (subtreeBranch in (listOf(branch) + branch.getChildren(true)).reversed().map { it as Branch }) {
                var branchPathSvg = ""
                val path = Path()
                path.addPath(subtreeBranch.styleRenderer.path)
                // For crossing branches, the root's clip path is subtracted, so the body is not
                // drawn over the root shape.
                if (subtreeBranch.isCrossing()) {
                    path.op(map!!.root.curve.clipPath, Path.Op.DIFFERENCE)
                }
                // Branch bodies use a fixed 150 samples whatever their length.
                val pathPoints = 150
                branchPathSvg = SuggestHelper.samplePathToSvg(path, xMin, yMin, pathPoints)
                branches += String.format("<path d=\"%s\" />\n", branchPathSvg)
            }
            // close
            branches += "</g>\n"
            branchIndex++
        }
        svg.append(branches)

        // Marks as bitmaps
        var marks = "<desc>Mark</desc>\n"
        // Reversed for the same paint order as the branch bodies. Only CHECK, DENIAL and ATTENTION
        // styles produce a bitmap mark.
        for (branch in map!!.root.getChildren(true).reversed().map { it as Branch }) {
            val branchStyle = branch.style
            val label = branch.label

            if (branchStyle == BranchStyle.NONE) {
                continue
            }

            val bitmap: Bitmap? = when (branchStyle) {
                BranchStyle.CHECK -> label.bitmapA
                BranchStyle.DENIAL -> label.bitmapB
                BranchStyle.ATTENTION -> label.bitmapC
                else -> null
            }

            // A style in that list whose label holds no bitmap produces no mark.
            if (bitmap == null) {
                continue
            }

            // A style with no position on the label is skipped as well.
            val translation: PointF = label.positionFor(branchStyle) ?: continue
            // The width and height are those of the bitmap drawn.
            val markWidth = bitmap.getWidth().toFloat()
            val markHeight = bitmap.getHeight().toFloat()

            // Rotation angle
            val angle = Math.toDegrees(label.rotation().toDouble()).toFloat()

            // Translation corrections
            var tX = translation.x
            var tY = translation.y
            tX -= xMin
            tY -= yMin

            // Origin
            val origin = label.center
            // The pivot is the label center, not the image corner, so the mark turns together with
            // its label.
            val originX = origin.x - xMin
            val originY = origin.y - yMin

            // BMP data encoding
            var encodedBmpData: String? = null
            try {
                val stream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                encodedBmpData = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The image's top-left corner sits at the shifted translation point, and the whole
            // image is drawn at 0.78 opacity.
            marks += String.format(Locale.US, "<image x=\"%f\" y=\"%f\" width=\"%f\" height=\"%f\" opacity=\"0.78\" transform=\"rotate(%f,%f,%f)\" xlink:href=\"data:image/png;base64,%s\"/>\n",
                    tX,
                    tY,
                    markWidth,
                    markHeight,
                    angle,
                    originX,
                    originY,
                    encodedBmpData
            )
        }
        svg.append(marks)

        // Circle Marks
        var circles = "<desc>Circle</desc>\n"
        for (branch in map!!.root.getChildren(true).reversed().map { it as Branch }) {
            val branchStyle = branch.style
            val label = branch.label

            if (branchStyle == BranchStyle.NONE) {
                continue
            }

            // Only CIRCLE_RED, CIRCLE_YELLOW and CIRCLE_BLUE get an outlined ellipse. The integers are packed ARGB
            // colors.
            val strokeColor: String? = when (branchStyle) {
                BranchStyle.CIRCLE_RED -> ColorUtil.toHex(-43691)
                BranchStyle.CIRCLE_YELLOW -> ColorUtil.toHex(-13312)
                BranchStyle.CIRCLE_BLUE -> ColorUtil.toHex(-11167233)
                else -> null
            }

            if (strokeColor == null) {
                continue
            }

            // Circle marks sit at the position the label reports for this style, and are skipped
            // when it reports none.
            val translation: PointF = label.positionFor(branchStyle) ?: continue

            val tX = translation.x - xMin
            val tY = translation.y - yMin

            // Ellipse axis radius
            val gap = label.strokeWidth() * 3f / 2f
            // The horizontal radius is the larger of three quarters of the text length and twice
            // the gap, and the vertical radius is the gap. For a stroke width of 4, the gap is 6,
            // radiusY is 6 and radiusX is at least 12; a text length of 100 makes radiusX 75.
            val radiusX = Math.max(label.textLength(true) * 1.5f / 2, gap * 2)
            val radiusY = gap

            // Rotation angle
            val angle = Math.toDegrees(label.rotation().toDouble()).toFloat()
            val origin = label.center
            val originX = origin.x - xMin
            val originY = origin.y - yMin

            // Floats are joined with Kotlin's toString, which always writes a dot decimal.
            // fill-opacity 0 leaves only the 5-unit outline visible.
            circles += ("<ellipse cx=\"" + tX +
                    "\" cy=\"" + tY +
                    "\" rx=\"" + radiusX +
                    "\" ry=\"" + radiusY +
                    "\" stroke=\"" + strokeColor +
                    "\" stroke-opacity=\"0.75\" stroke-width=\"" + 5.toString() +
                    "\" fill-opacity=\"0\"" +
                    " transform=\"rotate(" + angle + ", " + originX + ", " + originY + ")\"/>\n")
        }
        svg.append(circles)

        // Branch label
        var labels = "" +
            "<desc>Text</desc>\n<g font-family=\"sans-serif\">\n"
        var labelIndex = 0
        for (branch in map!!.root.getChildren(true).reversed().map { it as Branch }) {
            // The ids follow the position in the reversed descendant list, so each label path gets
            // its own id.
            val pathId = String.format("BranchTextPathId%d", labelIndex)
            labels += "<defs>\n"
            val label = branch.label
            val branchLabelPathSvg = label.path
            labels += String.format("<path id=\"%s\" d=\"%s\"/>\n",
                    pathId,
                    SuggestHelper.samplePathToSvg(branchLabelPathSvg, xMin, yMin, 15)
            )
            labels += "</defs>\n"

            val labelText = label.labelText()

            // Branches with any link text get bold labels.
            val weight: String = if (branch.link.isEmpty()) "normal" else "bold"
            // Dimmed branches use one fixed grey instead of their own text color.
            val labelColor = if (branch.dimmed) ColorUtil.toHex(-5592406) else ColorUtil.toHex(branch.textColor)
            // fontSize is formatted with %d, so it must be an integer type.
            var labelSvg = String.format("<text font-size=\"%d\" fill=\"%s\" font-weight=\"%s\">\n",
                    branch.fontSize,
                    labelColor,
                    weight
            )
            if (label.hasTitle()) {
                // Double quotes are removed from the tooltip text before it is XML-escaped.
                labelSvg += String.format("<title>%s</title>\n", TextUtil.escapeXml(branch.text.replace("\"", "")))
            }

            // Text along path
            val pathMeasure = PathMeasure(branchLabelPathSvg, false)
            val textSize = label.textLength(true)
            // The text is centered on the path and then pushed on by 5% of the path length. For a
            // path length of 200 and a textSize of 120, the offset is 40 + 10 = 50.
            var textOffset = ((pathMeasure.length - textSize) / 2) + (pathMeasure.length * 0.05f) // +5% of the path length
            if (branch.isCrossing()) {
                // Crossing branches ignore centering. Left-facing ones start at 0, and the others
                // start at length minus textSize, so the text ends at the path's end: 80 in the
                // example above.
                textOffset = if (branch.isFacingLeft()) 0f else 2f * (pathMeasure.length - textSize) / 2
            }
            labelSvg += String.format(Locale.US, "<textPath xlink:href=\"#%s\" startOffset=\"%f\">\n", pathId, textOffset)
            labelSvg += String.format("%s\n", TextUtil.escapeXml(labelText))
            labelSvg += "</textPath>\n</text>\n"
            // The anchor is added only for http or https links.
            labels += wrapWithLink(branch, labelSvg)

            labelIndex++
        }
        labels += "</g>\n"
        svg.append(labels)

        // Images
        var images = "<desc>Image</desc>\n"
        for (leaf in map!!.getNodeImages(true)) {
            val bitmapHolder = leaf.bitmapHolder
            // bitmapHolder must not be null or the !! throws. A holder without a bitmap is
            // skipped.
            val bmp = bitmapHolder!!.bitmap ?: continue

            // BMP size
            val width: Float = bmp.width.toFloat() * leaf.scale
            val height: Float = bmp.height.toFloat() * leaf.scale

            // Rotation angle
            val angle = Math.toDegrees(leaf.angle.toDouble()).toFloat()

            // Translation corrections
            var tX = leaf.origin.x
            var tY = leaf.origin.y
            tX -= xMin
            tY -= yMin
            // The leaf origin is the image center, so half the scaled size is taken off. A 100x50
            // bitmap at scale 2 becomes 200x100, and with origin (500,300), xMin 100 and yMin 50,
            // it is drawn at x 300, y 200.
            tX -= width / 2
            tY -= height / 2

            // Rotation origin
            val scaleOriginX = leaf.origin.x - xMin
            // The rotation pivot is the unshifted center, so the image turns in place.
            val scaleOriginY = leaf.origin.y - yMin

            // BMP data encoding
            var encodedBmpData: String? = null
            try {
                val stream = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.PNG, 100, stream)
                encodedBmpData = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            images += wrapWithLink(leaf, String.format(Locale.US, "<image x=\"%f\" y=\"%f\" width=\"%f\" height=\"%f\" transform=\"rotate(%f,%f,%f)\" xlink:href=\"data:image/png;base64,%s\"/>\n",
                    tX,
                    tY,
                    width,
                    height,
                    angle,
                    scaleOriginX,
                    scaleOriginY,
                    encodedBmpData
            ))
        }
        svg.append(images).append("<desc>Root Shape</desc>\n")

        val rootFillColor = map!!.root.fillColor
        var root = ""
        // A root fill of 0 emits no root shape, only the root text.
        if (rootFillColor != 0) {
            var shapePathSvg = ""
            val pathPoints = 150
            val shapePath = map!!.root.curve.shapePath
            shapePathSvg = SuggestHelper.samplePathToSvg(shapePath, xMin, yMin, pathPoints)
            root = String.format("<path fill=\"%s\" fill-opacity=\"0.7\" d=\"%s\" />\n", ColorUtil.toHex(rootFillColor), shapePathSvg)
            root = wrapWithLink(map!!.root, root)
        }
        // The root text is appended right after the root shape so that it lies on top of it.
        svg.append(root).append(allLabels)

        // Arrow shapes and labels
        var arrows = "" +
                "<desc>Arrow</desc>\n<g font-family=\"sans-serif\">\n"
        // Arrows are filtered the same way as clouds.
        for (arrow in map!!.arrowList.filter { a -> map!!.isElementInBranch(a, map!!.root.getChildren(true)) }) {
            val fillColor = ColorUtil.toHex(arrow.fillColor)

            // Shape path
            var shapePathSvg = ""
            val shapePath = arrow.shape.path
            val pathPoints = 150
            shapePathSvg = SuggestHelper.samplePathToSvg(shapePath, xMin, yMin, pathPoints)

            shapePathSvg = String.format("<path fill=\"%s\" fill-opacity=\"0.66\" d=\"%s\" />\n", fillColor, shapePathSvg)
            arrows += wrapWithLink(arrow, shapePathSvg)

            // Arrow path label
            val textPath = arrow.labelPainter
            // The id uses the arrow's index in the full arrowList, not in the filtered list, so
            // the numbers can skip values but stay distinct for distinct arrows.
            val pathId = String.format("ArrowTextPathId%d", map!!.arrowList.indexOf(arrow))
            arrows += "<defs>\n"
            arrows += String.format("<path id=\"%s\" d=\"%s\"/>\n",
                    pathId,
                    SuggestHelper.samplePathToSvg(textPath.path, xMin, yMin, 15)
            )
            arrows += "</defs>\n"

            val weight: String = if (arrow.link.isEmpty()) "normal" else "bold"
            val labelColor = ColorUtil.toHex(arrow.textColor)
            arrows += String.format("<text font-size=\"%d\" fill=\"%s\" font-weight=\"%s\">\n",
                    arrow.fontSize,
                    labelColor,
                    weight
            )

            // Text along path
            val pathMeasure = PathMeasure(textPath.path, false)
            // The measured text width is padded by 10% before centering. With a path length of 300
            // and a measured width of 100, textSize is 110 and the offset is 95.
            val textSize = textPath.paint.measureText(textPath.arrow.text) * 1.1f
            // If the padded text is longer than the path, the offset becomes negative.
            val textOffset = ((pathMeasure.length - textSize) / 2)
            arrows += String.format(Locale.US, "<textPath xlink:href=\"#%s\" startOffset=\"%f\">\n", pathId, textOffset)
            arrows += String.format("%s\n", TextUtil.escapeXml(arrow.text))
            arrows += "</textPath>\n</text>\n"
        }
        arrows += "</g>\n"
        svg.append(arrows)

        // End
        svg.append("</svg>\n")
        return svg.toString()
    }

    /**
     * Same result as toSvg; each call rebuilds the whole document.
     */
    fun buildSvg(): String = toSvg()

    companion object {
        @JvmStatic
        fun wrapWithLink(branch: CursorElement, content: String): String {
            // The link must be non-empty and start with the lowercase http: or https: scheme.
            // Anything else is returned unwrapped, and the href is escaped with Html.escapeHtml.
            if (branch.link.length > 0) {
                val linkRegex = Pattern.compile("^(http:|https:).*")
                val matcher = linkRegex.matcher(branch.link)
                if (matcher.matches()) {
                    return String.format("<a xlink:href=\"%s\">\n", Html.escapeHtml(branch.link)) + content + "</a>\n"
                }
            }
            return content
        }

        @JvmStatic
        fun radialGradientDef(id: String, startColor: String, endColor: String, xOffset: Int, yOffset: Int): String {
            val defs = StringBuilder("<defs>\n")
            defs.append(String.format(Locale.US,
                "<radialGradient id=\"%s\" cx=\"%d\" cy=\"%d\" r=\"%f\" gradientUnits=\"userSpaceOnUse\" spreadMethod=\"reflect\">\n" +
                "<stop offset=\"0%%\" stop-color=\"%s\"/>\n",
                id,
                2000 - xOffset, 2000 - yOffset,
                150f,
                startColor
            ))
            defs.append(String.format("<stop offset=\"100%%\" stop-color=\"%s\"/>\n", endColor))
            defs.append("</radialGradient>\n")
            defs.append("</defs>\n")
            return defs.toString()
        }
    }
}
