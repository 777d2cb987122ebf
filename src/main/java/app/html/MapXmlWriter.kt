/*
 * Builds an in-memory XML Document for a Map without writing it anywhere. buildDocument resets the
 * shared nodeCount, then nodeElement walks the tree depth-first from the root. Each call counts
 * its node, writes geometry for its kind, then the common attributes, then its images and finally
 * its child nodes. After the root subtree come the map-level images, then the clouds, then the
 * arrows. writeArrow puts an arrow's parent arrow before the arrow itself and writes each arrow
 * only once.
 */
package app.html

import app.branch.Branch
import app.element.BranchStyle
import app.element.Element
import app.map.root.RootBranch
import arrow.Arrow
import cloud.CloudElement
import elrevo.gemmorg.map.Map
import image.ImageElement
import org.w3c.dom.Document
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.roundToInt

/**
 * Builds the DOM of a map's "map.gem" file, the counterpart of [MapXmlHandler]: the same element and
 * attribute names, whole numbers where the reader parses ints, branches nested in their parent
 * node, images inside the node they belong to, and clouds and arrows after the root has closed so
 * the elements they name are known when they are read.
 */
class MapXmlWriter(val map: Map) {

    /**
     * Node tags written in the current build. It is reset by buildDocument and raised once per
     * nodeElement call, so it ends as the root plus all its descendants.
     */
    private var nodeCount = 0

    /**
     * Each call returns a fresh Document, which the caller serialises.
     */
    fun buildDocument(): Document {
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
        val mapTag = document.createElement("map")
        document.appendChild(mapTag)
        // Resetting the count means a second call on the same writer starts again from zero
        // instead of adding to the last total.
        nodeCount = 0
        mapTag.appendChild(nodeElement(document, map.root))
        // This is set only after the recursive call, when the count is complete. For example, a
        // root with two branches, one of which has a child, gives 4.
        mapTag.setAttribute("nodeCount", nodeCount.toString())
        // Images outside any node come after the root has closed, so they attach to the map.
        for (image in map.imageList) {
            mapTag.appendChild(imageElement(document, image))
        }

        for (cloud in map.cloudList) {
            mapTag.appendChild(cloudElement(document, cloud))
        }
        // An arrow may hang on another arrow, which must then come first in the file.
        val written = HashSet<Arrow>()
        // Writes the parents first, so an arrow never appears before the arrow it hangs on.
        fun writeArrow(arrow: Arrow) {
            // add returns false for an arrow already written. That stops duplicates and ends the
            // recursion: if A's parent is B and B's parent is A, writing A writes B and then A.
            if (!written.add(arrow)) return
            val parent = arrow.parent
            // Only a parent that is itself in arrowList is pulled forward.
            if (parent is Arrow && map.arrowList.contains(parent)) {
                writeArrow(parent)
            }
            mapTag.appendChild(arrowElement(document, arrow))
        }
        // Arrows otherwise keep list order. With the list [A, B] and B as A's parent, the output
        // is B then A.
        map.arrowList.toList().forEach { writeArrow(it) }
        return document
    }

