/*
 * Shows the user's maps in a RecyclerView inside a pull-to-refresh layout and runs batch actions
 * on a selection of them. onCreateView builds the adapter and a layout manager whose column count
 * comes from SuggestHelper; that layout manager is rebuilt only when the count changes or a
 * rebuild is forced. Refreshes and tag changes run a FilterTask on a background thread while the
 * refresh spinner shows. The duplicate, tag, rating and removal actions each open a dialog whose
 * callbacks carry the action mode and this fragment. A map created or edited in MapEditActivity
 * comes back through onActivityResult, where updateItem reads it again from its file and may
 * re-sort the list after a delay.
 */
package elrevo.gemmorg.ui

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.util.AndroidRuntimeException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import elrevo.gemmorg.MapEditActivity
import elrevo.gemmorg.MapManageActivity
import elrevo.gemmorg.lite.R
import elrevo.gemmorg.ui.spannedgridlayoutmanager.SpannedGridLayoutManager
import app.html.ConnectionUtil
import app.ui.MapListUpdateListener
import app.ui.EmptyMarkerInterface
import app.html.MapFiles
import app.html.MapListMode
import app.html.SuggestHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tasks.FilterTask
import app.ui.CallbackAction
import app.ui.DuplicateMapDialog
import app.ui.GridSpacingDecoration
import app.ui.MapBatchAction
import app.ui.MapListAdapter
import app.ui.RatingDialog
import app.ui.RemoveMapConfirmDialog
import app.ui.SearchTaskAction
import app.ui.SortOrder
import app.ui.TagSortDialog
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** The staggered layouts' tile image is the same view as the grid's. */
typealias StaggeredImageView = RecyclerImageView

/**
 * The host must be a MapManageActivity that also implements EmptyMarkerInterface and
 * MapListUpdateListener, because many methods cast mInterface or the activity to those types.
 */
class RecyclerViewFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener
{
    companion object
    {
        // Holds the fragment whose view was created most recently in onCreateView, so code outside
        // the fragment can reach the list; nothing here clears it.
        var instance : RecyclerViewFragment? = null

        // Drops selected tags that no longer exist in the stored maps and reloads the list only
        // when that leaves no tag selected.
        fun checkChangesTagList(fragment : RecyclerViewFragment)
        {
            FirebaseCrashlytics.getInstance().log("RecyclerViewFragment: " + "checkChangesTagList")

            var isTagRemoved = false
            // The current tag list is read again from the map files, so tags whose maps were
            // removed or edited no longer appear in it.
            val updatedTagList = MapFiles.listTags(fragment.getMapActivity(), MapListMode.SIZE)
            val activity = fragment.mInterface as MapManageActivity

            // The flag records whether anything was dropped, so a selection that was already empty
            // does not trigger a reload.
            activity.mSelectedTags.removeIf {selectedTag ->
                if (!updatedTagList.contains(selectedTag))
                {
                    isTagRemoved = true
                    true
                }
                else false
            }

            // For example, if only "a" was selected and no map still has "a", the selection
            // becomes empty and the list is filtered again with no tags selected.
            if (isTagRemoved && activity.mSelectedTags.size == 0) {
                fragment.filterRecyclerView(activity.mSelectedTags, activity.mTags)
                return
            }
        }

        // Fades a view over duration milliseconds: with reverse false it goes from alpha 1 to 0,
        // and with reverse true from 0 to 1.
        fun setAnimation(duration : Int, view : View, reverse : Boolean)
        {
            FirebaseCrashlytics.getInstance().log("RecyclerViewFragment: " + "setAnimation")

            val newAlpha = if (!reverse) 0f else 1f
            val destAlpha = if (!reverse) 1f else 0f
            // An AndroidRuntimeException from starting the animator is swallowed, so the caller
            // goes on and the view keeps its current alpha.
            try {
                ObjectAnimator.ofFloat(view, "Alpha", destAlpha, newAlpha).apply {
                    this.duration = duration.toLong()
                }.start()
            }
            catch (_ : AndroidRuntimeException) {

            }
        }
    }

