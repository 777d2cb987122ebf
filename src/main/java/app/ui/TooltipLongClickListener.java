/*
 * Long-press handler for a map list row that shows one of three tooltips found in the holder's
 * item view. Variant 0 shows the related-maps tooltip, 1 the tag tooltip, and any other value the
 * rating tooltip. The view is looked up on each press rather than cached.
 */
package app.ui;

import android.view.View;

import app.html.ConnectionUtil;

import elrevo.gemmorg.lite.R;

import kotlin.jvm.internal.Intrinsics;

public final class TooltipLongClickListener implements View.OnLongClickListener {
    public final int variant;
    public final MapViewHolder holder;

    public TooltipLongClickListener(MapViewHolder mapViewHolder, int variant) {
        this.variant = variant;
        this.holder = mapViewHolder;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        int variant = this.variant;
        MapViewHolder mapViewHolder = this.holder;
        switch (variant) {
            case 0:
                View tooltipView = mapViewHolder.itemView.findViewById(R.id.tooltipRelatedMaps);
                // Throws NullPointerException if the row layout has no such view.
                Intrinsics.checkNotNullExpressionValue(tooltipView, "findViewById(...)");
                ConnectionUtil.showTooltip(tooltipView);
                // Returning true marks the long press as consumed.
                return true;
            case 1:
                View tooltipView2 = mapViewHolder.itemView.findViewById(R.id.tooltipTag);
                Intrinsics.checkNotNullExpressionValue(tooltipView2, "findViewById(...)");
                ConnectionUtil.showTooltip(tooltipView2);
                return true;
            default:
                View tooltipView3 = mapViewHolder.itemView.findViewById(R.id.tooltipRating);
                Intrinsics.checkNotNullExpressionValue(tooltipView3, "findViewById(...)");
                ConnectionUtil.showTooltip(tooltipView3);
                return true;
        }
    }
}
