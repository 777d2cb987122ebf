/*
 * Dialog button listener for VoiceInputDialogFragment: kind 0 runs the fragment's cancel listener,
 * and any other kind runs its dismiss listener. Both functions are fetched at click time, so
 * replacements set on the fragment later take effect.
 */
package app.ui;

import android.content.DialogInterface;

public final class VoiceInputButtonListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final VoiceInputDialogFragment owner;

    public VoiceInputButtonListener(VoiceInputDialogFragment voiceInputDialogFragment, int kind) {
        this.kind = kind;
        this.owner = voiceInputDialogFragment;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                this.owner.getCancelListener().invoke();
                return;
            default:
                this.owner.getDismissListener().invoke();
                return;
        }
    }
}
