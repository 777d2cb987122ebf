/*
 * Handles a long press on a suggestion row by showing a tooltip on one of its views. Kind 0 uses
 * the search view and any other kind uses the add-as-a-branch view. It always returns true, which
 * consumes the long press so no click follows.
 */
package app.ui;

import android.view.View;

import elrevo.gemmorg.lite.R;
import app.html.ConnectionUtil;

import kotlin.jvm.internal.Intrinsics;

public final class SuggestionTooltipListener implements View.OnLongClickListener {
    public final int kind;
    public final SuggestionViewHolder holder;

    public SuggestionTooltipListener(SuggestionViewHolder viewHolder, int i) {
        this.kind = i;
        this.holder = viewHolder;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (this.kind) {
            case 0:
                // The view is looked up on each press from holder.itemView, so it follows whatever
                // row the holder is currently bound to.
                View findViewById = holder.itemView.findViewById(R.id.tooltipSearch);
                Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
                ConnectionUtil.showTooltip(findViewById);
                return true;
            default:
                findViewById = this.holder.itemView.findViewById(R.id.tooltipAddAsABranch);
                Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
                ConnectionUtil.showTooltip(findViewById);
                return true;
        }
    }
}
