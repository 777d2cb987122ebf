/*
 * Adapts a list of bitmaps to a color-picking grid, where each cell is the grid_item_color_dialog
 * layout used directly as an ImageView.
 */
package app.ui

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import elrevo.gemmorg.lite.R
import java.util.ArrayList

class ColorArrayAdapter(
    context: Context,
    items: ArrayList<Bitmap>
) : ArrayAdapter<Bitmap>(context, R.layout.grid_item_color_dialog, items) {
    val itemLayout = R.layout.grid_item_color_dialog
    override fun getView(index: Int, view: View?, parent: ViewGroup): View {
        var inflatedView: View? = view
        // A recycled view is reused as is and only a null one is inflated, so the layout's root
        // must be an ImageView for the cast below to hold.
        if (inflatedView == null) {
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            inflatedView = inflater.inflate(itemLayout, null)
        }

        val s = getItem(index)

        val i = inflatedView as ImageView
        i.setImageBitmap(s)

        return i
    }
}
