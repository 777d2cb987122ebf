package elrevo.gemmorg.ui.spannedgridlayoutmanager

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.spannedgrid.SpanLayoutParams
import app.spannedgrid.SpanSize
import kotlin.math.max
import kotlin.math.min

/**
 * A vertically scrolling grid of [spanCount] square cells per row, in which each tile covers the
 * cells its [SpanLayoutParams.spanSize] asks for (1x1 by default). Tiles are placed in adapter
 * order, each in the first free place from the top left, so smaller tiles fill the gaps that larger
 * ones leave.
 */
open class SpannedGridLayoutManager(val spanCount: Int) : RecyclerView.LayoutManager() {

    /** Place of each tile already placed, in cells (left, top, right, bottom). */
    private val cellRects = ArrayList<Rect>()

    /** Taken cells, one array of columns per row. */
    private val takenCells = ArrayList<BooleanArray>()

    /**
     * Pixels the content is scrolled up by; scrolling keeps it within 0 to contentBottom minus
     * height.
     */
    private var scrollOffset = 0

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams =
        SpanLayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)

    override fun checkLayoutParams(lp: RecyclerView.LayoutParams?): Boolean = lp is SpanLayoutParams

    override fun generateLayoutParams(lp: android.view.ViewGroup.LayoutParams?): RecyclerView.LayoutParams =
        SpanLayoutParams(lp?.width ?: RecyclerView.LayoutParams.MATCH_PARENT, lp?.height ?: RecyclerView.LayoutParams.WRAP_CONTENT)

    override fun canScrollVertically(): Boolean = true

    override fun onItemsChanged(recyclerView: RecyclerView) {
        forgetPlaces()
    }

    override fun onItemsAdded(recyclerView: RecyclerView, positionStart: Int, itemCount: Int) {
        forgetPlaces()
    }

    override fun onItemsRemoved(recyclerView: RecyclerView, positionStart: Int, itemCount: Int) {
        forgetPlaces()
    }

    override fun onItemsMoved(recyclerView: RecyclerView, from: Int, to: Int, itemCount: Int) {
        forgetPlaces()
    }

    override fun onAdapterChanged(oldAdapter: RecyclerView.Adapter<*>?, newAdapter: RecyclerView.Adapter<*>?) {
        forgetPlaces()
    }

    /**
     * Each place depends on every earlier tile, so any change clears them all and they are rebuilt
     * from position 0 on the next layout or scroll.
     */
    private fun forgetPlaces() {
        cellRects.clear()
        takenCells.clear()
    }

    /**
     * Cells are square and sized from the width: 1080 px wide with no padding and spanCount 4
     * gives 270 px. Both max(1, …) guard against dividing by zero and against zero-size cells.
     */
    private fun cellSize(): Int = max(1, (width - paddingLeft - paddingRight) / max(1, spanCount))

    /**
     * Rows past the end of takenCells count as free; col must be below spanCount.
     */
    private fun isTaken(row: Int, col: Int): Boolean = row < takenCells.size && takenCells[row][col]

    /**
     * Finds the first free place for a tile of [span] cells and marks its cells taken.
     */
    private fun place(span: SpanSize): Rect {
        // A span wider than the grid is cut to spanCount, so the column loop always runs at least
        // once and the search ends in the free rows below.
        val w = min(max(1, span.width), spanCount)
        val h = max(1, span.height)
        var row = 0
        while (true) {
            // Rows are scanned top to bottom and columns left to right, so the highest, then
            // leftmost, fit wins. With 3 columns and a 2x2 tile at (0,0), a 1x1 tile goes to
            // column 2 of row 0.
            for (col in 0..spanCount - w) {
                var free = true
                loop@ for (r in row until row + h) {
                    for (c in col until col + w) {
                        if (isTaken(r, c)) {
                            free = false
                            break@loop
                        }
                    }
                }
                if (free) {
                    // Rows are added only as far down as this tile reaches.
                    while (takenCells.size < row + h) takenCells.add(BooleanArray(spanCount))
                    for (r in row until row + h) for (c in col until col + w) takenCells[r][c] = true
                    return Rect(col, row, col + w, row + h)
                }
            }
            row++
        }
    }

    /**
     * Places the tiles up to [position] (inclusive); a tile's size is read from its bound view.
     */
    private fun placeUpTo(position: Int, recycler: RecyclerView.Recycler) {
        // Tiles are placed strictly in adapter order, so every missing tile before position is
        // placed too.
        while (cellRects.size <= position) {
            // The view is fetched only to read its span size; a view not attached is handed back
            // to the recycler at once.
            val view = recycler.getViewForPosition(cellRects.size)
            // A view without SpanLayoutParams takes one cell.
            val span = (view.layoutParams as? SpanLayoutParams)?.spanSize ?: SpanSize(1, 1)
            cellRects.add(place(span))
            if (view.parent == null) recycler.recycleView(view)
        }
    }

    private fun pixelRect(cells: Rect, cell: Int): Rect = Rect(
        paddingLeft + cells.left * cell,
        paddingTop + cells.top * cell - scrollOffset,
        paddingLeft + cells.right * cell,
        paddingTop + cells.bottom * cell - scrollOffset
    )

    /** Bottom of the placed tiles, in pixels from the top of the content. */
    private fun contentBottom(cell: Int): Int =
        paddingTop + (cellRects.maxOfOrNull { it.bottom } ?: 0) * cell + paddingBottom

    private fun fill(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        // All children are scrapped and the visible ones added again, so every fill rebuilds the
        // children.
        detachAndScrapAttachedViews(recycler)
        val cell = cellSize()
        val count = state.itemCount
        val visibleBottom = height
        for (position in 0 until count) {
            if (position >= cellRects.size) {
                // More tiles are placed only while the placed ones do not yet reach below the
                // screen.
                val placedTop = paddingTop + (cellRects.maxOfOrNull { it.top } ?: 0) * cell - scrollOffset
                if (cellRects.isNotEmpty() && placedTop >= visibleBottom) break
                placeUpTo(position, recycler)
            }
            val rect = pixelRect(cellRects[position], cell)
            // Tiles wholly above or below the view are skipped but keep their places.
            if (rect.bottom <= 0 || rect.top >= visibleBottom) continue
            val view = recycler.getViewForPosition(position)
            addView(view)
            val insets = Rect()
            calculateItemDecorationsForChild(view, insets)
            // Decoration insets are taken off so that the view plus its decorations fills exactly
            // the tile's cells.
            val widthSpec = View.MeasureSpec.makeMeasureSpec(max(0, rect.width() - insets.left - insets.right), View.MeasureSpec.EXACTLY)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(max(0, rect.height() - insets.top - insets.bottom), View.MeasureSpec.EXACTLY)
            view.measure(widthSpec, heightSpec)
            layoutDecorated(view, rect.left, rect.top, rect.right, rect.bottom)
        }
        // Scrapped views not added again belong to off-screen tiles. A copy is walked because
        // recycling changes scrapList.
        val scrap = ArrayList(recycler.scrapList)
        for (holder in scrap) {
            recycler.recycleView(holder.itemView)
        }
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        if (state.itemCount == 0) {
            removeAndRecycleAllViews(recycler)
            forgetPlaces()
            scrollOffset = 0
            return
        }
        // More places than items means the places are out of date, so they are all worked out
        // again.
        if (cellRects.size > state.itemCount) forgetPlaces()
        fill(recycler, state)
        val maxOffset = max(0, contentBottom(cellSize()) - height)
        // The offset is pulled back only once every tile is placed. Before that, contentBottom is
        // too small and would clamp a valid offset.
        if (scrollOffset > maxOffset && cellRects.size >= state.itemCount) {
            scrollOffset = maxOffset
            fill(recycler, state)
        }
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        if (childCount == 0 || state.itemCount == 0) return 0
        val cell = cellSize()
        // Tiles are placed until the new bottom edge is covered, or all are placed.
        while (cellRects.size < state.itemCount &&
            paddingTop + (cellRects.maxOfOrNull { it.top } ?: 0) * cell <= scrollOffset + dy + height) {
            placeUpTo(cellRects.size, recycler)
        }
        val maxOffset = max(0, contentBottom(cell) - height)
        // Clamped to 0 to maxOffset: offset 100 with dy -300 gives 0, so consumed is -100.
        val newOffset = min(max(0, scrollOffset + dy), maxOffset)
        val consumed = newOffset - scrollOffset
        if (consumed == 0) return 0
        scrollOffset = newOffset
        fill(recycler, state)
        return consumed
    }

    override fun scrollToPosition(position: Int) {
        // Only tiles already placed can be scrolled to; a later position is ignored.
        val rect = cellRects.getOrNull(position) ?: return
        // Puts the tile's top row at the top of the view, below paddingTop.
        scrollOffset = rect.top * cellSize()
        requestLayout()
    }

    override fun computeVerticalScrollOffset(state: RecyclerView.State): Int = scrollOffset

    override fun computeVerticalScrollExtent(state: RecyclerView.State): Int = height

    override fun computeVerticalScrollRange(state: RecyclerView.State): Int = max(height, contentBottom(cellSize()))
}
