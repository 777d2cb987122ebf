/*
 * A custom Android view that holds one mind map (a root branch with its descendants, clouds,
 * arrows, map-level images and tags) and hands layout, undo, drawing, adjusting and SVG work to
 * helper modules that are given this view. A touch goes through selectElementAt: getAllElements
 * gathers every element in a fixed order, the candidates are sorted around the point, and the
 * first hit becomes cursorElement, with showElementInfo showing its info. The clouds and arrows
 * are found by matching their branch or parent against the node tree, so changing branches should
 * be followed by updateArrowsOf, removeCloudsOf or layoutClouds. The companion object holds
 * clipboard lists that all instances share.
 */
package elrevo.gemmorg.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.preference.PreferenceManager
import android.util.AttributeSet
import android.view.View
import arrow.Arrow
import app.branch.Branch
import cloud.CloudElement
import app.mapedit.element.CursorElement
import elrevo.gemmorg.MapEditActivity
import image.ImageElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.branch.layout.BranchAdjuster
import app.branch.layout.MapRenderer
import app.branch.layout.SvgRenderer
import app.branch.layout.TreeLayout
import app.branch.layout.UndoModule
import modules.NearestElementComparator
import app.element.Element
import image.ImageListener
import app.map.root.RootBranch
import app.html.ConnectionUtil
import app.html.TextUtil
import java.util.ArrayList
import java.util.UUID

