/*
 * Renders each CheckListItem as one text row showing the item's query, styled by its content, with
 * a state icon at the left chosen from the item's toggle mode. Rows are reused through
 * convertView, so every call sets colour, typeface and icon afresh.
 */
package app.ui

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import elrevo.gemmorg.lite.R

/** A check list row (tag and toggle state) is a SearchState. */
typealias CheckListItem = SearchState

class ActionListAdapter(
    val mContext: Context,
    val itemLayoutId: Int,
    list: ArrayList<CheckListItem>
) : ArrayAdapter<CheckListItem>(mContext, itemLayoutId, list) {

    val layoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Each lazy loads its drawable for the first row that needs it and then hands that same
     * instance to every later row.
     */
    val overlayIconHolder = lazy { mContext.getDrawable(R.drawable.overlay_rounded_rectangle) }
    val checkedIconHolder = lazy { mContext.getDrawable(R.drawable.checked) }
    val halfIconHolder = lazy { mContext.getDrawable(R.drawable.half_checked) }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            view = layoutInflater.inflate(itemLayoutId, null)
        }

        // A null item leaves the row as it was inflated or recycled.
        getItem(position)?.let { item ->
            val textView = view!!.findViewById<TextView>(R.id.textViewActionList)
            textView.text = item.query
            
            // A dash wins over the other cases, so "a-b" gets accent 1 in bold, and only the exact
            // query "Empty" gets accent 2. The else branch resets both colour and typeface because
            // a recycled row may still carry an accent style.
            if (item.query.contains("-")) {
                textView.setTextColor(mContext.getColor(R.color.text_accent1))
                textView.setTypeface(Typeface.DEFAULT_BOLD)
            } else if (item.query == "Empty") {
                textView.setTextColor(mContext.getColor(R.color.text_accent2))
                textView.setTypeface(Typeface.DEFAULT_BOLD)
            } else {
                textView.setTextColor(mContext.getColor(R.color.text_normal))
                textView.setTypeface(Typeface.DEFAULT)
            }
            
            textView.setCompoundDrawablePadding(32)
            
            val drawable = when (item.mode) {
                // ON shows the checked drawable and OFF the overlay one.
                ToggleState.ON -> checkedIconHolder.value
                ToggleState.OFF -> overlayIconHolder.value
                ToggleState.HALF -> halfIconHolder.value
            }
            
            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        }
        return view!!
    }
}
