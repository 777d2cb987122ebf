/*
 * Sends a dialog button click to one of the owning DuplicateMapDialog's two actions: mode 0 runs
 * positiveAction and any other mode runs cancelAction.
 */
package app.ui;

import android.content.DialogInterface;

public final class DuplicateMapButtonListener implements DialogInterface.OnClickListener {

    public final DuplicateMapDialog owner;

    /**
     * Only 0 is special; every other value behaves as cancel.
     */
    public final int mode;

    public DuplicateMapButtonListener(DuplicateMapDialog duplicateMapDialog, int mode) {
        this.mode = mode;
        owner = duplicateMapDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                owner.positiveAction.invoke();
                return;
            default:
                owner.cancelAction.invoke();
        }
    }
}
