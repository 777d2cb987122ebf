package app.spannedgrid

/**
 * How many columns ([width]) and rows ([height]) of the grid a tile covers.
 */
data class SpanSize(val width: Int, val height: Int)
