package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import elrevo.gemmorg.lite.R;

/**
 * Row of more_suggestions_list_item: the suggestion text, with its search and add buttons.
 */
public final class SuggestionViewHolder extends RecyclerView.ViewHolder {
    public final TextView textView;

    public SuggestionViewHolder(View itemView) {
        super(itemView);
        // Only the text view is kept; the tooltip views are looked up again on each long press.
        this.textView = itemView.findViewById(R.id.textView);
    }
}
