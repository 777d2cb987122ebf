/*
 * Keeps an ordered list of map entries and binds each one to a tile in a RecyclerView. Binding
 * starts a background thumbnail load with a fade-in, then sets the rating stars, selection cursor
 * and title, and under SpannedGridLayoutManager a tile span. `onAttachedToRecyclerView` must run
 * before any create or bind, because both read the lateinit `mRecyclerView`. `setOnBindViewHolder`
 * must be called before the first holder is created. `addItem`, `removeItem` and `sortItems`
 * change `items` without notifying, so the caller must notify afterwards; `clearCursor`,
 * `selectAll` and `notifyDataSetChangedWithNoAnimation` notify by themselves.
 */
package app.ui

import android.app.Activity
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.html.SuggestHelper
import app.spannedgrid.SpanLayoutParams
import app.spannedgrid.SpanSize
import com.google.firebase.crashlytics.FirebaseCrashlytics
import elrevo.gemmorg.MapManageActivity
import elrevo.gemmorg.lite.R
import elrevo.gemmorg.telemetry.MapSelectionCallback
import elrevo.gemmorg.ui.spannedgridlayoutmanager.SpannedGridLayoutManager
import kotlin.NoWhenBranchMatchedException
import java.util.concurrent.Executors

/** The tile's post-layout step (variant 1 caps the rating width) is a ViewAction. */
typealias ViewPostTask = ViewAction

