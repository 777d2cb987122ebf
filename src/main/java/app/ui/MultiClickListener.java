/*
 * Dialog button listener shared by several dialogs. The action number chooses what a click does
 * and which dialog type the host must be. Action 0 opens the tips URL from a ChangesDialog, 1
 * saves text in a TextEntryDialog, 2 opens the full version URL from a FullVersionDialog, and 3
 * dismisses a SearchDialogFragment. Any other number runs a ProgressDialogFragment's cancel
 * action.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import elrevo.gemmorg.lite.R;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class MultiClickListener implements DialogInterface.OnClickListener {
    /**
     * Must match the host's type; a mismatched pair throws ClassCastException on the first click.
     */
    public final int action;
    public final BaseDialogFragment host;

    public MultiClickListener(BaseDialogFragment baseDialogFragment, int i) {
        this.action = i;
        this.host = baseDialogFragment;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (action) {
            case 0:
                ChangesDialog changesDialog = (ChangesDialog) host;
                String tipsUrl = changesDialog.getString(R.string.tips_and_tricks_url);
                Intrinsics.checkNotNullExpressionValue(tipsUrl, "getString(...)");
                Uri tipsUri = Uri.parse(tipsUrl);
                // Uses the generic VIEW action, so the system chooses which app opens the URI.
                changesDialog.startActivity(new Intent("android.intent.action.VIEW", tipsUri));
                return;
            case 1:
                ((TextEntryDialog) host).saveText();
                return;
            case 2:
                FullVersionDialog fullVersionDialog = (FullVersionDialog) host;
                // The URL string is read through the host activity, so the fragment must still be
                // attached when the button is pressed.
                String fullVersionUrl = fullVersionDialog.requireActivity().getString(R.string.full_version_url);
                Intrinsics.checkNotNullExpressionValue(fullVersionUrl, "getString(...)");
                Uri fullVersionUri = Uri.parse(fullVersionUrl);
                fullVersionDialog.startActivity(new Intent("android.intent.action.VIEW", fullVersionUri));
                return;
            case 3:
                BaseDialogFragment baseDialogFragment = (SearchDialogFragment) host;
                HashMap chips = SearchDialogFragment.checkedChips;
                baseDialogFragment.dismiss();
                return;
            default:
                ((ProgressDialogFragment) host).cancelAction.invoke();
                return;
        }
    }
}
