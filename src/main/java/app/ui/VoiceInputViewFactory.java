/*
 * Builds views for VoiceInputDialogFragment, selected by kind. Kind 0 inflates the rename tag
 * dialog layout. Any other kind configures the editText inside the fragment's dialog view, using
 * the tag name from the fragment's arguments as both hint and prefilled text.
 */
package app.ui;

import android.os.BaseBundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import elrevo.gemmorg.lite.R;
import kotlin.jvm.functions.Function0;

public final class VoiceInputViewFactory implements Function0 {
    public final int kind;
    public final VoiceInputDialogFragment owner;

    public VoiceInputViewFactory(VoiceInputDialogFragment voiceInputDialogFragment, int kind) {
        this.kind = kind;
        this.owner = voiceInputDialogFragment;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                LayoutInflater layoutInflater = this.owner.requireHostActivity().getLayoutInflater();
                return layoutInflater.inflate(R.layout.rename_tag_dialog, null);
            default:
                VoiceInputDialogFragment voiceInputDialogFragment = this.owner;
                View findViewById = voiceInputDialogFragment.getDialogView().findViewById(R.id.editText);
                EditText editText = (EditText) findViewById;
                BaseBundle baseBundle = voiceInputDialogFragment.arguments;
                String tagName;
                // A missing arguments bundle and a missing "tagName" key both give an empty name.
                if (baseBundle == null || (tagName = baseBundle.getString("tagName")) == null) {
                    tagName = "";
                }
                editText.setTextColor(-12303292);
                editText.setOnEditorActionListener(new EditorActionHandler(1, voiceInputDialogFragment));
                editText.setHint(tagName);
                editText.setText(tagName);
                // Selecting from 0 to the length highlights the whole prefilled name, e.g. "work"
                // selects 0..4, so typing replaces it at once.
                editText.setSelection(0, editText.length());
                return editText;
        }
    }
}
