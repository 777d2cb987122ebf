/*
 * Shows a tooltip when a sort button is long-pressed. The index chooses which tooltip view inside
 * the TagSortView is shown: 0 for size, 1 for name, 2 for random, and any other for recently
 * viewed.
 */
package app.ui;

import android.view.View;

import app.html.ConnectionUtil;
import elrevo.gemmorg.lite.R;
import elrevo.gemmorg.ui.TagSortView;

public final class SortLongClickListener implements View.OnLongClickListener {
    public final int index;
    public final TagSortView sortView;

    public SortLongClickListener(TagSortView tagSortView, int i) {
        this.index = i;
        this.sortView = tagSortView;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        switch (index) {
            case 0: {
                ConnectionUtil.showTooltip(sortView.view.findViewById(R.id.tooltipSortBySize));
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
            case 1: {
                ConnectionUtil.showTooltip(sortView.view.findViewById(R.id.tooltipSortByName));
                return true;
            }
            case 2: {
                ConnectionUtil.showTooltip(sortView.view.findViewById(R.id.tooltipSortByRandom));
                return true;
            }
            default: {
                ConnectionUtil.showTooltip(sortView.view.findViewById(R.id.tooltipSortByRecentlyViewed));
                return true;
            }
        }
    }
}
