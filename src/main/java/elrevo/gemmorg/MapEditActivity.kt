/*
 * Runs the mind-map editing screen: onCreate wires the toolbar buttons, drawer, gesture detectors
 * and zoom animator to the Map view, then handleIncomingIntent opens, creates or forwards the map
 * named by the launching intent. Most structural actions save an undo state, lock the graphic
 * module, change the branch tree around map.cursorElement and then call sortBranchInBackground,
 * which re-lays out the changed branch on one background thread and drops requests made while a
 * sort is still running. Clipboard content, send intents and camera or gallery results reach the
 * same tree through pasteUri, pasteText and insertImage. The companion holds static helpers that
 * swap, reorder and balance branches and zoom about a point.
 */
package elrevo.gemmorg

import android.animation.ValueAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.text.SpannableString
import android.util.Base64
import android.util.DisplayMetrics
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Scroller
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.SwitchCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.drawerlayout.widget.DrawerLayout
import app.mapedit.MapEditAnimatorListener
import app.mapedit.ActivityCallback
import app.background.HourglassNotifier
import app.mapedit.SortProgress
import app.background.StatsExportJob
import com.google.android.gms.internal.measurement.g3
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.ui.BitmapCache
import app.ui.ColorDialogFragment
import app.ui.ColorPickerDialogFragment
import app.ui.MapEditAction
import app.ui.GradientDialogFragment
import app.ui.MapListFragment
import app.mapedit.PasteJob
import app.ui.SearchDialogFragment
import app.ui.TagSelectDialog
import app.ui.ThemeDialogFragment
import app.ui.TouchListener
import app.element.Element as AbstractNode
import app.branch.Branch
import app.branch.ControlHandle
import cloud.CloudElement as Cloud
import elrevo.gemmorg.lite.R
import elrevo.gemmorg.map.Map
import elrevo.gemmorg.ui.ProgressBar
import elrevo.gemmorg.ui.SuggestInfoWindow
import image.ImageElement
import imaging.ImageSource
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.LinkedList
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.locks.ReentrantLock
import app.html.KeywordHelper
import kotlin.math.PI
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.future
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import app.menu.MenuDrawerListener
import app.animation.ZoomUpdateListener
import app.mapedit.ButtonMenuClickListener
import app.mapedit.SuggestionSwitchListener
import app.mapedit.EditMode
import app.mapedit.MapEditButtonClickListener
import app.mapedit.MapEditCallback
import app.mapedit.MapEditDelayedTask
import app.mapedit.MapEditTask
import app.mapedit.MapEditGestureListener
import app.mapedit.MapScaleListener
import app.mapedit.MenuItemSelectListener
import app.mapedit.ScrollToCenterCoroutine
import app.mapedit.SortAndRefreshTask
import app.mapedit.TooltipLongClickListener
import app.mapedit.arrangeElements
import app.map.root.RootBranch
import utils.AppUtils
import utils.Colors
import app.html.HtmlUtil
import app.html.MapFiles
import app.html.loadMap
import utils.PasteDialogCallback
import app.html.SuggestHelper
import app.html.Vector
import workers.WorkerThread

/**
 * Every lateinit view below is assigned in onCreate, so menu actions, lifecycle callbacks and
 * companion helpers may only run after onCreate; an earlier access throws
 * UninitializedPropertyAccessException.
 */
class MapEditActivity : AppCompatActivity(), BitmapCache {

    /**
     * The activity itself, passed where a Context is needed, as in openMap's Intent,
     * AppUtils.addToHistory and the drawable lookup in resetToMapMode.
     */
    val self = this
    /**
     * Built with the activity during construction; onCreate sets one of its properties and
     * handleIncomingIntent and logMapStats hand it on.
     */
    val firebaseModule = g3(this, 12)
    val keywordHelper = KeywordHelper(this)
    val mapHelper = HourglassNotifier(this)
    /**
     * Holds the automatic-mapping progress, which handleIncomingIntent fills with totalSteps and
     * the worker thread. Kotlin runs property initializers in declaration order, so this must stay
     * above isSorting, which reads sortState.worker.
     */
    val sortState = SortProgress(this)

    // The current edit mode
    @JvmField
    var editMode = EditMode.MAP
    /**
     * Ids of maps changed in child editors; onActivityResult adds the list returned for
     * REQUEST_OPEN_MAP and the back handler empties it before finishing.
     */
    val mapModifiedList = ArrayList<String>()

    // True if the auto mapping worker was running when the activity was created.
    @JvmField
    val isSorting: Boolean = sortState.worker?.isAlive ?: false

    // Keeps track of the screen size.
    @JvmField
    val displayMetrics = DisplayMetrics()

    // The list of refinement search terms
    var searchTextList: ArrayList<String>? = ArrayList()

    // The previous map.
    var previousMapId = ""

    // The reentrant locks.
    @JvmField
    val sortLock = ReentrantLock()
    val mapLock = ReentrantLock()

    // The layouts
    lateinit var mDrawerLayout: DrawerLayout
    lateinit var mNavigationView: NavigationView

    @JvmField
    var pivotScale: Float = 0F
    @JvmField
    var isDragging = false
    /**
     * When true, onPause does not save the map even if it is modified.
     */
    var isSuspended = false

    /**
     * Holds the bundle given to onCreate; handleIncomingIntent takes the map id from it on a
     * recreation and sets it to null for a fresh intent.
     */
    @JvmField
    var savedState: Bundle? = null

    // Gesture Detectors
    lateinit var mScaleDetector: ScaleGestureDetector
    lateinit var gestureDetector: GestureDetector

    // The Scroller
    lateinit var mScroller: Scroller

    /**
     * Set in onCreate; the mScrollAnimator getter below unwraps it with !!, so reading that getter
     * before onCreate throws a NullPointerException.
     */
    var zoomAnimator: ValueAnimator? = null

    // The gesture listener's name for the zoom animator.
    val mScrollAnimator: ValueAnimator
        get() = zoomAnimator!!

    // The sorting task.
    var sortTask: Future<*>? = null

    // The one worker thread the branch sorts run on, one after another.
    private val sortExecutor = Executors.newSingleThreadExecutor()

    // The layout widgets
    lateinit var suggestInfoWindow: SuggestInfoWindow
    /**
     * Assigned in onCreate before handleIncomingIntent runs, because loading reads map and
     * progressBar.
     */
    lateinit var map: Map
    lateinit var progressBar: ProgressBar
    lateinit var coordinatorLayout: CoordinatorLayout


    /***************************************************************************
     *
     * MENU ACTIONS
     *
     **************************************************************************/

    fun onActionCamera() {
        // Request code 2; since no output URI is given, the camera app returns a small bitmap in
        // the "data" extra, which onActivityResult passes to insertImage.
        FirebaseCrashlytics.getInstance().log("MapEditActivity: onActionCamera")
        val captureImageIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(captureImageIntent, 2)
    }

    /**
     * Only a Branch is toggled; for the root or a cloud nothing changes except the undo state
     * saved above. The top-level branch is marked changed before the sort request so the change
     * reaches the whole top branch.
     */
    fun onActionCollapseExpand() {
        FirebaseCrashlytics.getInstance().log("MapEditActivity: onActionCollapseExpand")
        map.undoModule.saveState()
        val cursorElement = map.cursorElement
        if (cursorElement is Branch) {
            cursorElement.collapsed = !cursorElement.collapsed
            cursorElement.topBranch().markChanged(true)
            sortBranchInBackground(cursorElement, false, true)
            map.modified = true
        }
    }

    fun onActionColor() {
        FirebaseCrashlytics.getInstance().log("MapEditActivity: onActionColor")
        val colorDialog = (ColorDialogFragment())
        colorDialog.show(supportFragmentManager, "colorDialog")
    }

    /**
     * The undo state is taken inside the callback, not when the dialog opens, so it is saved only
     * when the callback runs; the colour is read from colorList at colorIndex and cast to Int.
     */
    fun onActionColorText() {
        FirebaseCrashlytics.getInstance().log("MapEditActivity: onActionColorText")
        val colorTextDialog = (ColorPickerDialogFragment())
        colorTextDialog.loadColors = MapEditAction(colorTextDialog, 3)
        // The chosen colour becomes the text colour of the selected element.
        colorTextDialog.colorsSupplier = {
            map.undoModule.saveState()
            map.cursorElement.textColor = colorTextDialog.colorList[colorTextDialog.colorIndex] as Int
            map.modified = true
            map.invalidate()
        }
        colorTextDialog.show(supportFragmentManager, "colorDialog")
    }

