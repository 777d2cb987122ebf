/*
 * Backs a RecyclerView of suggestion rows in the map editor, each showing one SuggestionItem's
 * text with a search button and an add button. Rows are inflated from more_suggestions_list_item
 * and wrapped in SuggestionViewHolder. items is a public mutable list that getItemCount reads
 * directly, so callers change it and then notify the adapter.
 */
package app.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView
import elrevo.gemmorg.MapEditActivity
import elrevo.gemmorg.lite.R

class SuggestionAdapter(val activity: MapEditActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    val items = mutableListOf<SuggestionItem>()

    val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        (holder as SuggestionViewHolder).textView.setText(items[i].text)

        // Listeners are set again on every bind because a holder is recycled across positions; a
        // long press shows a tooltip through code 0 for the search button and 1 for the add
        // button.
        holder.itemView.let {
            it.findViewById<AppCompatImageButton>(R.id.searchButton)?.setOnClickListener(MapEditClickListener(this, holder))
            it.findViewById<AppCompatImageButton>(R.id.searchButton)?.setOnLongClickListener(
                SuggestionTooltipListener(
                    holder,
                    0
                )
            )
            it.findViewById<AppCompatImageButton>(R.id.addButton)?.setOnClickListener(MapEditClickListener(holder, this))
            it.findViewById<AppCompatImageButton>(R.id.addButton)?.setOnLongClickListener(
                SuggestionTooltipListener(
                    holder,
                    1
                )
            )
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val rowView = inflater.inflate(R.layout.more_suggestions_list_item, viewGroup, false)
        return SuggestionViewHolder(rowView)
    }
}
