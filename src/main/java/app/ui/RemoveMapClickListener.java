/*
 * Routes the remove-map dialog's buttons to its callbacks: which 0 runs onConfirm, and any other
 * value runs onCancelled. Both callbacks are read at click time, so replacing them after the
 * dialog is built still takes effect.
 */
package app.ui;

import android.content.DialogInterface;

public final class RemoveMapClickListener implements DialogInterface.OnClickListener {
    public final int which;
    public final RemoveMapConfirmDialog dialog;

    public RemoveMapClickListener(RemoveMapConfirmDialog removeMapConfirmDialog, int i) {
        this.which = i;
        this.dialog = removeMapConfirmDialog;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (which) {
            case 0:
                dialog.onConfirm.invoke();
                return;
            default:
                dialog.onCancelled.invoke();
                return;
        }
    }
}