    /**
     * An element that is neither a RootBranch nor a Branch gets no type or geometry attributes,
     * only the common ones.
     */
    private fun nodeElement(document: Document, node: Element): org.w3c.dom.Element {
        val tag = document.createElement("node")
        nodeCount++
        if (node is RootBranch) {
            tag.setAttribute("type", "root")
            tag.setAttribute("positionX", node.position.x.toString())
            tag.setAttribute("positionY", node.position.y.toString())
            tag.setAttribute("angle", node.rotation.toString())
            tag.setAttribute("scale", node.scale.toString())
        } else if (node is Branch) {
            tag.setAttribute("type", "branch")
            tag.setAttribute("angle", node.angle.toString())
            tag.setAttribute("length", node.length.toString())
            // Points and widths are written rounded to whole numbers (12.6 becomes 13). Angle,
            // length and the handle values keep their float text.
            tag.setAttribute("startPointX", node.startPoint.x.roundToInt().toString())
            tag.setAttribute("startPointY", node.startPoint.y.roundToInt().toString())
            tag.setAttribute("endPointX", node.endPoint.x.roundToInt().toString())
            tag.setAttribute("endPointY", node.endPoint.y.roundToInt().toString())
            // startWidth comes from thickness and endWidth from subtreeWidth.
            tag.setAttribute("startWidth", node.thickness.roundToInt().toString())
            tag.setAttribute("endWidth", node.subtreeWidth.roundToInt().toString())
            tag.setAttribute("ctrl1Ratio", node.startHandle.ratio.toString())
            tag.setAttribute("ctrl2Ratio", node.endHandle.ratio.toString())
            tag.setAttribute("ctrl1AngleLength", node.startHandle.angleLength.toString())
            tag.setAttribute("ctrl2AngleLength", node.endHandle.angleLength.toString())
        }
        tag.setAttribute("id", node.id)
        tag.setAttribute("text", encodeText(node.text))
        tag.setAttribute("fontSize", node.fontSize.toString())
        tag.setAttribute("textColor", node.textColor.toString())
        tag.setAttribute("shapeColor", node.color.toString())
        val style = node.style
        // The single style value is spread over six booleans, with at most one of them true. Any
        // other style writes all six as false.
        tag.setAttribute("check", (style == BranchStyle.CHECK).toString())
        tag.setAttribute("denial", (style == BranchStyle.DENIAL).toString())
        tag.setAttribute("attention", (style == BranchStyle.ATTENTION).toString())
        tag.setAttribute("circleRed", (style == BranchStyle.CIRCLE_RED).toString())
        tag.setAttribute("circleYellow", (style == BranchStyle.CIRCLE_YELLOW).toString())
        tag.setAttribute("circleBlue", (style == BranchStyle.CIRCLE_BLUE).toString())
        tag.setAttribute("isCollapsed", node.collapsed.toString())
        // A null link or theme is written as an empty attribute.
        tag.setAttribute("link", node.link ?: "")
        tag.setAttribute("theme", node.styleName ?: "")
        tag.setAttribute("gradient", node.gradient.toString())

        // Images come before the child nodes inside each node tag.
        for (image in node.images) {
            tag.appendChild(imageElement(document, image))
        }
        for (child in node.children) {
            tag.appendChild(nodeElement(document, child))
        }
        return tag
    }

    private fun imageElement(document: Document, image: ImageElement): org.w3c.dom.Element {
        val tag = document.createElement("image")
        tag.setAttribute("id", image.id)
        // A null file name is written as an empty path.
        tag.setAttribute("imageFilePath", image.fileName ?: "")
        tag.setAttribute("imageRelativeAngle", image.relativeAngle.toString())
        tag.setAttribute("imageRelativeLength", image.relativeLength.toString())
        tag.setAttribute("imageBaseAngle", image.baseAngle.toString())
        tag.setAttribute("imageScale", image.scale.toString())
        tag.setAttribute("imageAngle", image.angle.toString())
        tag.setAttribute("link", image.link ?: "")
        return tag
    }

    private fun cloudElement(document: Document, cloud: CloudElement): org.w3c.dom.Element {
        val tag = document.createElement("cloud")
        tag.setAttribute("id", cloud.id)
        tag.setAttribute("parentBranchId", cloud.parent.id)
        tag.setAttribute("backgroundColor", cloud.color.toString())
        tag.setAttribute("link", cloud.link ?: "")
        tag.setAttribute("theme", cloud.styleName ?: "")
        tag.setAttribute("gradient", cloud.gradient.toString())
        return tag
    }

    private fun arrowElement(document: Document, arrow: Arrow): org.w3c.dom.Element {
        val tag = document.createElement("arrow")
        tag.setAttribute("id", arrow.id)
        tag.setAttribute("parentElementId", arrow.parent.id)
        tag.setAttribute("foregroundColor", arrow.textColor.toString())
        tag.setAttribute("backgroundColor", arrow.color.toString())
        tag.setAttribute("controlDistance", arrow.curvature.toString())
        // Arrow labels are read back with the character references decoded but no &quot; step.
        tag.setAttribute("text", TextUtil.encodeNonAscii(arrow.text ?: ""))
        tag.setAttribute("link", arrow.link ?: "")
        // Unlike branch points, the arrow end point is not rounded.
        tag.setAttribute("endPointX", arrow.position.x.toString())
        tag.setAttribute("endPointY", arrow.position.y.toString())
        return tag
    }

    /**
     * The reader turns "&quot;" back into a double quote and decodes the CDATA character
     * references that encodeNonAscii writes for characters beyond U+FFEF.
     */
    private fun encodeText(text: String?): String =
        TextUtil.encodeNonAscii((text ?: "").replace("\"", "&quot;"))
}
