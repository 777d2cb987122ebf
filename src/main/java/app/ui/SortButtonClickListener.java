/*
 * Sets the tag sort order from one of four sort buttons of a TagSortView: index 0 sorts by size, 1
 * by name, 2 randomly, and any other by recently viewed. Each branch runs the same steps: set the
 * order, save it, notify the view's option listener, then highlight the chosen button.
 */
package app.ui;

import android.view.View;

import app.html.MapListMode;
import elrevo.gemmorg.ui.TagSortView;

public final class SortButtonClickListener implements View.OnClickListener {
    public final int index;
    public final TagSortView sortView;

    public SortButtonClickListener(TagSortView tagSortView, int i) {
        this.index = i;
        this.sortView = tagSortView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (index) {
            case 0: {
                sortView.setMSortOrder(MapListMode.SIZE);
                // The order is set and saved before onOptionSelected, so the callback runs with
                // the new order already in place; the highlight is updated last.
                sortView.saveSortOrder();
                sortView.getMOnButtonClickListener().onOptionSelected();
                sortView.highlightSelectedButton();
                return;
            }
            case 1: {
                sortView.setMSortOrder(MapListMode.NAME);
                sortView.saveSortOrder();
                sortView.getMOnButtonClickListener().onOptionSelected();
                sortView.highlightSelectedButton();
                return;
            }
            case 2: {
                sortView.setMSortOrder(MapListMode.RANDOM);
                sortView.saveSortOrder();
                sortView.getMOnButtonClickListener().onOptionSelected();
                sortView.highlightSelectedButton();
                return;
            }
            default: {
                sortView.setMSortOrder(MapListMode.RECENTLY_VIEWED);
                sortView.saveSortOrder();
                sortView.getMOnButtonClickListener().onOptionSelected();
                sortView.highlightSelectedButton();
                return;
            }
        }
    }
}
