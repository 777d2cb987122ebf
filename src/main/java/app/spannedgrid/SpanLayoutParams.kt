package app.spannedgrid

import androidx.recyclerview.widget.RecyclerView

/**
 * Layout params of a tile in a SpannedGridLayoutManager: [spanSize] is the tile's size in cells.
 */
class SpanLayoutParams(width: Int, height: Int) : RecyclerView.LayoutParams(width, height) {
    /**
     * A tile without an explicit size covers one column and one row.
     */
    var spanSize: SpanSize = SpanSize(1, 1)
}
