package app.ui;

import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.html.TextUtil;
import elrevo.gemmorg.lite.R;

/**
 * Buttons of the text entry dialog: kind 0 starts speech recognition (result in
 * TextEntryDialog.onActivityResult, request 1), kind 1 inserts a new line at the cursor (root
 * text only), and any other kind puts the text in quote marks or takes them off again, so it is
 * kept as one topic instead of being split.
 */
public final class TextEntryClickListener implements View.OnClickListener {
    public final TextEntryDialog dialog;
    public final int kind;

    public TextEntryClickListener(TextEntryDialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        EditText textField = this.dialog.getTextField();
        switch (this.kind) {
            case 0:
                try {
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    // The flag is set before the recogniser starts, and the catch turns it off
                    // again if it cannot start.
                    this.dialog.setListening(true);
                    this.dialog.startActivityForResult(intent, 1);
                } catch (Exception e) {
                    // No speech recogniser installed: the user is told.
                    this.dialog.setListening(false);
                    e.printStackTrace();
                    Toast.makeText(view.getContext(), R.string.speech_unavailable, Toast.LENGTH_SHORT).show();
                }
                return;
            case 1: {
                // Positions are -1 when the field has no selection, so they are clamped to 0 and
                // ordered, and a backwards selection is replaced too.
                int start = Math.max(textField.getSelectionStart(), 0);
                int end = Math.max(textField.getSelectionEnd(), 0);
                // For example a selection from 5 back to 2 replaces characters 2 to 4 with one
                // line break.
                textField.getText().replace(Math.min(start, end), Math.max(start, end), "\n");
                return;
            }
            default: {
                String text = textField.getText().toString();
                // The pattern must match only texts of at least two characters, or the substring
                // below fails.
                if (TextUtil.quotedPattern.matcher(text).matches()) {
                    // "abc" becomes abc again.
                    text = text.substring(1, text.length() - 1);
                } else {
                    // abc becomes "abc".
                    text = "\"" + text + "\"";
                }
                textField.setText(text);
                // Puts the cursor after the last character of the new text.
                textField.setSelection(textField.length());
                return;
            }
        }
    }
}
