package app.ui;

import android.content.DialogInterface;

public final class DialogButtonListener3 implements DialogInterface.OnClickListener {
    public final RestoreConfirmDialogFragment owner;
    public final int mode;

    /**
     * Mode 0 runs the fragment's result listener; any other mode does nothing else.
     */
    public DialogButtonListener3(RestoreConfirmDialogFragment onDone, int i) {
        this.mode = i;
        this.owner = onDone;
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
                // Only forces a null check on pendingSelections.
                fragment.getPendingSelections().getClass();
                return;
        }
    }
}
