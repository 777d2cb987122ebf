package app.ui;

import android.app.Dialog;
import android.os.Bundle;

/**
 * The suppliers are set before super.onCreateDialog builds the dialog, which may already call them.
 */
public final class ColorDialogFragment extends ColorPickerDialogFragment {
    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        this.loadColors = new StyleUpdater(this, 0);
        this.colorsSupplier = new StyleUpdater(this, 1);
        return super.onCreateDialog(bundle);
    }
}
