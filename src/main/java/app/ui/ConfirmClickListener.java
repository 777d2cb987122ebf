/*
 * Handles the buttons of the search dialog's alert. Variant 0 takes the typed text, normalises it
 * and runs the pending selection; any other variant does nothing beyond a null check on the
 * callback.
 */
package app.ui;

import android.content.DialogInterface;

import app.html.TextUtil;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final int variant;
    public final SearchDialog dialog;

    public ConfirmClickListener(SearchDialog searchDialog, int variant) {
        this.variant = variant;
        this.dialog = searchDialog;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        int variant = this.variant;
        SearchDialog searchDialog = this.dialog;
        switch (variant) {
            case 0:
                String text = searchDialog.getTextField().getText().toString();
                // Whitespace is collapsed before quoting, so the quoted value holds the tidied
                // text, and the search text is stored before the pending selection is invoked.
                searchDialog.setSearchText(TextUtil.quoteAttribute(TextUtil.collapseWhitespace(text)));
                searchDialog.getPendingSelection().invoke();
                return;
            default:
                // getClass() throws NullPointerException if the callback is null and otherwise has
                // no effect.
                searchDialog.getCallback().getClass();
                return;
        }
    }
}