    lateinit var mActivity : MapManageActivity
    lateinit var mInterface : EmptyMarkerInterface
    lateinit var mRecyclerView : RecyclerView
    lateinit var mAdapter : MapListAdapter
    // Result of the last submitted FilterTask; filterRecyclerView checks it so that only one
    // filter runs at a time.
    private var pendingFilter : Future<*>? = null
    @JvmField var updateListener : MapListUpdateListener? = null
    lateinit var swipeRefreshLayout : SwipeRefreshLayout
    // Last value asked of setSwipeRefreshing; the delayed post reads it when it runs, not when it
    // is posted.
    var isRefreshing = false
    // While a selection is in progress, the batch action methods return early if they get no
    // action mode.
    @JvmField var isSelecting = false
    @JvmField var actionMode : androidx.appcompat.view.ActionMode? = null
    // Only read by updateItem here: when it is empty and no tag is selected, maps with a tag
    // starting with "-" are kept out of the list.
    @JvmField val tagFilters = arrayListOf<String>()
    // Files of maps that updateItem added to the adapter because they were not yet in the list.
    var addedFiles = arrayListOf<File>()
    // Despite its name, holds the last column count applied; -1 makes the first
    // setFixedColumnWidth call always build a layout manager.
    private var fixedColumnWidth = -1

    /**
     * Pull to refresh reloads the list with the current selection.
     */
    override fun onRefresh() {
        FirebaseCrashlytics.getInstance().log("RecyclerViewFragment: " + "onRefresh")

        // Uses the activity's current selection, so a pull reloads the same filter rather than
        // clearing it.
        filterRecyclerView(getMapActivity().mSelectedTags, getMapActivity().mTags)
    }

    /**
     * Ends the selection mode, if one is running.
     */
    fun setActive(active : Boolean) {
        // Only deactivation has an effect; passing true does nothing.
        if (!active) actionMode?.finish()
    }

    fun showProgressBar() {
        setSwipeRefreshing(true)
    }

    override fun onResume() {
        FirebaseCrashlytics.getInstance().log("RecyclerViewFragment: " + "onResume")

        super.onResume()
        // Not forced, so the layout is rebuilt only when the column count has changed since it was
        // last set, for example after a rotation.
        setFixedColumnWidth(false)
    }

    fun actionModeDuplicate(actionMode : androidx.appcompat.view.ActionMode?, mapIds : List<String>) {
        FirebaseCrashlytics.getInstance().log("RecyclerViewFragment: " + "actionModeDuplicate")

        // The same guard opens each batch action: a call with no action mode while selecting is
        // ignored, but a call outside selection mode may pass a null action mode.
        if (actionMode == null && isSelecting) return

        val duplicateMapConfirmDialog = DuplicateMapDialog()
        // Confirming runs the batch action on every id in mapIds, and cancelling hands the action
        // mode back through CallbackAction.
        duplicateMapConfirmDialog.setPositiveListener(MapBatchAction(mapIds, this, actionMode, 0))
        duplicateMapConfirmDialog.setNegativeListener(CallbackAction(actionMode, 0))

        val bundle = Bundle()
        bundle.putStringArrayList("mapIdList", ArrayList(mapIds))
        duplicateMapConfirmDialog.arguments = bundle

        val fm : FragmentManager = getMapActivity().supportFragmentManager
        duplicateMapConfirmDialog.show(fm, "duplicateMapConfirmDialog")
    }