class Map(context: Context, attrs: AttributeSet?)
    : View(context, attrs, 0), ImageListener {
    /*** basics */
    lateinit var mapId: String
    var filePath: String? = null
    var rating = 0

    /**
     * The view must be created with a MapEditActivity as its context; any other context makes this
     * getter throw ClassCastException.
     */
    val mapEditActivity: MapEditActivity
        get() = context as MapEditActivity

    /*** graphic */
    val imageList: MutableList<ImageElement> =
        ArrayList()

    /*** selection */
    var cursorElement: CursorElement
    @kotlin.jvm.JvmField
    var pressedElement: CursorElement? = null
    /**
     * Nodes are checked root first, each node before its own images, then clouds, then arrows; the
     * first id match wins and null means no match.
     */
    fun findElementById(id: String): CursorElement? {
        for (node in getNodesWithRoot(this)) {
            if (node.id == id) return node
            node.images.filter { it.id == id }.firstOrNull()?.let { return it }
        }
        cloudList.find { it.id == id }?.let { return it }
        return arrowList.find { it.id == id }
    }
    fun findArrowByParent(parentElement: Element): Arrow? {
        return arrowList.find {
            // Matching is by identity, and only the first arrow with this parent is returned.
            it.parent === parentElement
        }
    }

    fun findCloudByBranch(branch: Branch): CloudElement? {
        return cloudList.find {
            it.branch === branch
        }
    }

    /* Returns the innermost cloud containing the point, searching the clouds of the descendant branches first */
    fun findCloudAt(cloud: CloudElement, x: Int, y: Int): CloudElement? {
        if (cloud.bounds().contains(x, y)) {
            // Each descendant's cloud is searched recursively, so a nested cloud containing the
            // point wins over the enclosing one; when none does, the outer cloud itself is
            // returned.
            for (node in cloud.branch.getDescendants(false)) {
                val childCloud = findCloudByBranch(node as Branch)
                if (childCloud != null) {
                    val found = findCloudAt(childCloud, x, y)
                    if (found != null) return found
                }
            }
            return cloud
        }
        return null
    }
    fun getAllElements(): List<CursorElement> {
        val r = root
        // This list serves only as the membership test for arrows and clouds below.
        val branchList = r.getDescendants(true)
        val allList: ArrayList<CursorElement> = arrayListOf()
        //arrows
        arrowList.filter { isElementInBranch(it, branchList) }.also { allList.addAll(it) }
        //branch & images
        allList.add(r)
        // A fresh mutable copy is made so that inserting the root does not change branchList. For
        // root R with descendants [A, B], where A has images a1 and a2, the result is: arrows, R,
        // B's images, a2, a1, R's images, A, B, then clouds. This order decides ties in the stable
        // sort used for selection.
        r.getDescendants(true).toMutableList().also {
            it.add(0, r)
            for (branch in it.reversed()) {
                branch.images.reversed().also { it1 -> allList.addAll(it1) }
            }
            branchList.also { it1 -> allList.addAll(it1) }
        }
        //clouds
        cloudList.filter { isElementInBranch(it, branchList) }.also { allList.addAll(it) }
        return allList.toList()
    }

    /* Selects the element under the given point and shows its info */
    fun selectElementAt(x: Float, y: Float) {
        try {
            // The previous cursor is kept so that showElementInfo can tell a second tap on the
            // same element and hide the info window instead.
            pressedElement = cursorElement
            // Candidates are tried in the order given by NearestElementComparator around the touch point.
            // The first one whose bounds contain the point and is of a handled type wins.
            for (it in getAllElements().sortedWith(NearestElementComparator(0, PointF(x, y)))) {
                // Elements whose bounds miss the point are skipped even if they sort first.
                if (!it.bounds().contains(x.toInt(), y.toInt())) continue
                showElementInfo(it, false)
                if (it is RootBranch || it is Arrow){
                    cursorElement = it
                } else if (it is ImageElement) {
                    cursorElement = it
                    val f = it.position()
                    // The offset is the finger's distance from the image position: a touch at
                    // (150, 80) on an image at (100, 50) stores (50, 30).
                    it.touchOffset = PointF(x - f.x, y - f.y)
                } else if (it is Branch) {
                    cursorElement = it
                } else if (it is CloudElement) {
                    // If no cloud contains the point, the cursor stays as it was, yet the loop
                    // still stops here.
                    findCloudAt(it, x.toInt(), y.toInt())?.let { found -> cursorElement = found }
                } else continue
                break
            }
            // In cache mode no redraw is requested here.
            if (!graphicModule.cacheMode) {
                invalidate()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    var tagList: MutableList<String> = ArrayList()
    var modified = false
    var rapidTextDraw = false
    val cloudList: MutableList<CloudElement> = ArrayList()
    val arrowList: MutableList<Arrow> = ArrayList()
    /**
     * Initializers and init blocks run in declaration order: mapId, these modules, then root, then
     * cursorElement. The module constructors therefore run before root is assigned and must not
     * read it.
     */
    val sortModule = TreeLayout(this)
    val undoModule = UndoModule(this)
    val graphicModule = MapRenderer(this)
    val alignModule = BranchAdjuster(this)
    val svgModule = SvgRenderer(this)

    init {
        // clearMap replaces this id with a new random one.
        mapId = UUID.randomUUID().toString()
    }

    val root = RootBranch(this)

    init {
        cursorElement = root
    }

    override fun onDraw(canvas: Canvas) {
        // In the layout editor the view returns at once and draws nothing of the map.
        if (isInEditMode) {
            return
        }
        super.onDraw(canvas)
        graphicModule.draw(canvas)
    }
    // The same members under the names other callers use.
    val rootElement: RootBranch
        get() = root

    /**
     * Java callers set this through setIsModified.
     */
    @set:JvmName("setIsModified")
    var isModified: Boolean
        get() = modified
        set(value) {
            modified = value
        }

    fun reset() = clearMap()

    fun showSuggestion(element: CursorElement, openDialog: Boolean) = showElementInfo(element, openDialog)

    fun removeClouds(node: Element) = removeCloudsOf(node)

    fun updateArrows(node: Element) = updateArrowsOf(node)

    fun updateElements() {
        // Arrows are refreshed before the clouds are laid out.
        refreshAllArrows()
        layoutClouds()
    }

    fun notifyModified() {
        modified = true
    }

    fun showElementInfo(element: CursorElement, openDialog: Boolean) {
        val context = mapEditActivity
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Passing openDialog as true forces the suggestion path, whatever the preference says.
        val isSuggestionEnabled = openDialog || prefs.getBoolean("pref_enable_suggestion", false)
        // Elements without an order get an empty order text.
        val order = if (element.hasOrder()) TextUtil.formatOrder(element.order()) else ""
        // Tapping the already pressed element while the window is visible acts as a toggle and
        // hides it. While the activity is editing, nothing is shown.
        if (element === pressedElement && context.suggestInfoWindow().visibility == View.VISIBLE) {
            context.hideSuggestInfoWindow()
        } else if (!context.isEditing) {
            if (isSuggestionEnabled && ConnectionUtil.isConnected(context)) {
                // The window and updateOrderInfo are read on the calling thread before the
                // coroutine starts.
                val window = context.suggestInfoWindow()
                val updateOrderInfo = context.updateOrderInfo
                CoroutineScope(Dispatchers.IO).launch {
                    window.showRelatedEntity(element, updateOrderInfo, this@Map)
                }
            } else {
                val window = context.suggestInfoWindow()
                val updateOrderInfo = context.updateOrderInfo
                CoroutineScope(Dispatchers.Main).launch {
                    window.showElement(element, order, updateOrderInfo)
                }
            }
        }
    }

    override fun onImageRemoved(image: ImageElement) {
        // Only map-level images are tracked here; node images belong to their nodes.
        imageList.remove(image)
    }

    override fun addImage(image: ImageElement) {
        // Images placed on the map itself, outside any node, are kept in imageList.
        imageList.add(image)
    }

    /* Attaches the bitmap as an image of the node; src, the address it came from, becomes its link */
    fun addImage(node: Element, bitmap: Bitmap, src: String?) {
        // When insertImage returns null no link is set, and a null src becomes an empty link.
        mapEditActivity.insertImage(bitmap, node)?.let { it.link = src ?: "" }
    }

    fun getImageBaseAngle(): Float {
        return 0f
    }
    override fun getImageBasePosition(): PointF {
        return PointF(2000.0f, 2000.0f)
    }
    companion object {
        /**
         * These lists live in the companion, so every Map instance shares them, and the clipboard
         * accessors below return the same list objects.
         */
        @kotlin.jvm.JvmField
        val recycledClouds = ArrayList<CloudElement>()
        @kotlin.jvm.JvmField
        val recycledArrows = ArrayList<Arrow>()
        @kotlin.jvm.JvmField
        var sharedBranch: Branch? = null
        var clipboardBranch: Branch?
            get() = sharedBranch
            set(value) {
                sharedBranch = value
            }
        val clipboardClouds: ArrayList<CloudElement>
            get() = recycledClouds
        val clipboardArrows: ArrayList<Arrow>
            get() = recycledArrows

        /**
         * Adds the first word of [text] as a child of [textElement] and the remaining words recursively below it.
         */
        @kotlin.jvm.JvmStatic
        fun splitTextInto(textElement: Element, text: String) {
            // An empty text ends the recursion; an all-blank rest trims to empty and lands here on
            // the next call.
            if (text == "") return
            val textParts = TextUtil.splitQuotedText(text)
            try {
                // An empty first part ends the recursion, and an index error on an empty result is
                // caught and ends it too.
                if (textParts[0] == "") return
            } catch (e: ArrayIndexOutOfBoundsException) {
                return
            }
            val strings = StringBuilder()
            // The remaining parts are joined with a trailing space each, for example [x, y, z]
            // gives "y z " to be trimmed below.
            for (i in 1..textParts.lastIndex) {
                strings.append(textParts[i]).append(" ")
            }
            val text1: CharSequence = strings.toString()
            var st = 0
            var en = text1.length - 1                      /* 去除头尾空白*/
            var startFound = false
            // First st moves past leading characters at or below the space code, then en moves
            // back past trailing ones. For "y z " this yields st 0 and en 2, so "y z".
            while (st <= en) {
                val ch = if (startFound == false) text1[st] else text1[en]
                val b = ch.code <= ' '.code
                if (startFound == false) {
                    if (b == false) startFound = true   /* 用flag确认通过 */ else st++
                } else {
                    if (b == true) en-- else break
                }
            }
            val toString = text1.subSequence(st, en + 1).toString()
            val text2 = StringBuilder(toString).toString()
            // If addBranch gives null, the remaining words are dropped.
            val nodeElement = textElement.addBranch(textParts[0], null) ?: return
            splitTextInto(nodeElement, text2)
        }

        @kotlin.jvm.JvmStatic
        fun getNodesWithRoot(map: Map): ArrayList<Element> {
            // The list holds the root first, then its descendants as getDescendants(false) returns
            // them.
            val nodeListWithoutRoot = ArrayList<Element>(map.root.getDescendants(false))
            nodeListWithoutRoot.add(0, map.root)
            return nodeListWithoutRoot
        }

        @kotlin.jvm.JvmStatic
        fun getCloudsInList(map: Map, elementList: List<Any>): ArrayList<CloudElement> {
            val list = map.cloudList
            val cloudList = ArrayList<CloudElement>()
            for (cloud in list) {
                val rootElement = cloud.branch
                // A cloud is kept only when its branch is in the list and that branch is not
                // hidden.
                if (elementList.contains(rootElement) && !rootElement.hidden) {
                    cloudList.add(cloud)
                }
            }
            return cloudList
        }
    }

    fun getNodeImages(visibleOnly: Boolean): List<ImageElement> {
        val allList = ArrayList<ImageElement>()
        val root = root
        // Only branch images are collected, root first, so map-level images in imageList are left
        // out.
        val branchList = root.getDescendants(visibleOnly).toMutableList()
        branchList.add(0, root)
        branchList.filter { element: Element -> element.images.size > 0 }
            .forEach {
                allList.addAll(it.images)
            }
        return allList.toList()
    }

    /* Starts a new empty map */
    fun clearMap() {
        mapId = UUID.randomUUID().toString()
        val r = root
        r.reset()
        cursorElement = r
        cloudList.clear()
        arrowList.clear()
        tagList.clear()
        // The scale is reset to the screen density, so a cleared map starts at one
        // density-independent unit per map unit.
        graphicModule.scale = graphicModule.view.mapEditActivity.resources.displayMetrics.density
        filePath = null
        modified = false
        rating = 0
    }

    fun isElementInBranch(element: CursorElement, existingBranchList: List<Any>): Boolean {
        if (element is Branch) {
            return existingBranchList.contains(element)
        }
        if (element is CloudElement) {
            // Clouds count only when their branch is in the list and visible.
            return getCloudsInList(this, existingBranchList).contains(element)
        }
        if (element is ImageElement) {
            return getNodeImages(true).contains(element)
        }
        if (element is Arrow) {
            // An arrow counts when its source node is one of the given branches, one of their
            // visible clouds, a visible node image, or the root.
            val clouds = getCloudsInList(this, existingBranchList)
            val images = getNodeImages(true)
            return arrowList.filter {
                (existingBranchList + clouds + images + root).contains(it.sourceNode())
            }.contains(element)
        }
        return false
    }

    fun updateArrowsOf(node: Element) {
        // The node and each descendant has at most its first arrow updated; map is used only for
        // its side effects.
        node.getDescendants(false).toMutableList().apply { add(0, node) }
            .map { findArrowByParent(it) }
            .map { it?.updatePosition() }
    }
    fun removeCloudsOf(nodeWithDesc: Element) {
        // Every node must be a Branch, because the cast fails otherwise.
        nodeWithDesc.getDescendants(false).toMutableList().apply { add(0, nodeWithDesc) }
            .map { findCloudByBranch(it as Branch) }
            .map {
                it?.let {
                    // The cloud is removed from its owner map's list and that map's clouds are
                    // laid out again after each removal.
                    it.ownerMap.apply { cloudList.remove(it) }.apply { layoutClouds() }
                }
            }
    }

    /* Removes the arrows that start at the node or at one of its descendants */
    fun removeArrowsOf(nodeWithDesc: Element) {
        nodeWithDesc.descendants(false).toMutableList().apply { add(0, nodeWithDesc) }
            .forEach { node -> arrowList.filter { it.parent === node }.forEach { it.removeRecursively() } }
    }

    fun refreshAllArrows() {
        arrowList.forEach { it.refresh() }
    }

    /* Lays out the clouds from the deepest branches up to the root */
    fun layoutClouds() {
        // A cloud's level is its branch's ancestor count, and an empty cloud list gives level 0.
        val maxLevel = cloudList.map { it.branch.ancestors().size }.maxOfOrNull { it } ?: 0
        // Deeper clouds are laid out first so that enclosing clouds can use their final sizes.
        // With clouds at levels 2 and 0, level 2 runs, then level 1 finds none, then level 0.
        for (level in maxLevel downTo 0) {
            cloudList.filter { it.branch.ancestors().size == level }.forEach { it.layout() }
        }
    }

}
