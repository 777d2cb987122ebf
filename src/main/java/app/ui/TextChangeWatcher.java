package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import app.map.root.RootBranch;

/**
 * Text watcher of the text entry dialog (kind 0). Only the root text has several lines (its
 * dialog has a new-line button), so a line break typed or pasted into the text of any other
 * element is taken out again.
 */
public final class TextChangeWatcher implements TextWatcher {
    public final int kind;
    public final TextEntryDialog dialog;

    public TextChangeWatcher(int kind, TextEntryDialog dialog) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The cursor element is read on every change, so the rule follows the element being edited
        // at that moment.
        if (this.kind != 0 || this.dialog.getMap().getCursorElement() instanceof RootBranch) {
            return;
        }
        // Walks from the end so a deletion never shifts positions still to be checked, e.g. two
        // pasted line breaks are both removed.
        for (int i = s.length() - 1; i >= 0; i--) {
            if (s.charAt(i) == '\n') {
                s.delete(i, i + 1);
            }
        }
    }
}
