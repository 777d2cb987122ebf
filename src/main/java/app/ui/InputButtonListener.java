/*
 * Handles clicks for VoiceInputDialogFragment, chosen by kind. Kind 0 starts Android speech
 * recognition from the fragment, and any other kind toggles a leading minus sign on the fragment's
 * edit text. Both paths print and absorb their exceptions, so a failure never propagates out of
 * the click.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import elrevo.gemmorg.lite.R;


import kotlin.jvm.internal.Intrinsics;

import java.util.regex.Pattern;

public final class InputButtonListener implements View.OnClickListener {
    public final int kind;
    public final VoiceInputDialogFragment owner;

    public InputButtonListener(VoiceInputDialogFragment voiceInputDialogFragment, int kind) {
        this.kind = kind;
        this.owner = voiceInputDialogFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                VoiceInputDialogFragment fragmentRef = this.owner;
                try {
                    // Uses the free-form language model; the recognised speech comes back to the
                    // fragment's onActivityResult under request code 1.
                    Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                    intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                    fragmentRef.startActivityForResult(intent, 1);
                    return;
                } catch (Exception e) {
                    // Reached when no activity can handle the intent or starting it fails; the
                    // user gets a short toast instead.
                    e.printStackTrace();
                    Toast.makeText(view.getContext(), R.string.speech_unavailable, Toast.LENGTH_SHORT).show();
                    return;
                }
            default:
                VoiceInputDialogFragment voiceInputDialogFragment = this.owner;
                try {
                    String text = voiceInputDialogFragment.getEditText().getText().toString();
                    // An empty field is left alone, so a lone minus sign is never inserted into
                    // nothing.
                    if (text.length() != 0) {
                        // Toggle a leading minus sign
                        Pattern compile = Pattern.compile("^-.*");
                        Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
                        // Examples: "12" becomes "-12", "-12" becomes "12", and "--5" loses only
                        // its first sign to become "-5".
                        if (compile.matcher(text).matches()) {
                            Pattern compile2 = Pattern.compile("^-");
                            Intrinsics.checkNotNullExpressionValue(compile2, "compile(...)");
                            String replaceFirst = compile2.matcher(text).replaceFirst("");
                            Intrinsics.checkNotNullExpressionValue(replaceFirst, "replaceFirst(...)");
                            text = replaceFirst;
                        } else {
                            text = "-".concat(text);
                        }
                        voiceInputDialogFragment.getEditText().setText(text);
                        return;
                    }
                    return;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return;
                }
        }
    }
}