    fun actionModeManageTags(actionMode : androidx.appcompat.view.ActionMode?, selectedMapIdList : List<String>) {
        FirebaseCrashlytics.getInstance().log("RecyclerViewFragment: " + "actionModeManageTags")

        if (actionMode == null && isSelecting) return

        // The dialog receives two lists: tags that every selected map has, and tags that only some
        // of them have.
        val tagSortDialog = TagSortDialog()
        tagSortDialog.onConfirmCallback = SearchTaskAction(selectedMapIdList, this, tagSortDialog, actionMode, 0)
        tagSortDialog.onCancelCallback = CallbackAction(actionMode, 2)

        try {
            val tagFrequency = mutableMapOf<String, Int>()

            val mapFiles = selectedMapIdList.map { mapId -> MapFiles.getMapFile(getMapActivity(), mapId) }
            // Each map's tags become a set, so a tag repeated inside one map counts once for that
            // map.
            val tags = mapFiles.map { file -> MapFiles.readTags(file).toHashSet() }
            val allTags = tags.flatten()

            for (tag in allTags) {
                tagFrequency[tag] = tagFrequency.getOrDefault(tag, 0) + 1
            }

            val fullTags = mutableListOf<String>()
            val partialTags = mutableListOf<String>()
            val tagCount = selectedMapIdList.size

            // For example, with three maps selected, a tag found in all three goes to fullTags and
            // a tag found in two goes to partialTags.
            for ((tag, appearanceCount) in tagFrequency) {
                if (appearanceCount == tagCount) fullTags.add(tag) else partialTags.add(tag)
            }

            val bundle = Bundle()
            bundle.putStringArrayList("tagList", fullTags as ArrayList<String>)
            bundle.putStringArrayList("halfTagList", partialTags as ArrayList<String>)
            tagSortDialog.arguments = bundle

            val fm : FragmentManager = getMapActivity().supportFragmentManager
            tagSortDialog.show(fm, "tagDialog")
        }
        catch (e : Exception)
        {
            // Any failure reading the map files is printed and no dialog is shown.
            e.printStackTrace()
        }
    }

    fun actionModeRating(actionMode : androidx.appcompat.view.ActionMode?, selectedMapIdList : List<String>) {
        FirebaseCrashlytics.getInstance().log("RecyclerViewFragment: " + "actionModeRating")

        if (actionMode == null && isSelecting) return

        val rateDialog = RatingDialog()
        rateDialog.onRated = SearchTaskAction(rateDialog, selectedMapIdList, this, actionMode)
        rateDialog.onDismissed = CallbackAction(actionMode, 3)

        try {
            // The dialog starts at the first selected map's rating; with an empty list, first()
            // throws, and the catch prints the error and shows no dialog.
            val rating = MapFiles.readRating(MapFiles.getMapFile(getMapActivity(), selectedMapIdList.first()))

            val bundle = Bundle()
            bundle.putInt("rating", rating)
            rateDialog.arguments = bundle

            val fm : FragmentManager = getMapActivity().supportFragmentManager
            rateDialog.show(fm, "rateDialog")
        }
        catch (e : Exception)
        {
            e.printStackTrace()
        }
    }

    fun actionModeRemoveMap(actionMode : androidx.appcompat.view.ActionMode?, mapIds : List<String>) {
        FirebaseCrashlytics.getInstance().log("RecyclerViewFragment: " + "actionModeRemoveMap")

        if (actionMode == null && isSelecting) return

        val removeMapConfirmDialog = RemoveMapConfirmDialog()
        removeMapConfirmDialog.onConfirm = MapBatchAction(mapIds, this, actionMode, 1)
        removeMapConfirmDialog.onCancelled = CallbackAction(actionMode, 1)

        val bundle = Bundle()
        bundle.putStringArrayList("mapIdList", ArrayList(mapIds))
        removeMapConfirmDialog.arguments = bundle

        val fm : FragmentManager = getMapActivity().supportFragmentManager
        removeMapConfirmDialog.show(fm, "removeMapConfirm")
    }

    // Clears the tag selection and reloads when it leaves the list empty, so the user is not left
    // looking at an empty filtered view.
    fun checkChangesMapList()
    {
        FirebaseCrashlytics.getInstance().log("RecyclerViewFragment: " + "checkChangesMapList")
        try {
            val selectedTags = (mInterface as MapManageActivity).mSelectedTags
            if (mAdapter.mapIdList.size == 0 && selectedTags.size > 0)
            {
                selectedTags.clear()
                filterRecyclerView(selectedTags, (mInterface as MapManageActivity).mTags)
            }
        }
        catch (e : Exception)
        {
            // Errors, such as mAdapter or mInterface not yet set, are printed and ignored.
            e.printStackTrace()
            return
        }
    }

