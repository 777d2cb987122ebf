/*
 * Routes a TagSelectDialog button press to one of its callbacks: variant 0 runs
 * onPositiveCallback, and any other variant runs onNegativeCallback. The which argument is
 * ignored, so the variant alone decides.
 */
package app.ui;

import android.content.DialogInterface;

public final class TagSelectButtonListener implements DialogInterface.OnClickListener {
    public final int variant;
    public final TagSelectDialog dialog;

    public TagSelectButtonListener(TagSelectDialog tagSelectDialog, int variant) {
        this.variant = variant;
        this.dialog = tagSelectDialog;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        int variant = this.variant;
        TagSelectDialog tagSelectDialog = this.dialog;
        switch (variant) {
            case 0:
                tagSelectDialog.onPositiveCallback.invoke();
                return;
            default:
                tagSelectDialog.onNegativeCallback.invoke();
                return;
        }
    }
}