    /**
     * Stores a copy of the cursor branch in the static Map.clipboardBranch and empties the copied
     * cloud and arrow lists; the root cannot be copied. The system clipboard is set to empty plain
     * text, so the next onActionPaste finds no non-empty text there and falls through to pasting
     * clipboardBranch instead of an older external clip.
     */
    fun onActionCopy() {
        FirebaseCrashlytics.getInstance().log("MapEditActivity: onActionCopy")
        val branch = map.cursorElement as? AbstractNode
        if (branch == null || branch is RootBranch) return
        Map.clipboardClouds.clear()
        Map.clipboardArrows.clear()
        Map.clipboardBranch = (branch as Branch).copy(null)
        val clipboard = (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
    }

    /**
     * Copies the element first, then moves the cursor to the parent and detaches the element
     * together with its clouds and arrows. An element without a parent is copied but stays in the
     * tree, while the undo state has already been saved.
     */
    fun onActionCut() {
        FirebaseCrashlytics.getInstance().log("MapEditActivity: onActionCut")
        val element = map.cursorElement as? AbstractNode
        if (element != null && element !is RootBranch) {
            map.undoModule.saveState()
            onActionCopy()
            val parent = element.parent
            if (parent != null) {
                map.cursorElement = parent
                map.graphicModule.setLocked(true)
                element.detach()
                map.removeCloudsOf(element)
                map.removeArrowsOf(element)
                sortBranchInBackground(element as Branch, false, true)
                map.modified = true
            }
        }
    }

    /**
     * Deletes only the cursor branch and keeps its sub-branches, which move up into the parent;
     * the parent must be a Branch, so a top branch whose parent is the root is left alone.
     */
    fun onActionDeleteBranch() {
        FirebaseCrashlytics.getInstance().log("MapEditActivity: onActionDeleteBranch")
        val cursorElement = map.cursorElement
        if (cursorElement is Branch) {
            val parent = cursorElement.parent as? Branch ?: return
            val parentList = parent.children
            map.undoModule.saveState()
            map.graphicModule.setLocked(true)

            // Move the sub-branches to the parent branch
            val childList = LinkedList(cursorElement.children)
            // A copy of the list is used so that the iteration does not depend on the original
            // children list.
            // The children take the deleted branch's place in the parent's list, in their order.
            val position = parentList.indexOf(cursorElement)
            // Example: the parent's children are [A, X, B], X is at position 1 and X has children
            // [c1, c2]; c1 is inserted at index 2 and c2 at index 3, giving [A, X, c1, c2, B], and
            // removing X leaves [A, c1, c2, B].
            for ((offset, child) in childList.withIndex()) {
                child.parent = parent
                parentList.add(position + 1 + offset, child)
            }
            parentList.remove(cursorElement)
            // Recalculated on the parent only after its list is final, so every moved child is
            // included.
            Branch.recalculate(parent)
            map.cursorElement = parent

            // Sort the map
            sortBranchInBackground(cursorElement, false, true)
            map.modified = true
        }
    }

    fun onActionGradient() {
        FirebaseCrashlytics.getInstance().log("MapEditActivity: onActionGradient")
        val gradientDialog = GradientDialogFragment()
        gradientDialog.show(supportFragmentManager, "gradientDialog")
    }

    fun onActionImage() {
        FirebaseCrashlytics.getInstance().log("MapEditActivity: onActionImage")
        // Request code 1; onActivityResult opens the picked URI, decodes it and passes the bitmap
        // to insertImage for the cursor node.
        if (map.cursorElement is AbstractNode) {
            val pickImageIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(pickImageIntent, 1)
        }
    }

    /**
     * Inserts an empty branch between the cursor branch and its content: a new child takes over
     * all other children and images, then the swap moves the text, link, colour and style down
     * into that child.
     */
    fun onActionBranch() {
        FirebaseCrashlytics.getInstance().log("MapEditActivity: onActionBranch")
        val cursorElement = map.cursorElement as? Branch ?: return
        map.undoModule.saveState()
        map.graphicModule.setLocked(true)

        // Creates a new child branch.
        val parent = cursorElement.addBranch("", null) ?: return
        map.cursorElement = parent

        // Move the other children to the new branch.
        val childList = cursorElement.children
        val newChildList = LinkedList(childList)
        // The loop runs over a copy because childList is changed inside it; the new branch itself
        // is skipped so that it stays a child of the cursor.
        for (child in newChildList) {
            if (child !== parent) {
                childList.remove(child)
                parent.children.add(child)
                child.parent = parent
            }
        }

        // Move the images to the new branch.
        // A copy of the cursor's image list is iterated, because releaseImage may remove each
        // image from that list.
        val imageList = ArrayList(cursorElement.images)
        for (image in imageList) {
            image.owner = parent
            parent.images.add(image)
            cursorElement.releaseImage(image)
        }

        // Swap the new branch with its parent.
        swapBranchWithParent(parent)

        // After the swap the cursor carries the new branch's empty text and the child carries the
        // old text, link, colour and style with every former child and image, so the cursor ends
        // up as the new empty branch that is selected again below.
        Branch.recalculate(cursorElement)

        // Select the original branch.
        map.cursorElement = cursorElement

        // Sort the map
        sortBranchInBackground(cursorElement, false, true)
        map.modified = true
    }

    fun onActionOpenLink() {
        FirebaseCrashlytics.getInstance().log("MapEditActivity: onActionOpenLink")

        val element = map.cursorElement
        // A link that MapFiles.isUrl accepts opens in an external viewer; any other link is taken
        // as a map id and opened in a new editor, with the current map id passed back as the
        // previous map.
        if (MapFiles.isUrl(element.link)) {
            val uri = Uri.parse(element.link)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        } else {
            openMap(element.link, map.mapId)
        }
    }

    fun onActionPaste() {
        FirebaseCrashlytics.getInstance().log("MapEditActivity: onActionPaste")
        // The undo state is saved before the clipboard is read, so every path below, including
        // those that only launch a job, starts from a saved state.
        map.undoModule.saveState()
        val clipboard = (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        val clipData = clipboard.primaryClip
        if (clipData != null) {
            val item = clipData.getItemAt(0)
            if (item != null) {
                val itemIntent = item.intent
                val itemUri = item.uri
                val itemText = item.text
                // Checks run in order: an item URI, an http or https text, an image data text, any
                // other non-empty text, and only then the internal branch clipboard; an item
                // carrying an intent skips straight to that last case.
                if (itemIntent == null) {
                    if (itemUri != null) {
                        pasteUri(itemUri)
                        return
                    }
                    if (itemText != null) {
                        // Regex.matches needs the whole text to match and the dot does not cross
                        // line breaks, so a multi-line text that starts with a web address goes to
                        // pasteText rather than pasteUri.
                        if (Regex("^(http:|https:).*").matches(itemText.toString())) {
                            pasteUri(Uri.parse(itemText.toString()))
                            return
                        }
                        if (Regex("^data:image.*").matches(itemText.toString())) {
                            val data = itemText.toString()
                            // The whole data text is handed to a PasteJob on Dispatchers.Default,
                            // so the image is added after this method has returned.
                            GlobalScope.launch(Dispatchers.Default, block = PasteJob(data, this, null, 9))
                            return
                        }
                        if (itemText.toString().isNotEmpty()) {
                            pasteText(itemText, false)
                            return
                        }
                    }
                }
            }
        }

        // Paste the copied branch under the cursor element.
        val branch = Map.clipboardBranch
        // A cloud under the cursor ends the paste here, because only a node can take children.
        val parent = map.cursorElement as? AbstractNode
        if (parent == null || branch == null) return
        map.graphicModule.setLocked(true)
        parent.children.add(branch)
        branch.parent = parent
        // The copied handles are replaced by new ones at 0.3 and 0.7 along the branch, and the
        // start point moves to the new parent's attach point.
        branch.firstHandle = ControlHandle(branch, 0.3F)
        branch.secondHandle = ControlHandle(branch, 0.7F)
        branch.start = parent.attachPoint()
        branch.map = map
        branch.level = parent.level
        // map is set on the whole subtree so every pasted node refers to this activity's map view.
        for (node in branch.descendants(false)) {
            node.map = map
        }
        val isBranch = parent is Branch
        // With a Branch parent the parent is recalculated, covering the pasted child; with the
        // root as parent only the pasted branch is recalculated.
        if (parent is Branch) {
            Branch.recalculate(parent)
        } else if (parent is RootBranch) {
            val size = map.root.childSize()
            // recalculate gives the pasted branches the thickness and font size of their new
            // level.
            Branch.recalculate(branch)
        }
        val clouds = Map.clipboardClouds
        // After onActionCopy this list is empty; clouds left in it are added to this map and take
        // their parent's colour when pasting under a Branch.
        if (clouds.isNotEmpty()) {
            for (cloud in clouds) {
                cloud.map = map
                if (isBranch) {
                    cloud.color = cloud.parent.color
                }
                map.cloudList.add(cloud)
            }
        }
        val arrows = Map.clipboardArrows
        if (arrows.isNotEmpty()) {
            for (arrow in arrows) {
                arrow.map = map
                if (isBranch) {
                    arrow.color = arrow.parent.color
                }
                map.arrowList.add(arrow)
            }
        }
        val images = ArrayList<ImageElement>()
        // Images are collected from the pasted subtree and attached to this map view.
        for (node in branch.descendants(false)) {
            images.addAll(node.images)
        }
        for (image in images) {
            image.map = map
        }
        sortBranchInBackground(branch, false, true)
        map.modified = true

        // Keep a fresh copy so that the branch can be pasted again.
        Map.clipboardBranch = branch.copy(null)
    }

    fun onActionRelatedKeywords() {
        FirebaseCrashlytics.getInstance().log("MapEditActivity: onActionRelatedKeywords")
        val cursorElement = map.cursorElement
        clearSuggestion()
        // Branches pass a one-element array and the root a three-element array to findRelated; for
        // any other cursor kind nothing is searched, but the suggestion window has still been
        // cleared.
        when (cursorElement) {
            is Branch -> keywordHelper.findRelated(cursorElement, intArrayOf(7), true, false)
            is RootBranch -> keywordHelper.findRelated(cursorElement, intArrayOf(1, 3, 3), true, false)
        }
    }

    fun onActionRemoveLink() {
        FirebaseCrashlytics.getInstance().log("MapEditActivity: onActionRemoveLink")
        // Removing a link resets the text to dark grey, replacing the fixed link colour
        // addTextElement sets; the root keeps its text colour.
        val element = map.cursorElement
        map.undoModule.saveState()
        element.link = ""
        if (element !is RootBranch) {
            element.textColor = Color.DKGRAY
        }
        map.modified = true
        map.invalidate()
    }

    fun onActionSearchWeb() {
        FirebaseCrashlytics.getInstance().log("MapEditActivity: onActionSearchWeb")

        // When the cursor is neither a node nor a cloud, the method returns without showing the
        // dialog.
        val searchTextList = when (map.cursorElement) {
            is AbstractNode -> {
                val node = map.cursorElement as AbstractNode
                node.ancestors()
                    .toMutableList()
                    .apply { add(0, node) }
            }

            is Cloud -> (map.cursorElement as Cloud).parent.descendants(false).toMutableList()

            else -> null
        } ?: return

        val searchDialog = SearchDialogFragment()
        searchDialog.show(supportFragmentManager, "searchDialog")
    }

    fun onActionSetLink() {
        FirebaseCrashlytics.getInstance().log("MapEditActivity: onActionSetLink")
        // The undo state is saved before the map list opens; the chosen map comes back through
        // ActivityCallback with code 4.
        map.undoModule.saveState()
        val mapDialog = MapListFragment()
        mapDialog.onSortChanged = ActivityCallback(this, 4, mapDialog)
        mapDialog.show(supportFragmentManager, "mapManageDialog")
    }

    fun onActionSuggestion() {
        FirebaseCrashlytics.getInstance().log("MapEditActivity: onActionSuggestion")
        map.showSuggestion(map.cursorElement, true)
    }

    fun onActionSwapBranch() {
        FirebaseCrashlytics.getInstance().log("MapEditActivity: onActionSwapBranch")
        // Only a branch whose parent is also a Branch is swapped, because swapBranchWithParent
        // casts the parent; the cursor moves to the parent, which now shows the moved text.
        val element = map.cursorElement
        if (element is Branch) {
            if (element.parent is Branch) {
                map.undoModule.saveState()
                map.graphicModule.setLocked(true)
                val parent = (element.parent as Branch)
                swapBranchWithParent(element)
                map.cursorElement = parent
                sortBranchInBackground(element, false, true)
                map.modified = true
            }
        }
    }

    fun onActionTheme() {
        FirebaseCrashlytics.getInstance().log("MapEditActivity: onActionTheme")
        val fragment = ThemeDialogFragment()
        fragment.show(supportFragmentManager, "themeDialog")
    }

    /***************************************************************************
     *
     *  OPEN MAP
     *
     **************************************************************************/

    fun openMap(mapId: String, prevMapId: String) {
        // Starts a new editor instance for the map with request code 4, the value of
        // REQUEST_OPEN_MAP; the new instance reads the extras as mapId and prevMapId in
        // handleIncomingIntent.
        AppUtils.addToHistory(self, "recently_viewed", mapId)
        val mapEditActivityIntent = Intent(self, MapEditActivity::class.java)
        mapEditActivityIntent.putExtra("mapId", mapId)
        mapEditActivityIntent.putExtra("prevMapId", prevMapId)
        startActivityForResult(mapEditActivityIntent, 4)
    }

    /***************************************************************************
     *
     *  PASTE TEXT
     *
     **************************************************************************/

    fun pasteText(text: CharSequence, expand: Boolean) {
        // Splits the text into non-blank lines and lets the tag dialog decide how they are added
        // under the cursor node. Example: "a\n  \nb\n\n" splits into ["a", "  ", "b", "", ""],
        // dropLastWhile removes the two trailing empties, and the blank "  " fails the filter,
        // leaving ["a", "b"].
        val element = map.cursorElement as? AbstractNode ?: return
        map.undoModule.saveState()
        val textStringList = text.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val textArrayList = ArrayList<String>()
        for (cursor in textStringList) {
            if (cursor.isNotEmpty() && !Regex("\\s*").matches(cursor)) {
                textArrayList.add(cursor)
            }
        }

        // Call the tag window.
        val tagDialog = (TagSelectDialog())
        // The map stays locked while the dialog is open; the dialog callbacks take over from here.
        map.graphicModule.setLocked(true)

        // A positive answer goes to PasteDialogCallback for the element; the negative answer goes
        // to MapEditCallback code 1 unless expand is true, in which case an ActivityCallback on
        // the dialog replaces it.
        tagDialog.onPositiveCallback = PasteDialogCallback(tagDialog, this, element, 1)
        tagDialog.onNegativeCallback = MapEditCallback(this, 1)
        if (expand) {
            tagDialog.onNegativeCallback = ActivityCallback(tagDialog, 1, this)
        }
        val bundle = Bundle()
        bundle.putStringArrayList("textList", textArrayList)
        tagDialog.arguments = bundle
        tagDialog.show(supportFragmentManager, "pasteDialog")
    }


    /***************************************************************************
     *
     * ADDING TEXT ELEMENT
     *
     **************************************************************************/

    fun addTextElement(text: String, u: String?, isBranch: Boolean) {

        // Wait for previous sorting to finish
        sortTask?.get()

        // Adds the text as a new child of the cursor node, with u as its link when not null. When
        // the cursor is not a node, the lock is released and nothing is added, but the undo state
        // is already saved.
        map.graphicModule.setLocked(true)
        map.undoModule.saveState()
        val cursorElement = map.cursorElement as? AbstractNode ?: run {
            map.graphicModule.setLocked(false)
            return
        }
        when (cursorElement) {
            is RootBranch -> {
                // Reuse an existing child with the same text when a branch is requested.
                val insertedElement = when {
                    isBranch -> {
                        map.root.findChild(text) ?: map.root.addBranch(text, null)
                    }

                    else -> {
                        map.root.addBranch(text, null)
                    }
                }
                // A linked entry gets the same fixed text colour in both paths; onActionRemoveLink
                // turns it back to dark grey.
                if (u != null) {
                    insertedElement.link = u
                    insertedElement.textColor = -16737844
                }
                // The root path redraws and unlocks directly with no sort, while the branch path
                // below recalculates and asks for a background sort with auto-refresh.
                map.invalidate()
                map.graphicModule.setLocked(false)
            }

            is Branch -> {
                // The !! throws a NullPointerException when addBranch returns null; the root path
                // instead sets link directly while this path uses changeLink.
                val insertedElement = cursorElement.addBranch(text, null)!!
                if (u != null) {
                    insertedElement.changeLink(u)
                    insertedElement.textColor = -16737844
                }

                // Sort branch
                Branch.recalculate(cursorElement)
                sortBranchInBackground(cursorElement, false, true)
            }
        }
        map.modified = true
    }

    /***************************************************************************
     *
     * HELPER METHODS
     *
     **************************************************************************/

    fun clearSuggestion() {
        // An empty text with no data clears the window; hideSuggestInfoWindow calls this as well.
        suggestInfoWindow.showText(SpannableString(""), null, false)
    }

    fun centerMapOn(delayMs: Long) {
        FirebaseCrashlytics.getInstance().log("MapEditActivity: centerMap")
        // Only starts the coroutine on Dispatchers.Default with delayMs, so the map is not yet
        // centred when this returns.
        GlobalScope.launch(Dispatchers.Default, block = ScrollToCenterCoroutine(delayMs, this))
    }

    fun showUndoSnackbar() {
        // The action runs button listener code 0 and its text is drawn yellow through the
        // SnackbarContentLayout child; any exception from that view lookup is printed and the
        // snackbar is not shown.
        try {
            val layout = findViewById<DrawerLayout>(R.id.mapEditDrawerLayout)
            val snackbar =
                Snackbar.make(layout, layout.resources.getText(R.string.link_is_overwritten), Snackbar.LENGTH_LONG)
            snackbar.setAction(R.string.snackbar_undo, MapEditButtonClickListener(this, 0))
            ((snackbar.view as ViewGroup).getChildAt(0) as SnackbarContentLayout).actionView.setTextColor(Color.YELLOW)
            snackbar.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun resetSuggestionFlags() {
        // Pending suggestion loads are cancelled so that a late result is not shown.
        val recipes = suggestInfoWindow.cancellers
        for (recipe in recipes) {
            recipe.cancelled = true
        }
    }

    /***************************************************************************
     *
     * RESET TO MAP MODE
     *
     **************************************************************************/

    fun resetToMapMode() {
        // Does nothing in MAP mode; otherwise restores the move button's off icon, unlocks the map
        // and redraws. reorderBranchOnTouch calls it when a touch falls beside the branch.
        if (editMode != EditMode.MAP) {
            val mapModeButton = findViewById<ImageButton>(R.id.buttonMove)
            mapModeButton.setImageDrawable(AppCompatResources.getDrawable(self, R.drawable.ic_move_off_24dp))
            editMode = EditMode.MAP
            map.graphicModule.setLocked(false)
            map.invalidate()
        }
    }

    /***************************************************************************
     *
     * SET RAPID TEXT MODE
     *
     **************************************************************************/

    @Synchronized
    fun setRapidTextMode(isDrawMapText: Boolean) {
        // Synchronized on the activity so calls from different threads do not interleave; only
        // switching the mode off forces a redraw, which dispatchTouchEvent does once a fling has
        // finished.
        map.rapidTextDraw = isDrawMapText
        if (!isDrawMapText) {
            map.invalidate()
        }
    }

    /***************************************************************************
     *
     * REMOVE BITMAP
     *
     **************************************************************************/

    override fun remove(mapId: String?) {
    }

    /***************************************************************************
     *
     * SORT BRANCH IN BACKGROUND
     *
     **************************************************************************/

    fun sortBranchInBackground(
        branch: Branch,
        autoZoom: Boolean = true,
        autoRefresh: Boolean,
        entranceDirection: Int = 1,
        calculateOnly: Boolean = false,
        onAfterCallback: (() -> Unit)? = {}
    ) {
        // Queues one SortAndRefreshTask on the single sort thread and keeps its Future in
        // sortTask, which addTextElement waits on and reorderBranchOnTouch checks. A request made
        // while that Future is not done is dropped, not queued, so two quick edits produce one
        // sort.
        FirebaseCrashlytics.getInstance().log("MapEditActivity: sortBranchInBackground")

        // Skip the request while a previous sort is still running.
        val task = sortTask
        // The check and the assignment are not atomic, so two calls from different threads could
        // both submit a sort; the single sort thread then runs them one after the other.
        if (task != null && !task.isDone) return
        sortTask = sortExecutor.submit(
            SortAndRefreshTask(
                autoZoom,
                this,
                autoRefresh,
                branch,
                entranceDirection,
                calculateOnly,
                onAfterCallback
            )
        )
    }

    /**
     * The custom touch dispatcher using the Scroller. Without the custom touch dispatcher,
     * the Scroller throws an error.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // On every ACTION_UP with the scroller at rest, rapid text mode ends and the map is
        // redrawn; the event always goes on to super afterwards.
        try {
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_UP -> when {
                    mScroller.isFinished -> setRapidTextMode(false)
                }
            }
        } catch (e: NullPointerException) {
        }
        return super.dispatchTouchEvent(event)
    }

    /***************************************************************************
     *
     * GET BITMAP
     *
     **************************************************************************/

    override fun getBitmap(mapId: String): Bitmap? {
        return null
    }

    /***************************************************************************
     *
     * SORT THE MAP IN BACKGROUND
     *
     **************************************************************************/

    fun sortMapInBackground(
        autoZoom: Boolean,
        autoRefresh: Boolean,
        fitToScreen: Boolean,
        strictPosition: Boolean
    ): FutureTask<*> {
        // Arranges the whole map on a new thread each call, not on sortExecutor, and does not set
        // sortTask, so the skip check in sortBranchInBackground does not see it. runBlocking lets
        // the thread wait for the suspending arrangeElements, and callers may call get() on the
        // returned task to wait for it.
        FirebaseCrashlytics.getInstance().log("MapEditActivity: sortMapInBackground")
        val task = FutureTask {
            runBlocking { arrangeElements(this@MapEditActivity, autoRefresh, autoZoom, fitToScreen, strictPosition) }
        }
        Thread(task).start()
        return task
    }

    /***************************************************************************
     *
     * PUT BITMAP
     *
     **************************************************************************/

    override fun putBitmap(mapId: String, bitmap: Bitmap) {
    }

    /**
     * The views this screen looks up are all in its layout, so a lookup never yields null here.
     */
    override fun <T : View> findViewById(id: Int): T {
        // The !! makes a missing view fail with a NullPointerException at the lookup instead of
        // later.
        return super.findViewById<T>(id)!!
    }

    /**
     * Converts a point on the screen into map coordinates.
     */
    fun screenToMapPoint(x: Float, y: Float): PointF {
        // Turns a touch position into the unscaled map coordinates used by branch geometry, taking
        // the view's visible offsets and the graphic module's pivot and scale into account.
        val globalRect = Rect()
        val localRect = Rect()
        map.getGlobalVisibleRect(globalRect)
        map.getLocalVisibleRect(localRect)
        val viewX = x + localRect.left
        val viewY = y + localRect.top - globalRect.top
        // Scaling is undone about the pivot. Example: pivot x 100, scale 2 and viewX 300 give (300
        // - 100) / 2 + 100 = 200.
        val mapX = (viewX - map.graphicModule.pivot.x) / map.graphicModule.scaleFactor + map.graphicModule.pivot.x
        val mapY = (viewY - map.graphicModule.pivot.y) / map.graphicModule.scaleFactor + map.graphicModule.pivot.y
        return PointF(mapX, mapY)
    }

    /***************************************************************************
     *
     *  ACTIVITY RESULTS
     *
     **************************************************************************/

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        SuggestHelper.log("MapEditActivity", "onActivityResult")
        super.onActivityResult(requestCode, resultCode, data)

        // Only successful results carrying data are handled; cancelled picks and empty results are
        // ignored.
        if (resultCode == RESULT_OK && data != null) {
            when (requestCode) {
                1, 2 -> {
                    try {
                        map.undoModule.saveState()
                        var bitmap: Bitmap? = null
                        when (requestCode) {
                            1 -> {
                                // A result without a URI ends the method; decodeStream yields null
                                // for data it cannot decode, and then no image is inserted
                                // although the undo state is saved.
                                val imageUri = data.data ?: return
                                val imageStream = getContentResolver().openInputStream(imageUri)
                                bitmap = BitmapFactory.decodeStream(imageStream)
                                imageStream?.close()
                            }
                            2 -> {
                                val extras = data.extras ?: return
                                // A missing extra or one that is not a Bitmap leaves bitmap null,
                                // so nothing is inserted.
                                val cameraBitmap = extras.get("data") as? Bitmap
                                bitmap = cameraBitmap
                            }
                        }
                        if (bitmap != null) {
                            insertImage(bitmap)
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                REQUEST_OPEN_MAP -> {
                    try {
                        // Ids of maps changed in the child editor are added to this editor's own
                        // list.
                        val mapModifiedList = data.getStringArrayListExtra("mapModifiedList")
                        if (mapModifiedList != null)
                            this.mapModifiedList.addAll(mapModifiedList)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                REQUEST_SELECT_IMAGE -> {
                    try {
                        // The image URL is added to the map by HtmlUtil without a bitmap.
                        val imageUrl = data.getStringExtra("imageUrl")
                        if (imageUrl != null) {
                            SuggestHelper.log("MapEditActivity", "imageUrl: $imageUrl")
                            HtmlUtil.addImageFromUrl(map, imageUrl, null)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                else -> {
                }
            }
        }
    }

    /***************************************************************************
     *
     * CONFIGURATION CHANGE
     *
     **************************************************************************/

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        FirebaseCrashlytics.getInstance().log("MapEditActivity: onConfigurationChanged")
        // The display size is read again because rotation changes it; the map stays hidden until
        // MapEditDelayedTask code 0 runs 500 ms later on this thread's handler.
        this.windowManager.defaultDisplay.getMetrics(displayMetrics)

        // Hide the map until the delayed task has run.
        map.visibility = View.INVISIBLE
        val handler = Handler()
        handler.postDelayed(MapEditDelayedTask(this, 0), 500L)
    }

    /***************************************************************************
     *
     * CREATE MAP EDIT ACTIVITY
     *
     **************************************************************************/

    override fun onCreate(savedInstanceState: Bundle?) {
        // Order matters: the layout must be set before any findViewById, the views must be
        // assigned before handleIncomingIntent loads a map into them, and the back callback is
        // registered last.
        FirebaseCrashlytics.getInstance().log("MapEditActivity: onCreate")
        super.onCreate(savedInstanceState)

        firebaseModule.q = FirebaseAnalytics.getInstance(firebaseModule.p as MapEditActivity)

        // The screen size is measured before the layout is inflated so displayMetrics is filled
        // from the start.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        savedState = savedInstanceState
        setContentView(R.layout.map_edit_activity)

        // Toolbar buttons
        val addButton = findViewById<AppCompatImageButton>(R.id.buttonAdd)
        // Each toolbar button gets a MapEditButtonClickListener with its own action code and a
        // TooltipLongClickListener with its own tooltip code; the misc and move buttons open menus
        // through ButtonMenuClickListener instead, and the misc button has no tooltip.
        addButton.setOnClickListener(MapEditButtonClickListener(this, 9))
        addButton.setOnLongClickListener(TooltipLongClickListener(addButton, 4))

        val cloudButton = findViewById<AppCompatImageButton>(R.id.buttonCloud)
        cloudButton.setOnClickListener(MapEditButtonClickListener(this, 5))
        cloudButton.setOnLongClickListener(TooltipLongClickListener(cloudButton, 7))

        val removeButton = findViewById<AppCompatImageButton>(R.id.buttonRemove)
        removeButton.setOnClickListener(MapEditButtonClickListener(this, 6))
        removeButton.setOnLongClickListener(TooltipLongClickListener(removeButton, 8))

        val shareButton = findViewById<AppCompatImageButton>(R.id.buttonShare)
        shareButton.setOnClickListener(MapEditButtonClickListener(this, 7))
        shareButton.setOnLongClickListener(TooltipLongClickListener(shareButton, 9))

        val hourglassButton = findViewById<AppCompatImageButton>(R.id.buttonHourglass)
        hourglassButton.setOnClickListener(MapEditButtonClickListener(this, 8))
        hourglassButton.setOnLongClickListener(TooltipLongClickListener(hourglassButton, 10))

        val tagButton = findViewById<AppCompatImageButton>(R.id.buttonTag)
        tagButton.setOnClickListener(MapEditButtonClickListener(this, 10))
        tagButton.setOnLongClickListener(TooltipLongClickListener(tagButton, 0))

        val undoButton = findViewById<AppCompatImageButton>(R.id.buttonUndo)
        undoButton.setOnClickListener(MapEditButtonClickListener(this, 1))
        undoButton.setOnLongClickListener(TooltipLongClickListener(undoButton, 1))

        val editButton = findViewById<AppCompatImageButton>(R.id.buttonEdit)
        editButton.setOnClickListener(MapEditButtonClickListener(this, 2))
        editButton.setOnLongClickListener(TooltipLongClickListener(editButton, 2))

        val marksButton = findViewById<AppCompatImageButton>(R.id.buttonMarks)
        marksButton.setOnClickListener(MapEditButtonClickListener(this, 3))
        marksButton.setOnLongClickListener(TooltipLongClickListener(marksButton, 3))

        val miscButton = findViewById<AppCompatImageButton>(R.id.buttonMisc)
        miscButton.setOnClickListener(ButtonMenuClickListener(this, miscButton, 0))

        val moveButton = findViewById<AppCompatImageButton>(R.id.buttonMove)
        moveButton.setOnClickListener(ButtonMenuClickListener(this, moveButton, 1))
        moveButton.setOnLongClickListener(TooltipLongClickListener(moveButton, 5))

        val arrowButton = findViewById<AppCompatImageButton>(R.id.buttonArrow)
        arrowButton.setOnClickListener(MapEditButtonClickListener(this, 4))
        arrowButton.setOnLongClickListener(TooltipLongClickListener(arrowButton, 6))

        // Gesture Detectors
        mScaleDetector = ScaleGestureDetector(this, MapScaleListener(this))
        gestureDetector = GestureDetector(this, MapEditGestureListener(this))

        // A null interpolator keeps the Scroller's default, and flywheel true lets successive
        // flings add up their speed.
        mScroller = Scroller(this, null, true)

        // Animator for zooming animation.
        val animator = ValueAnimator.ofFloat(0F, 1F)
        animator.addUpdateListener(ZoomUpdateListener(this, null, 2))
        animator.addListener(MapEditAnimatorListener(this))
        zoomAnimator = animator

        // The navigation view that regards text suggestion mode
        mNavigationView = findViewById<View>(R.id.navigationView) as NavigationView
        mNavigationView.setNavigationItemSelectedListener(MenuItemSelectListener(this))

        // The suggestion switch
        val actionView = mNavigationView.menu.findItem(R.id.item_suggestion).actionView
        // The drawer switch shows the stored suggestion preference, default false, and its
        // listener writes changes through the editor created here.
        if (actionView != null) {
            val switchApp: SwitchCompat? = actionView.findViewById<SwitchCompat>(R.id.drawer_switch)
            if (switchApp != null) {
                val preferences = PreferenceManager.getDefaultSharedPreferences(this)
                val bool = preferences.getBoolean("pref_enable_suggestion", false)
                val editor = preferences.edit()
                switchApp.isChecked = bool
                switchApp.setOnCheckedChangeListener(SuggestionSwitchListener(editor))
            }
        }

        // The view that contains the map.
        mDrawerLayout = (findViewById<View>(R.id.mapEditDrawerLayout)) as DrawerLayout
        mDrawerLayout.addDrawerListener(MenuDrawerListener(this, 1))
        mDrawerLayout.setOnTouchListener(TouchListener(3, this))

        // The layout widgets
        suggestInfoWindow = findViewById<View>(R.id.suggestInfoWindow) as SuggestInfoWindow
        progressBar = findViewById<View>(R.id.progressBar) as ProgressBar
        // Assigned before handleIncomingIntent below, which loads into this view.
        map = findViewById<View>(R.id.map) as Map
        coordinatorLayout = findViewById<View>(R.id.coordinatorLayout) as CoordinatorLayout

        val intent = intent
        // Passing whether a saved bundle exists keeps savedState on a recreation, so the saved map
        // id wins over the intent's, and suppresses automatic mapping.
        handleIncomingIntent(intent, savedInstanceState != null)

        // Handle leaving MapEditActivity
        onBackPressedDispatcher.addCallback(this) {
            // The list of changed maps is handed back empty; the list reads only the map id.
            mapModifiedList.clear()
            // The result carries only the current map id; the list of changed maps is emptied
            // first.
            setResult(RESULT_OK, Intent().putExtra("mapId", map.mapId))
            finish()
        }
    }

    /***************************************************************************
     *
     * ON NEW INTENT
     *
     **************************************************************************/

    override fun onNewIntent(intent: Intent) {
        SuggestHelper.log("MapEditActivity", "onNewIntent")
        super.onNewIntent(intent)

        val action = intent.action
        val type = intent.type
        SuggestHelper.log("MapEditActivity", "action: $action")
        SuggestHelper.log("MapEditActivity", "type: $type")
        // Only ACTION_SEND with a MIME type is treated as shared content; an image adds a bitmap
        // at the cursor, while text may add a link, an image, a subject and URL text.
        if (Intent.ACTION_SEND == action && type != null) {
            // Check for image transfer
            if (type.startsWith("image/")) {
                // Without extras the method returns here, skipping the reload check at its end.
                val bundle = intent.extras ?: return
                for (key in bundle.keySet()) {
                    FirebaseCrashlytics.getInstance().log("MapEditActivity: key: $key")
                }
                var bitmap: Bitmap? = null
                val extras = intent.extras
                if (extras != null) {
                    for (key in extras.keySet()) {
                        FirebaseCrashlytics.getInstance().log("MapEditActivity: key: $key")
                    }
                    val imageUri = extras.get(Intent.EXTRA_STREAM) as Uri?
                    FirebaseCrashlytics.getInstance().log("MapEditActivity: contentUri: $imageUri")
                    if (imageUri != null) {
                        try {
                            val imageBitmap = MediaStore.Images.Media.getBitmap(contentResolver, imageUri)
                            if (imageBitmap != null) {
                                // The shared image is resized with limit 256 before insertImage
                                // stores it under the cursor node.
                                bitmap = HtmlUtil.resizeBitmap(imageBitmap, 256, 4)
                            }

                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                    }
                }

                if (bitmap != null) insertImage(bitmap)

            }
            // Check for text transfer
            if (type == "text/plain") {
                try {
                    val bundle = intent.extras ?: return
                    // Missing text or subject become empty strings, so the calls below always get
                    // text.
                    var text = bundle.getCharSequence(Intent.EXTRA_TEXT)
                    if (text == null) text = ""
                    var subject = bundle.getCharSequence(Intent.EXTRA_SUBJECT)
                    if (subject == null) subject = ""
                    val imageUri = intent.getParcelableExtra<Uri>("share_screenshot_as_stream")
                    SuggestHelper.log("MapEditActivity", "url: $text")
                    SuggestHelper.log("MapEditActivity", "imageUri: $imageUri")
                    // find() takes the first URL anywhere in the shared text; only then is the
                    // undo state saved and the URL pasted.
                    val m = AppUtils.URL_PATTERN.matcher(text)
                    if (m.find()) {
                        map.undoModule.saveState()
                        val uri = Uri.parse(m.group())
                        pasteUri(uri)

                        val element = map.cursorElement
                        // The snackbar is offered when the cursor element has a link at this
                        // point.
                        if (element.link.isNotEmpty()) {
                            showUndoSnackbar()
                        }
                    }
                    var bitmap: Bitmap? = null
                    if (imageUri != null) {
                        val imageBitmap: Bitmap = MediaStore.Images.Media.getBitmap(contentResolver, imageUri)
                        bitmap = HtmlUtil.resizeBitmap(imageBitmap, 256, 4)
                    } else if (text.startsWith("data:image/")) {
                        // The data prefix is stripped before decoding. Example:
                        // "data:image/png;base64,AAAA" leaves "AAAA", which Base64 decodes into
                        // bytes for decodeByteArray.
                        val textB64 = Regex("data:image/[a-z]*;base64,").replace(text, "")
                        val imageData = Base64.decode(textB64, Base64.DEFAULT)
                        bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
                    }
                    SuggestHelper.log("MapEditActivity", "bitmap: $bitmap")
                    // Subject, image and URL text are added in that order, each from the full
                    // shared text; a missing stream file is ignored silently and other errors are
                    // printed.
                    HtmlUtil.addSubject(map, text.toString(), subject.toString())
                    HtmlUtil.addImageFromUrl(map, text.toString(), bitmap)
                    HtmlUtil.addUrlText(map, text.toString())
                } catch (ignored: FileNotFoundException) {
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Reload the map specified in the intent
        if (intent.action == null && intent.type == null) {
            // An intent with neither action nor type reloads the map it names, with recreate false
            // so savedState is discarded.
            handleIncomingIntent(intent, false)
        }
    }

    /***************************************************************************
     *
     * ON PAUSE
     *
     **************************************************************************/

    override fun onPause() {
        FirebaseCrashlytics.getInstance().log("MapEditActivity: onPause")
        super.onPause()

        // Saves only a modified map and only when not suspended; passing null to saveMap happens
        // on every pause of this kind.
        when {
            (map.modified && !isSuspended) -> MapFiles.saveMap(map, null)
        }
    }

    /***************************************************************************
     *
     * ON RESTORE INSTANCE STATE
     *
     **************************************************************************/

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        FirebaseCrashlytics.getInstance().log("MapEditActivity: onRestoreInstanceState")
    }

    /***************************************************************************
     *
     * ON RESUME
     *
     **************************************************************************/

    override fun onResume() {
        FirebaseCrashlytics.getInstance().log("MapEditActivity: onResume")
        super.onResume()

        // Preferences are read again on every resume, so the text window position, screen settings
        // and status bar follow the current settings.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val displayAtTop = sharedPreferences.getBoolean("pref_displays_text_window_on_upper_side", false)
        try {
            suggestInfoWindow.setWindowPosition(displayAtTop)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        SuggestHelper.applyScreenSettings(this)

        // Set the status bar
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val flags = prefs.getBoolean("pref_hide_status_bar", false)
        AppUtils.setStatusBarHidden(window, flags)
    }

    /***************************************************************************
     *
     * ON SAVE INSTANCE STATE
     *
     **************************************************************************/

    override fun onSaveInstanceState(outState: Bundle) {
        // handleIncomingIntent reads "mapId" back from this bundle on a recreation; the cursor id,
        // modified flag, scroll position and scale are stored under their own keys.
        FirebaseCrashlytics.getInstance().log("MapEditActivity: onSavedInstanceState")

        // Save the position of the cursor.
        outState.putString("cursorId", map.cursorElement.id)

        // Save the current position of the map.
        outState.putString("mapId", map.mapId)
        outState.putBoolean("mapIsModified", map.modified)
        outState.putInt("mapX", map.scrollX)
        outState.putInt("mapY", map.scrollY)
        outState.putFloat("scaleFactor", map.graphicModule.scaleFactor)

        super.onSaveInstanceState(outState)
    }

    /***************************************************************************
     *
     * ON STOP
     *
     **************************************************************************/

    override fun onStop() {
        FirebaseCrashlytics.getInstance().log("MapEditActivity: onStop")
        super.onStop()

        // Remember the map that was open last.
        val preferences = getSharedPreferences("GeMMorg", MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString("previousMap", map.mapId)
        editor.apply()
    }

    /***************************************************************************
     *
     * HANDLE INCOMING INTENT
     *
     **************************************************************************/

    fun handleIncomingIntent(intent: Intent, recreate: Boolean) {
        // Chooses what the intent opens: a map id of null goes to the map manager, "newMap"
        // creates a map, and any other id loads "<id>.gmz" from the maps directory. Without extras
        // it returns at once and nothing is loaded.
        SuggestHelper.log("MapEditActivity", "handleIncomingIntent")
        val action = intent.action
        val type = intent.type
        val bundle = intent.extras ?: return

        val keySet = bundle.keySet()
        SuggestHelper.log("MapEditActivity", "action: $action")
        SuggestHelper.log("MapEditActivity", "type: $type")
        SuggestHelper.log("MapEditActivity", "isRecreated: $recreate")

        for (key in keySet) {
            FirebaseCrashlytics.getInstance().log("MapEditActivity: key: $key")
        }

        // A recreated activity reopens the map from its saved state; a new intent's map replaces it.
        if (!recreate) savedState = null
        // A saved bundle's map id wins over the intent's; savedState is only non-null here on a
        // recreation.
        val mapId: String? = savedState?.getString("mapId") ?: intent.getStringExtra("mapId")
        previousMapId = intent.getStringExtra("prevMapId") ?: ""
        val subject = intent.getStringExtra("text")
        val bitmap = intent.extras?.get("data") as Bitmap?
        var url = intent.getStringExtra("url")
        // A recreated activity never restarts automatic mapping, so the worker is not started
        // twice.
        val isAutoMapping = when (recreate) {
            true -> false
            else -> intent.getBooleanExtra("autoMapping", false)
        }
        val tagList = intent.getStringArrayListExtra("tagList")
        searchTextList = intent.getStringArrayListExtra("searchTextList")
        SuggestHelper.log("MapEditActivity", "mapId: $mapId")
        SuggestHelper.log("MapEditActivity", "text: $subject")
        SuggestHelper.log("MapEditActivity", "bitmap: $bitmap")
        SuggestHelper.log("MapEditActivity", "url: $url")
        SuggestHelper.log("MapEditActivity", "autoMapping: $isAutoMapping")
        SuggestHelper.log("MapEditActivity", "tagList: $tagList")
        SuggestHelper.log("MapEditActivity", "searchTextList: $searchTextList")

        // Chrome menu option
        if (keySet.contains("org.chromium.chrome.extra.TASK_ID")) {
            finish()
            return
        }
        // With no map id the original action, type and extras are forwarded to the map manager and
        // this activity finishes.
        when (mapId) {
            null -> {
                // If no particular map is specified, jump to the manage map page.
                val manageMapIntent = Intent(this, MapManageActivity::class.java)
                manageMapIntent.action = action
                manageMapIntent.type = type
                manageMapIntent.putExtras(bundle)
                startActivity(manageMapIntent)
                finish()
                return
            }
        }

        // Discard the URL unless it is a web address.
        url = when {
            url != null -> when {
                MapFiles.isUrl(url) -> url
                else -> null
            }
            else -> null
        }

        // Count the steps of the automatic mapping and start its worker.
        if (isAutoMapping) {
            // totalSteps starts at 1 and adds the running product of each row. Example: {4, 3, 3,
            // 2} adds 4 + 12 + 36 + 72 = 124 and each {1, 3, 3, 2} adds 1 + 3 + 9 + 18 = 31, so
            // totalSteps is 1 + 124 + 3 * 31 = 218.
            val sequence = arrayOf(
                intArrayOf(4, 3, 3, 2), intArrayOf(1, 3, 3, 2),
                intArrayOf(1, 3, 3, 2), intArrayOf(1, 3, 3, 2)
            )
            sortState.totalSteps = 1
            for (arr in sequence) {
                var num = 1
                for (j in arr.indices) {
                    num *= arr[j]
                    sortState.totalSteps += num
                }
            }
            // The worker gets the same sequence through ActivityCallback code 0 and is started at
            // once.
            sortState.worker = WorkerThread(
                0, ActivityCallback(sortState, 0, sequence)
            ).apply { start() }
        }

        // Specification of "newMap" creates a new map.
        when (mapId) {
            "newMap" -> {
                // Automatic mapping passes the subject as text with callback code 2; without a web
                // URL the subject goes into another argument with code 3; with a URL it is passed
                // with the URL and true, with code 4.
                when {
                    // Automatic mapping mode
                    isAutoMapping -> MapFiles.newMap(
                        map, subject, null, false, null, tagList,
                        bitmap, MapEditCallback(this, 2)
                    )
                    url == null -> MapFiles.newMap(
                        map,
                        null,
                        null,
                        false,
                        subject,
                        tagList,
                        bitmap,
                        MapEditCallback(this, 3)
                    )
                    else -> MapFiles.newMap(
                        map, subject, url, true, null, tagList,
                        bitmap, MapEditCallback(this, 4)
                    )
                }
            }
            else -> {
                val onLoaded = MapEditCallback(this, 0)
                val onError = {}
                val activity = self
                val targetMap = activity.map
                // When the map file is missing, the view gets a fresh map and the activity
                // finishes.
                val file = File(MapFiles.mapsDirectory(activity), "$mapId.gmz")
                if (!file.exists()) {
                    MapFiles.newMap(targetMap)
                    finish()
                } else {
                    activity.cacheDir.delete()
                    // The archive is extracted into a directory chosen by its MAPID entry, and
                    // map.gem inside it is what gets loaded.
                    val mapDir = MapFiles.extract(activity, file, MapFiles.readEntry(file, "MAPID", ""))
                    val mapFile = File(mapDir, "map.gem")
                    if (mapFile.exists()) {
                        val bar = activity.progressBar
                        bar.setIndeterminate(false)
                        bar.show()
                        // The map is hidden and reset before loading so a half-filled map is never
                        // drawn; the progress bar shows a determinate value meanwhile.
                        targetMap.visibility = View.INVISIBLE
                        targetMap.reset()

                        // Only one map may be loading at a time.
                        val loadJob = MapFiles.loadJob
                        // MapFiles.loadJob is static and shared by every instance, so a load
                        // running for another editor also makes this one finish instead of
                        // loading.
                        if (loadJob == null || loadJob.isDone) {
                            MapFiles.loadJob = CoroutineScope(Dispatchers.IO).future(
                                block = { loadMap(onError, targetMap, file, bar, mapFile, activity, onLoaded) }
                            )
                        } else {
                            finish()
                        }
                    } else {
                        finish()
                    }
                }

                // Report the opened map.
                val module = firebaseModule
                FirebaseCrashlytics.getInstance().log("FirebaseModule: firebaseOnOpenMap")
                // Runs for every id other than "newMap", including when the file was missing and
                // the activity is finishing.
                CoroutineScope(Dispatchers.Default).launch { StatsExportJob(0, module).run() }
            }
        }
    }

    /***************************************************************************
     *
     * SAVE BITMAP TO CACHE
     *
     **************************************************************************/

    fun saveBitmapToCache(bitmap: Bitmap, dimMax: Int): String? {
        // Writes the bitmap as a PNG under cache/tmp/img and returns the path relative to
        // cache/tmp, such as "img/image_<uuid>.png"; null means the resize, the processing or the
        // write failed.
        val filename = "image_" + UUID.randomUUID() + ".png"
        val tmpDir = File(cacheDir, "tmp")
        val tmpImgDir = File(tmpDir, "img")
        val file = File(tmpImgDir, filename)
        val path = "img/$filename"
        // mkdir creates only one level, so tmp must exist before tmp/img is made.
        if (!tmpDir.exists()) {
            tmpDir.mkdir()
        }
        if (!tmpImgDir.exists()) {
            tmpImgDir.mkdir()
        }
        try {
            val smallImage = HtmlUtil.resizeBitmap(bitmap, dimMax, 1)
            if (smallImage != null) {
                val processed = HtmlUtil.processBitmap(smallImage)
                if (processed != null) {
                    // PNG is lossless, so the quality value 100 is ignored by compress; use closes
                    // the stream even when writing throws.
                    FileOutputStream(file).use { out ->
                        processed.compress(Bitmap.CompressFormat.PNG, 100, out)
                    }
                    return path
                }
            }
            return null
        } catch (e: Exception) {
            e.printStackTrace()
            // If writing fails, no path is returned, so the caller gives up.
            return null
        }
    }

    /***************************************************************************
     *
     * PASTE URI
     *
     **************************************************************************/

    fun pasteUri(uri: Uri) {
        FirebaseCrashlytics.getInstance().log("MapEditActivity: pasteUri")
        // The URI is pasted by a PasteJob on Dispatchers.Default, so the result appears after this
        // returns.
        GlobalScope.launch(Dispatchers.Default, block = PasteJob(uri, this, null, 10))
    }

    /***************************************************************************
     *
     * PLACE IMAGE
     *
     **************************************************************************/

    /**
     * Attaches the bitmap as an image element to the given node.
     */
    fun insertImage(
        bitmap: Bitmap,
        suppliedElement: AbstractNode? = map.cursorElement as? AbstractNode,
        allowSort: Boolean = true,
        saveUndo: Boolean = true
    ): ImageElement? {
        // The default target is read from map.cursorElement when the call is made, and a cloud
        // yields null; the undo state is saved only when both allowSort and saveUndo are true.
        if (suppliedElement == null) {
            return null
        }
        val imageElement: ImageElement
        val imageSource: ImageSource
        try {
            // The root accepts larger images than branches.
            val dimMax = if (suppliedElement is RootBranch) 256 else 128
            if (allowSort && saveUndo) {
                map.undoModule.saveState()
            }
            // When the cache write fails, nothing is attached and null is returned.
            val path = saveBitmapToCache(bitmap, dimMax) ?: return null
            imageElement = ImageElement(map, suppliedElement)
            imageSource = imageElement.source
            imageElement.initialize()
            imageSource.load(path)
        } catch (e: NullPointerException) {
            return null
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        try {
            suppliedElement.images.add(imageElement)
            if (suppliedElement is RootBranch) {
                if (suppliedElement.images.size > 0) {
                    // Every root image gets this fixed scale; for the first image it is then
                    // replaced by a fit-to-size scale when the bitmap is loaded.
                    imageElement.scale = 1.618F
                    imageElement.refresh()
                }
                // The first root image also starts a layout pass, and a root without a colour gets
                // a random one, white text and a fixed position.
                if (suppliedElement.images.size == 1) {
                    suppliedElement.beginLayout()
                    if (suppliedElement.color == 0) {
                        suppliedElement.color = Colors.randomColor()
                        suppliedElement.textColor = -1
                        val position = PointF(2000.0F, 2012.0F)
                        suppliedElement.moveTo(position)
                        suppliedElement.setAnchor(position)
                    }
                    val sourceBitmap = imageSource.bitmap
                    if (sourceBitmap != null) {
                        // Scales the larger side to 500. Example: a 1000 by 400 bitmap gives 500 /
                        // 1000 = 0.5.
                        imageElement.scale = 500.0F / max(sourceBitmap.width, sourceBitmap.height)
                    }
                    imageElement.refresh()
                    suppliedElement.endLayout()
                }
                suppliedElement.refresh()
            } else if (suppliedElement is Branch && allowSort) {
                map.graphicModule.setLocked(true)
                Branch.recalculate(suppliedElement)
                sortBranchInBackground(suppliedElement, false, true)
            }
            map.invalidate()
            map.modified = true
            return imageElement
        } catch (e: NullPointerException) {
            // Errors after the image was added still return it, since it is already in the node's
            // list.
            return imageElement
        } catch (e: Exception) {
            e.printStackTrace()
            return imageElement
        }
    }

    /***************************************************************************
     *
     * CALLED FROM OTHER CLASSES
     *
     **************************************************************************/

    /** True while a move/edit mode other than the plain map mode is active. */
    val isEditing: Boolean
        get() = editMode != EditMode.MAP

    /** The refinement search terms handed to the suggestion window for highlighting. */
    val updateOrderInfo: List<String>
        get() = searchTextList ?: ArrayList()

    /** The refinement search terms the renderer highlights. */
    fun getSearchTerms(): ArrayList<String>? = searchTextList

    /** The suggestion window (Map reads it through this call). */
    fun suggestInfoWindow(): SuggestInfoWindow = suggestInfoWindow

    /** Hides the suggestion window (= clearSuggestion). */
    fun hideSuggestInfoWindow() = clearSuggestion()

    /** Reports the statistics of the opened map. */
    fun logMapStats(bundle: Bundle) {
        firebaseModule.C("openMap", bundle)
    }

    /** Writes the map as a PDF off the main thread and offers it in a share chooser. */
    fun exportMapText() {
        CoroutineScope(Dispatchers.Default).launch { StatsExportJob(5, map).run() }
    }

    /** Adds the text (split into words, quoted phrases kept whole) as branches under the element. */
    fun addBranchTo(element: AbstractNode, text: String) {
        Map.splitTextInto(element, text)
    }

    /** Lays out the element after tags (keywords) were added under it, then sorts. */
    fun onTagsAdded(element: AbstractNode) {
        // A Branch is re-laid out from its root and sorted; for the root, each top branch, cast to
        // Branch, gets its length updated and is re-laid out before the whole map is arranged with
        // fitToScreen on.
        try {
            when (element) {
                is Branch -> {
                    Branch.relayoutChildren(element.getRoot())
                    sortBranchInBackground(element, false, true)
                }

                is RootBranch -> {
                    element.updateLayout()
                    element.children.forEach {
                        (it as Branch).updateLength()
                        Branch.relayoutChildren(it)
                    }
                    sortMapInBackground(false, false, true, false)
                }
            }
            // The redraw and the modified flag are skipped when the relayout throws.
            map.invalidate()
            map.modified = true
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /** Snapshot mode on while the whole map is arranged. */
    suspend fun onArrangeStarted() {
        // coroutineScope suspends until every coroutine the task starts in this scope has
        // completed.
        coroutineScope { MapEditTask(this@MapEditActivity, 0).invoke(this) }
    }

    /** Snapshot mode off, map unlocked and redrawn after the whole map was arranged. */
    suspend fun onArrangeFinished() {
        coroutineScope { MapEditTask(this@MapEditActivity, 1).invoke(this) }
        // The map is unlocked and redrawn only after the task's coroutines have finished.
        map.graphicModule.setLocked(false)
        map.invalidate()
    }

    /** Centres the map once an arrangement will change it. */
    fun notifyMapWillChange() {
        // Runs the same callback code 3 that handleIncomingIntent passes when creating a map
        // without a URL.
        MapEditCallback(this, 3).invoke()
    }

    companion object {

        @JvmField
        val DEFAULT_FLAGS = 0

        /**
         * Must match the literal 4 openMap passes to startActivityForResult, or onActivityResult
         * will not merge the changed-map list.
         */
        const val REQUEST_OPEN_MAP = 4
        private const val REQUEST_SELECT_IMAGE = 5

        /** sortBranchInBackground(branch, false, true) for Java callers; mask is unused. */
        @JvmStatic
        fun requestBranchSort(activity: MapEditActivity, branch: Branch, mask: Int) {
            activity.sortBranchInBackground(branch, false, true)
        }

        /** sortBranchInBackground(branch, false, true) after an edit of the branch; mask is unused. */
        @JvmStatic
        fun focusElement(activity: MapEditActivity, branch: Branch, mask: Int) {
            activity.sortBranchInBackground(branch, false, true)
        }

        /***************************************************************************
         *
         * BALANCE BRANCH
         *
         **************************************************************************/

        @JvmStatic
        fun balanceBranch(branch: Branch): Boolean {
            // Detaches every childless branch under branch, then checks the first fork's children
            // against a total angle limit of 5/4 pi (about 3.93). Returns true when something was
            // detached or the limit was still exceeded after trying; any exception, such as a
            // descendant that is not a Branch or no fork at all, is printed and the result so far
            // is returned.
            var isChanged = false
            var hasClockwiseAngle = false
            try {
                // Visit the sub-branches in reverse order.
                val newReverseList = branch.descendants(false).asReversed().map { it as Branch }

                val childlessBranchList = newReverseList
                    .filter { it.isChildless() }
                for (sibling in childlessBranchList) {
                    sibling.detach()
                }
                isChanged = childlessBranchList.isNotEmpty()

                // Finds the first sub-branch that has more than one child.
                val forkBranch = branch.descendants(false)
                    .map { it as Branch }
                    .first { it.children.size > 1 }

                var angleSum = forkBranch.children
                    .map { it as Branch }
                    .map { computeBranchAngle(it) }
                    .sum()

                // If the combined angle is too large, process the children from the last one
                // until it drops below the limit.
                if (angleSum > PI * 5 / 4) {
                    var isReduced = false
                    for (sibling in forkBranch.children.reversed().map { it as Branch }) {
                        val angle = computeBranchAngle(sibling)
                        sibling.detach()
                        angleSum -= angle
                        if (angleSum < PI * 5 / 4) {
                            isReduced = true
                            break
                        }
                    }
                    // Reaching the end without dropping below the limit sets the second reason for
                    // returning true.
                    if (!isReduced) {
                        hasClockwiseAngle = true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return isChanged || hasClockwiseAngle
        }

        /***************************************************************************
         *
         * COMPUTE BRANCH ANGLE
         *
         **************************************************************************/

        @JvmStatic
        fun computeBranchAngle(branch: Branch): Float {
            // Builds one vector from the branch start to each descendant's attach point and
            // measures them against the branch's own start-to-end vector with
            // SuggestHelper.angleBetween.
            val vectorList = branch.descendants(false)
                .map { Vector(branch.start, it.attachPoint()) }

            return SuggestHelper.angleBetween(
                vectorList,
                Vector(branch.start, branch.end)
            ).angle
        }

        /***************************************************************************
         *
         * SWAP BRANCH WITH PARENT
         *
         **************************************************************************/

        @JvmStatic
        fun swapBranchWithParent(branch: Branch) {
            // Swaps only text, link, text colour and style between a branch and its parent;
            // children, images, positions and branch colours stay where they are. The parent must
            // be a Branch, or the cast throws. Example: a child "Fruit" under "Apple" becomes
            // "Apple" under "Fruit".
            val parent = branch.parent as Branch
            val branchName = branch.text
            val parentName = parent.text
            val branchTerm = branch.link
            val parentTerm = parent.link
            val branchColor = branch.textColor
            val parentColor = parent.textColor
            val branchStyle = branch.style
            val parentStyle = parent.style
            parent.changeText(branchName)
            parent.changeLink(branchTerm)
            parent.textColor = branchColor
            parent.style = branchStyle
            branch.changeText(parentName)
            branch.changeLink(parentTerm)
            branch.textColor = parentColor
            branch.style = parentStyle
            // Both branches are marked changed so a following sort picks up the new text sizes.
            branch.markChanged(true)
            parent.markChanged(true)
        }

        /***************************************************************************
         *
         * REORDER BRANCH ON TOUCH
         *
         **************************************************************************/

        @JvmStatic
        fun reorderBranchOnTouch(activity: MapEditActivity, ev: MotionEvent) {
            // Do not reorder a child element if it is already doing so.
            if (activity.mScaleDetector.isInProgress) return
            // Skips while a pinch is in progress or a branch sort is still running, and ignores
            // the root; otherwise the map is locked before the touch is checked.
            val task = activity.sortTask
            if (task != null && !task.isDone) return
            val element = activity.map.cursorElement as? AbstractNode ?: return
            if (element is RootBranch) return
            activity.map.graphicModule.setLocked(true)

            // Find the cursor element and its parent.
            val branch = element as Branch
            val parent = branch.parent
            val parentList = parent.children
            val branchCount = parentList.size
            val branchIndex = parentList.indexOf(branch)

            // Find the touch position relative to the branch.
            val eventPoint = activity.screenToMapPoint(ev.x, ev.y)
            // The touch is projected onto the branch line; a position outside 0 to 1 lies beyond
            // the branch's ends and leaves the move mode.
            val projection =
                SuggestHelper.project(eventPoint, branch.start, branch.end)

            // Leave the move mode if the touch is beside the branch.
            if (projection.position < 0F || projection.position > 1F) {
                activity.resetToMapMode()
                return
            }

            // Check on which side of the branch the touch is.
            var side = projection.side
            // A reversed top branch flips the side so the same visual side maps to the same
            // direction in the list.
            if (branch.topBranch().isReversed()) {
                side *= -1F
            }
            // Example: the branch at index 2 of 4 with side -0.5 swaps with index 1; at index 0 or
            // the last index the matching move is skipped.
            if (side < 0F) {
                // Swap branch with the previous sibling.
                if (branchIndex > 0) {
                    val tmpBranch = parentList[branchIndex - 1]
                    parentList[branchIndex - 1] = branch
                    parentList[branchIndex] = tmpBranch
                }
            } else {
                // Swap branch with the next sibling.
                if (branchIndex < branchCount - 1) {
                    val tmpBranch = parentList[branchIndex + 1]
                    parentList[branchIndex + 1] = branch
                    parentList[branchIndex] = tmpBranch
                }
            }
            // The sort is requested even when no swap was possible at either end of the list.
            activity.sortBranchInBackground(branch, false, true)
        }

        /***************************************************************************
         *
         * ZOOM AROUND POINT
         *
         **************************************************************************/

        /**
         * focal is the point on which the zoom will be anchored
         */
        @JvmStatic
        fun zoomAroundPoint(activity: MapEditActivity, focal: PointF, currentScale: Float, newScale: Float) {
            // Scrolls so that the focal point stays in place after the scale changes from
            // currentScale to newScale. Example: focal x 200 past the pivot, scale 1 to 2 gives
            // 200 - 200 * 1 / 2 = 100 pixels of scroll.
            val focalX = focal.x - activity.map.graphicModule.pivot.x
            val focalY = focal.y - activity.map.graphicModule.pivot.y
            val scrollByX = (focalX - focalX * currentScale / newScale).toInt()
            val scrollByY = (focalY - currentScale * focalY / newScale).toInt()
            activity.map.scrollBy(scrollByX, scrollByY)
            activity.map.graphicModule.update()
        }
    }
}
