/*
 * Records each chip check change in the shared static checkedChips map, keyed by the chip's
 * visible text. A later change to the same chip overwrites the earlier value.
 */
package app.ui;

import android.widget.CompoundButton;

/**
 * User has made a filter selection
 */
public final class SearchFilterCheckListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SearchDialogFragment.checkedChips.put(buttonView.getText().toString(), isChecked);
    }
}
