/*
 * Supplies one of three views for a TextEntryDialog on each invoke, chosen by kind. Kind 0
 * inflates the edit-element layout, kind 1 finds the EditText inside the dialog's view, and any
 * other kind finds the Map view in the host activity. Kind 1 needs getDialogView to return the
 * dialog's view when it is called.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;

import elrevo.gemmorg.lite.R;
import elrevo.gemmorg.map.Map;

import kotlin.jvm.functions.Function0;

public final class TextEntryViewFactory implements Function0 {
    public final int kind;
    public final TextEntryDialog owner;

    public TextEntryViewFactory(TextEntryDialog dialog, int kind) {
        this.kind = kind;
        this.owner = dialog;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                View inflate = owner.requireActivity().getLayoutInflater().inflate(
                        R.layout.edit_element_dialog, null);
                return inflate;
            case 1:
                EditText editText = (EditText) owner.getDialogView().findViewById(R.id.editText);
                return editText;

            default:
                return (Map) (owner.requireActivity()).findViewById(R.id.map);

        }
    }
}