class MapListAdapter(@JvmField val activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Adapter positions index straight into this list, so any change made outside the notifying
     * methods leaves the RecyclerView stale until the caller notifies.
     */
    @JvmField val items: ArrayList<MapListItem> = ArrayList()
    private val inflater: LayoutInflater = activity.getSystemService("layout_inflater") as LayoutInflater
    
    /**
     * Assigned in onAttachedToRecyclerView; reading it before the adapter is attached throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mRecyclerView: RecyclerView
    /**
     * Runs once for each newly created holder in onCreateViewHolder, not on every bind, and must
     * be set before the first holder is created.
     */
    lateinit var functionOnBindViewHolder: (MapViewHolder) -> Unit
    
    /**
     * Read only when computing spans for SpannedGridLayoutManager; a value of 2 makes every tile
     * 1x1.
     */
    var spanCount: Int = 0
    /**
     * Once notifyDataSetChangedWithNoAnimation sets this, it stays true until setSkipAnimation
     * changes it, so later binds also skip the fade.
     */
    @JvmField var skipAnimation: Boolean = false

    /** The list's items (the name the fragment uses). */
    val mapIdList: ArrayList<MapListItem>
        get() = items

    fun setSkipAnimation(value: Boolean) {
        skipAnimation = value
    }

    override fun getItemCount(): Int = items.size

    /**
     * The id is derived from mapId rather than from the position, so a map keeps the same id after
     * sorting or shuffling.
     */
    override fun getItemId(position: Int): Long = items[position].mapId.hashCode().toLong()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.mRecyclerView = recyclerView
        // A new layout change listener is registered each time the adapter is attached to a
        // RecyclerView.
        recyclerView.addOnLayoutChangeListener(AdapterLayoutChangeListener(0, this))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as MapViewHolder
        val itemView = viewHolder.itemView
        val mapId = items[position].mapId
        
        val layoutManager = mRecyclerView.layoutManager
        if (layoutManager != null) {
            val isSpannedLayout = layoutManager is SpannedGridLayoutManager
            val isStaggeredLayout = layoutManager is StaggeredGridLayoutManager
            
            // Spanned layouts get a 600 ms delay and a 600 ms fade, and so do layouts that are
            // neither spanned nor staggered; staggered layouts get 100 ms and 300 ms.
            val delay = if (isSpannedLayout || !isStaggeredLayout) 600L else 100L
            val duration = if (!isSpannedLayout && isStaggeredLayout) 300L else 600L
            
            // Staggered tiles fade the whole item view, while the other layouts fade only the
            // image.
            val imageViewTarget = if (isSpannedLayout) {
                itemView.findViewById<View>(R.id.imageView)
            } else if (isStaggeredLayout) {
                itemView
            } else {
                itemView.findViewById<View>(R.id.imageView)
            }

            val recyclerImageView = viewHolder.imageView
            
            try {
                // Cancel any pending load tasks for this view
                if (recyclerImageView.loadFuture != null && !recyclerImageView.loadFuture!!.isDone) {
                    recyclerImageView.loadFuture?.cancel(true)
                }
                
                // The target is hidden here so that the fade-in can reveal it once the bitmap
                // arrives.
                if (!skipAnimation) {
                    imageViewTarget.visibility = View.INVISIBLE
                }
                // Records which map this view now belongs to, replacing the id set by any earlier
                // bind of the same holder.
                recyclerImageView.currentPath = mapId
                
                // A cached bitmap is only used when animations are skipped
                val cachedBitmap = if (skipAnimation) recyclerImageView.callback?.getBitmap(mapId) else null
                // On a cache hit the bitmap is shown at once and no background task is started.
                if (cachedBitmap != null) {
                    recyclerImageView.setImageBitmap(cachedBitmap)
                    if (!skipAnimation) {
                        imageViewTarget.visibility = View.VISIBLE
                    }
                } else {
                    val fadeInAnimation = ViewFadeIn(imageViewTarget, duration)
                    // Each bind that misses the cache creates its own single-thread executor; it is
                    // shut down once the load is submitted, so its thread ends with the load.
                    val executor = Executors.newSingleThreadExecutor()
                    
                    // The future is stored on the view so that the next bind of this holder can
                    // cancel it.
                    recyclerImageView.loadFuture = executor.submit(
                        BitmapLoadTask(
                            delay,
                            skipAnimation,
                            recyclerImageView,
                            mapId,
                            activity,
                            layoutManager,
                            fadeInAnimation
                        )
                    )
                    // Shutting down rejects further tasks but still lets the submitted load run to
                    // completion.
                    executor.shutdown()
                }
            } catch (e: Exception) {
                // Any failure is only printed; binding continues with the stars, cursor and title.
                e.printStackTrace()
            }
        }

        val ratingStars = listOf(
            itemView.findViewById<ImageView>(R.id.imageViewRatingStar1),
            itemView.findViewById<ImageView>(R.id.imageViewRatingStar2),
            itemView.findViewById<ImageView>(R.id.imageViewRatingStar3),
            itemView.findViewById<ImageView>(R.id.imageViewRatingStar4),
            itemView.findViewById<ImageView>(R.id.imageViewRatingStar5)
        )
        
        // Star i is lit when i is below the rating: a rating of 3 lights stars 0 to 2 and leaves 3
        // and 4 off, a rating of 0 or less lights none, and a rating of 5 or more lights all five.
        for (i in 0..4) {
            val ratingStar = ratingStars[i]
            ratingStar.setImageResource(if (i < items[position].rating) {
                R.drawable.ic_rating_star_on_48dp
            } else {
                R.drawable.ic_rating_star_off_48dp
            })
        }

        // Posted so it runs after the item view has been laid out; variant 1 caps the width of the
        // rating row.
        itemView.post(ViewPostTask(itemView, 1))
        
        // Update cursor/selection state view
        updateCursorView(itemView, position)
        
        // Bind title text view
        val titleTextView = viewHolder.textView
        // Newlines become spaces, so a multi-line title is shown as a single run of text.
        val cleanTitle = items[position].mapTitle.replace("\n", " ")
        titleTextView.text = cleanTitle
        
        // Tile sizes for the SpannedGridLayoutManager layout
        if (mRecyclerView.layoutManager is SpannedGridLayoutManager) {
            val colSpan = if (spanCount == 2) {
                1
            } else {
                // Layout types with ordinal 0, 1 or 3 give only 1x1 tiles; every other type
                // inserts two 2x2 tiles per cycle of `spanCount * 6 - 6` positions.
                when (SuggestHelper.layoutType.ordinal) {
                    0, 1, 3 -> 1
                    else -> {
                        // With spanCount 3 the cycle length is 12 and the large slots fall at
                        // indices 4 and 9, so positions 4, 9, 16 and 21 are 2x2. With spanCount 4
                        // they fall at 6 and 13 of 18. A spanCount of 1 makes the cycle length
                        // zero, and the modulo then throws ArithmeticException.
                        val cycleSpanLength = spanCount * 6 - 6
                        val currentCycleIdx = position % cycleSpanLength
                        if (currentCycleIdx == spanCount * 2 - 2 || 
                            currentCycleIdx == cycleSpanLength - (spanCount * 2 - 3)) {
                            2
                        } else {
                            1
                        }
                    }
                }
            }
            
            // Tiles are square, so the row span always equals the column span.
            val rowSpan = colSpan
            // The layout params are replaced on every bind, because a recycled view may still
            // carry the span from another position.
            val layoutParams = SpanLayoutParams(0, 0)
            layoutParams.spanSize = SpanSize(colSpan, rowSpan)
            itemView.layoutParams = layoutParams
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Layout selection based on whether we use Grid or Staggered layout managers
        val holder = if (mRecyclerView.layoutManager is StaggeredGridLayoutManager) {
            MapViewHolder(inflater.inflate(R.layout.recycler_view_item_staggered, null))
        } else {
            MapViewHolder(inflater.inflate(R.layout.recycler_view_item_standard, null))
        }
        
        // Lets the owner configure each holder once, as soon as it is created.
        functionOnBindViewHolder(holder)
        
        val menuButton = holder.menuButton
        
        // Attach listeners to overflow menus and actions buttons
        if (activity is MapManageActivity) {
            val mapManageFragment = activity.recyclerViewFragment
            menuButton.setOnClickListener(
                RecyclerItemClickListener(mapManageFragment, this, holder)
            )
            
            val holderView = holder.itemView
            // A tap opens the map (or toggles it while selecting); a long press starts selecting.
            holderView.setOnClickListener(MapItemClickAction(holder, mapManageFragment, 1))
            holderView.setOnLongClickListener(ItemLongClickListener(holder, mapManageFragment, MapSelectionCallback(1, mapManageFragment)))
            val relatedMapsButton = holderView.findViewById<ImageButton?>(R.id.relatedMapsButton)
            val tagButton = holderView.findViewById<ImageButton?>(R.id.tagsButton)
            val ratingButton = holderView.findViewById<ImageButton?>(R.id.ratingButton)
            
            // Each action button is wired only if the inflated layout contains it; tooltip indexes
            // 0, 1 and 2 belong to the related-maps, tags and rating buttons.
            relatedMapsButton?.let {
                it.setOnClickListener(MapItemClickAction(holder, this, 2))
                it.setOnLongClickListener(TooltipLongClickListener(holder, 0))
            }
            tagButton?.let {
                it.setOnClickListener(RecyclerItemClickListener(holder, this, mapManageFragment, 1))
                it.setOnLongClickListener(TooltipLongClickListener(holder, 1))
            }
            ratingButton?.let {
                it.setOnClickListener(RecyclerItemClickListener(holder, this, mapManageFragment, 2))
                it.setOnLongClickListener(TooltipLongClickListener(holder, 2))
            }
        } else {
            menuButton.setVisibility(View.INVISIBLE)
        }
        
        return holder
    }

    /**
     * The call is logged even when the id is empty, but an empty id adds nothing; a duplicate id
     * is still added as a new entry.
     */
    fun addItem(mapTitle: String, mapId: String, rating: Int, timestamp: Long) {
        FirebaseCrashlytics.getInstance().log("RecyclerViewItemAdapter: addItem: $mapId")
        
        if (mapId == "") {
            return
        }
        
        val item = MapListItem(
            mapTitle,
            mapId,
            rating,
            timestamp,
            false
        )
        items.add(item)
    }

    fun clearCursor() {
        FirebaseCrashlytics.getInstance().log("RecyclerViewItemAdapter: clearCursor")
        
        // The selected items are collected first and then cleared one by one, and each row is
        // refreshed at the index where indexOf finds it.
        val indicesToUpdate = ArrayList<MapListItem>()
        for (item in items) {
            if (item.cursorViewState) {
                indicesToUpdate.add(item)
            }
        }
        
        for (itemToUpdate in indicesToUpdate) {
            itemToUpdate.cursorViewState = false
            val index = items.indexOf(itemToUpdate)
            notifyItemChanged(index)
        }
    }

    fun notifyDataSetChangedWithNoAnimation() {
        FirebaseCrashlytics.getInstance().log("RecyclerViewItemAdapter: notifyDataSetChangedWithNoAnimation")
        // Sets the flag so that the rebinds triggered by the full refresh use cached bitmaps and
        // skip the fade.
        skipAnimation = true
        notifyDataSetChanged()
    }

    fun removeItem(position: Int) {
        FirebaseCrashlytics.getInstance().log("RecyclerViewItemAdapter: removeItem: $position")
        
        // An out-of-range position is ignored silently, and no removal is notified either way.
        try {
            items.removeAt(position)
        } catch (e: IndexOutOfBoundsException) {
            // Safe exception ignore
        }
    }

    fun selectAll(): Boolean {
        FirebaseCrashlytics.getInstance().log("RecyclerViewItemAdapter: selectAll")
        
        // Selects everything if at least one item is unselected, and otherwise clears every
        // selection. An empty list returns false. Each row is notified regardless.
        var shouldSelect = false
        for (item in items) {
            if (!item.cursorViewState) {
                shouldSelect = true
            }
        }
        
        var idx = 0
        for (item in items) {
            item.cursorViewState = shouldSelect
            notifyItemChanged(idx)
            idx++
        }
        
        return shouldSelect
    }

    fun setOnBindViewHolder(bindCallback: (MapViewHolder) -> Unit) {
        FirebaseCrashlytics.getInstance().log("RecyclerViewItemAdapter: setOnBindViewHolder")
        functionOnBindViewHolder = bindCallback
    }

    fun sortItems(sortOrder: SortOrder) {
        FirebaseCrashlytics.getInstance().log("RecyclerViewItemAdapter: sortItem: $sortOrder")
        
        // Ordinals 0–1, 2–3 and 4–5 each share one comparator mode (0, 2 and 1 respectively), with
        // the SortOrder itself passed along; 6 shuffles and 7 follows the recently viewed list. No
        // sort notifies the adapter.
        when (sortOrder.ordinal) {
            0, 1 -> {
                val comparator = MapItemComparator(sortOrder, 0)
                items.sortWith(comparator)
            }
            2, 3 -> {
                val comparator = MapItemComparator(sortOrder, 2)
                items.sortWith(comparator)
            }
            4, 5 -> {
                val comparator = MapItemComparator(sortOrder, 1)
                items.sortWith(comparator)
            }
            6 -> {
                // Random sorting array
                items.shuffle()
            }
            7 -> {
                // Ordering based on recently read histories
                val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
                // The preference is stored as a comma-separated list of ids.
                val recentlyViewedStr = prefs.getString("recently_viewed", "") ?: return
                
                val viewedList = Regex(",").split(recentlyViewedStr, 0)
                
                // A trailing comma leaves empty strings at the end of the split; for example
                // "a,b," splits to ["a","b",""] and is trimmed to ["a","b"]. An empty preference
                // gives an empty order list.
                val cleanItems = viewedList.dropLastWhile { it.isEmpty() }
                val cleanedArray = cleanItems.toTypedArray<String>()
                
                val preferredOrderList = listOf(*cleanedArray)
                val comparator = ListOrderComparator(0, preferredOrderList)
                
                items.sortWith(comparator)
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    fun updateCursorView(holderView: View, position: Int) {
        val cursorView = holderView.findViewById<View>(R.id.cursorView)
        // INVISIBLE keeps the cursor's space in the layout, so selecting a tile does not change
        // its size.
        val cursorState = items[position].cursorViewState
        
        if (cursorState) {
            cursorView.visibility = View.VISIBLE
        } else if (!cursorState) {
            cursorView.visibility = View.INVISIBLE
        } else {
            throw NoWhenBranchMatchedException()
        }
    }
}
