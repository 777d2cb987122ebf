/*
 * Reacts to the keyboard's action key in three kinds of text field, chosen by variant: the search
 * dialog's field, the voice input dialog's field, and a field that forwards Done to a view's
 * click. The target is cast to the type its variant expects, so a mismatched pair throws
 * ClassCastException.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.html.TextUtil;


public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final int variant;
    public final Object target;

    public EditorActionHandler(int variant, Object target) {
        this.variant = variant;
        this.target = target;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        int variant = this.variant;
        Object target = this.target;
        switch (variant) {
            case 0:
                SearchDialog searchDialog = (SearchDialog) target;
                // 6 is EditorInfo.IME_ACTION_DONE; other actions are still consumed, since every
                // branch returns true.
                if (actionId == 6) {
                    String text = searchDialog.getTextField().getText().toString();
                    // Same normalisation as the dialog's confirm button, followed by dismiss, so
                    // the dialog closes after the selection runs.
                    searchDialog.setSearchText(TextUtil.quoteAttribute(TextUtil.collapseWhitespace(text)));
                    searchDialog.getPendingSelection().invoke();
                    searchDialog.dismiss();
                }
                return true;
            case 1:
                VoiceInputDialogFragment voiceInputDialogFragment = (VoiceInputDialogFragment) target;
                if (actionId == 6) {
                    // The cancel listener runs before the dismiss.
                    voiceInputDialogFragment.getCancelListener().invoke();
                    voiceInputDialogFragment.dismiss();
                }
                return true;
            default:
                View view = (View) target;
                if (actionId == 6) {
                    // performClick runs the view's click listener as if it had been tapped.
                    view.performClick();
                }
                return true;
        }
    }
}