    fun filterRecyclerView(selectedTagList : List<String>, relatedTagList : List<String>)
    {
        FirebaseCrashlytics.getInstance().log("RecyclerViewFragment: " + "filterRecyclerView")

        // A request that arrives while a filter is still running is dropped, not queued; for
        // example, two pulls in quick succession start only one FilterTask.
        if (pendingFilter?.isDone == false) return
        // The spinner and the fade are started before the task is submitted, so they are running
        // while FilterTask works on the background thread.
        setSwipeRefreshing(true)
        setAnimation(150, mRecyclerView, false)
        pendingFilter?.cancel(true)
        // Each filter gets its own single-thread executor, so filters never share a worker queue;
        // it is shut down once the filter is submitted, so its thread ends with the filter.
        val executor = Executors.newSingleThreadExecutor()
        pendingFilter = executor.submit(FilterTask(this, selectedTagList, relatedTagList, 1))
        executor.shutdown()
    }

    fun getMapActivity() : MapManageActivity
    {
        return mActivity
    }

    // Opens MapEditActivity to create a map with optional prefilled text, image, link and tags,
    // unless the map limit has been reached.
    fun newMap(text: String? = null, data: Bitmap? = null, url: String? = null, autoMapping : Boolean = false, tagList: List<String> = emptyList()) : Unit
    {
        FirebaseCrashlytics.getInstance().log("RecyclerViewFragment: " + "newMap")

        if (MapFiles.isMapLimitReached(getMapActivity())) return

        val intent = Intent(getMapActivity(), MapEditActivity::class.java)
        intent.apply {
            // The id "newMap" marks the request as a new map and not an edit of an existing one.
            putExtra("mapId", "newMap")
            putExtra("text", text)
            putExtra("data", data)
            putExtra("url", url)
            putExtra("autoMapping", autoMapping)
            putStringArrayListExtra("tagList", ArrayList(tagList))
        }
        // Request code 2 is the one onActivityResult waits for to load the saved map into the
        // list.
        startActivityForResult(intent, 2)
    }

    /**
     * A new map from shared content: [title] becomes the map's text, [text] its link text.
     */
    fun newMapWithDefaults(title: String? = null, bitmap: Bitmap? = null, text: String? = null, tags: List<String> = emptyList()) =
        newMap(text = title, data = bitmap, url = text, tagList = tags)

    // Stores the host as both interfaces; if either cast fails, a ClassCastException is thrown
    // that names the context and the missing interface.
    private fun attachInterfaces(context : Context?) : Unit {
        mInterface = try
        {
            context as EmptyMarkerInterface
        }
        catch (e: ClassCastException)
        {
            throw ClassCastException(context.toString() + " must implement EmptyMarkerInterface")
        }

        updateListener = try
        {
            context as MapListUpdateListener
        }
        catch (e: ClassCastException)
        {
            throw ClassCastException(context.toString() + " must implement MapListUpdateListener")
        }
    }

    // Rebuilds the layout manager when SuggestHelper's column count differs from the one last
    // applied, or always when forceRefresh is true.
    fun setFixedColumnWidth(forceRefresh: Boolean = false) {
        FirebaseCrashlytics.getInstance().log("RecyclerViewFragment: " + "setFixedColumnWidth")

        try {
            val newColumnCount = SuggestHelper.columnCount(getMapActivity(), false)
            // The count is stored only after setLayoutManager succeeds, so a failed rebuild is
            // tried again on the next call.
            if (newColumnCount == fixedColumnWidth && !forceRefresh) return
            setLayoutManager(newColumnCount)
            fixedColumnWidth = newColumnCount
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
    }

    // Replaces the RecyclerView's layout manager with one using columnCount columns and sets the
    // adapter again.
    fun setLayoutManager(columnCount: Int)
    {
        FirebaseCrashlytics.getInstance().log("RecyclerViewFragment: " + "setLayoutManager")

        for (r in 0..mAdapter.mapIdList.size)
        {
            // Positions with no bound holder are skipped; only holders on screen have image loads
            // to stop.
            val holder = mRecyclerView.findViewHolderForAdapterPosition(r) ?: continue
            val imageView = holder.itemView.findViewById<RecyclerImageView>(R.id.imageView)
            if (imageView != null)
            {
                val future = imageView.loadFuture
                // Pending image loads and their callbacks are cancelled before the layout changes,
                // so they do not finish into views that are about to be rebound.
                if (future != null) future.cancel(true)
                val callback = imageView.callback
                if (callback != null) callback.remove(imageView.currentPath ?: "")
            }
        }

        // Layout types 3 and 4 are shown as a staggered grid, all others as a spanned grid
        when (SuggestHelper.loadLayoutType(getMapActivity()).ordinal)
        {
            3, 4 -> {
                // Padding is in dp: for example, at density 2.0 the staggered grid gets 32 px on
                // each side and the spanned grid gets 16 px.
                val scale = 16f * resources.displayMetrics.density
                mRecyclerView.setPadding(scale.toInt(), scale.toInt(), scale.toInt(), scale.toInt())
                mRecyclerView.setLayoutManager(object : StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL)
                {
                    override fun supportsPredictiveItemAnimations() = true
                })
            }
            else -> {
                val scale = 8f * resources.displayMetrics.density
                mRecyclerView.setPadding(scale.toInt(), scale.toInt(), scale.toInt(), scale.toInt())
                mRecyclerView.setLayoutManager(object : SpannedGridLayoutManager(columnCount)
                {
                })
            }
        }
        // The adapter learns the span count before it is attached again, so items are bound for
        // the new number of columns.
        mAdapter.spanCount = columnCount
        mRecyclerView.setAdapter(mAdapter)
    }

