/*
 * Routes a dialog button click to the owning RestoreConfirmDialogFragment by mode; mode 0 invokes
 * its result listener.
 */
package app.ui;

import android.content.DialogInterface;

public final class RestoreConfirmButtonListener implements DialogInterface.OnClickListener {
    public final RestoreConfirmDialogFragment owner;
    public final int mode;

    public RestoreConfirmButtonListener(RestoreConfirmDialogFragment fragment, int mode) {
        this.mode = mode;
        this.owner = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int i2 = this.mode;
        RestoreConfirmDialogFragment fragment = this.owner;
        switch (i2) {
            case 0:
                fragment.getResultListener().invoke();
                return;
            default:
                // Any other mode only reads getPendingSelections(). getClass() throws
                // NullPointerException if that call returns null.
                fragment.getPendingSelections().getClass();
                return;
        }
    }
}