    private fun setRecyclerViewAdapter()
    {
        FirebaseCrashlytics.getInstance().log("RecyclerViewFragment: " + "setRecyclerViewAdapter")

        // Installs a bind hook that connects each tile's image view to the adapter and stops the
        // holder from being recycled while its file is still loading.
        mAdapter.setOnBindViewHolder {holder ->
            val imageView = holder.imageView
            when (SuggestHelper.loadLayoutType(getMapActivity()).ordinal)
            {
                3, 4 -> {
                    // Holders whose image view is not the expected type are left unchanged.
                    val staggeredImageView = imageView as? StaggeredImageView ?: return@setOnBindViewHolder
                    staggeredImageView.mAdapter = mAdapter
                    holder.setIsRecyclable(!staggeredImageView.isFileLoading())
                }
                else -> {
                    val recyclerImageView = imageView as? RecyclerImageView ?: return@setOnBindViewHolder
                    recyclerImageView.mAdapter = mAdapter
                    holder.setIsRecyclable(!recyclerImageView.isFileLoading())
                }
            }
        }
    }

    fun setSwipeRefreshing(value : Boolean)
    {
        FirebaseCrashlytics.getInstance().log("RecyclerViewFragment: " + "setSwipeRefreshing")

        isRefreshing = value
        // Turning the spinner on waits 300 ms and turning it off is posted at once; for example,
        // on at 0 and off at 100 leaves the spinner off, because the 300 ms post reads
        // isRefreshing, which is false by then.
        val delay = if (value) 300 else 0
        swipeRefreshLayout.postDelayed({ swipeRefreshLayout.isRefreshing = isRefreshing }, delay.toLong())
    }

    fun sort(sortOrder : SortOrder, delay : Long)
    {
        FirebaseCrashlytics.getInstance().log("RecyclerViewFragment: " + "sort")
        // The sort runs on the current thread's looper after delay milliseconds.
        Handler().postDelayed(SortRunnable(this , 9, sortOrder), delay)
    }

    // Loads one map's title, rating, timestamp and tags from its .gmz file into the list: it adds
    // the map if it is missing and removes it if the active filter excludes it.
    fun updateItem(mapId : String) : Unit {
        val methodName = "updateItem: $mapId"
        FirebaseCrashlytics.getInstance().log("RecyclerViewFragment: " + methodName)

        try {
            val adapterItems = mAdapter.mapIdList
            val itemIndex = adapterItems.map { it.mapId }.indexOf(mapId)
            val mapFile = File(MapFiles.getMapDirectory(getMapActivity()), "$mapId.gmz")
            val mapTitle = MapFiles.readTitle(mapFile)
            val rating = MapFiles.readRating(mapFile)
            val timestamp = MapFiles.readTimestamp(mapFile)
            var index = itemIndex
            if (index == -1) {
                mAdapter.addItem(mapTitle, mapId, rating, timestamp)
                // A newly added map is appended, so its index is the last position.
                index = mAdapter.mapIdList.size - 1
                addedFiles.add(mapFile)
            }

            val mapTags = MapFiles.readTags(mapFile)
            val selectedTags = (mInterface as MapManageActivity).mSelectedTags

            // With tags selected, the map stays only if at least one of its tags is selected; for
            // example, with "a" selected, a map tagged "b", "c" is removed.
            if (selectedTags.size > 0) {
                val anySelectedTag = mapTags.any { tag -> selectedTags.contains(tag) }
                if (!anySelectedTag) {
                    mAdapter.removeItem(index)
                    return
                }
            }
            else if (tagFilters.isEmpty()) {
                val hasExcludedTags = MapFiles.readTags(mapFile).any { tag ->
                    tag.startsWith("-")
                }
                if (hasExcludedTags) {
                    mAdapter.removeItem(index)
                    return
                }
            }

            // A map that passes the filter gets the values read from its file, and the list is
            // re-sorted 600 ms later unless the order is random.
            val mapItem = mAdapter.mapIdList[index]
            mapItem.mapTitle = mapTitle
            mAdapter.mapIdList[index].rating = rating
            mAdapter.mapIdList[index].timestamp = timestamp
            if ((mInterface as MapManageActivity).mSortOrder != SortOrder.RANDOM) {
                sort((mInterface as MapManageActivity).mSortOrder, 600)
            }
        }
        catch (_: NullPointerException) {

        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode : Int, resultCode : Int, data : Intent?)
    {
        FirebaseCrashlytics.getInstance().log("RecyclerViewFragment: " + "onActivityResult")
        // Only request code 2, which newMap uses, is handled, and only for a successful result
        // that carries data.
        if (resultCode == Activity.RESULT_OK && requestCode == 2 && data != null) {
            try {
                val extras = data.extras
                if (extras != null) {
                    val mapId = extras.getString("mapId", "")
                    // The map is recorded as recently viewed before the list is updated, so a
                    // recently viewed sort sees it.
                    ConnectionUtil.addToList(getMapActivity(), "recently_viewed", mapId)
                    // The edited or new map is read again into the list, with a fresh thumbnail.
                    getMapActivity().remove(mapId)
                    updateItem(mapId)
                    mAdapter.notifyDataSetChangedWithNoAnimation()
                    if ((mInterface as MapManageActivity).mSortOrder == SortOrder.RECENTLY_VIEWED) {
                        // The re-sort runs only for the recently viewed order, after 150 ms.
                        sort((mInterface as MapManageActivity).mSortOrder, 150)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onAttach(activity : Activity)
    {
        FirebaseCrashlytics.getInstance().log("RecyclerViewFragment: " + "onAttach(Activity)")

        super.onAttach(activity)
        attachInterfaces(activity)
    }

    override fun onAttach(context : Context)
    {
        FirebaseCrashlytics.getInstance().log("RecyclerViewFragment: " + "onAttach(Context)")

        super.onAttach(context)
        attachInterfaces(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        FirebaseCrashlytics.getInstance().log("RecyclerViewFragment: " + "onCreateView")

        // If the host is not a MapManageActivity, no view is created and the lateinit fields stay
        // unset.
        mActivity = activity as? MapManageActivity
            ?: return null
        val fragmentView = inflater.inflate(R.layout.recycler_view_fragment, container, false)

        swipeRefreshLayout = fragmentView.findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener(this)
        swipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark, R.color.secondary, R.color.star)

        instance = this

        mAdapter = MapListAdapter(getMapActivity())
        // Animation is skipped for the first load, so the initial items appear without
        // transitions.
        mAdapter.setSkipAnimation(true)

        mRecyclerView = fragmentView.findViewById(R.id.recyclerView)
        mRecyclerView.setAdapter(mAdapter)
        mRecyclerView.addItemDecoration(GridSpacingDecoration(getMapActivity(), false))

        setRecyclerViewAdapter()
        // Forced because the view was just created and needs a layout manager whatever column
        // count was stored before.
        setFixedColumnWidth(true)
        return fragmentView
    }
}
