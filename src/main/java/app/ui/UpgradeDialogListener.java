/*
 * Handles the buttons of an upgrade dialog by mode. Mode 0 opens the address stored in the
 * full_version_url string resource with an ACTION_VIEW intent. Any other mode shows a
 * MoreInfoDialogFragment.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import elrevo.gemmorg.lite.R;
import kotlin.jvm.internal.Intrinsics;

public final class UpgradeDialogListener implements DialogInterface.OnClickListener {
    public final UpgradeDialogFragment owner;
    public final int mode;

    public UpgradeDialogListener(UpgradeDialogFragment upgradeDialogFragment, int i) {
        this.mode = i;
        this.owner = upgradeDialogFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                UpgradeDialogFragment upgradeDialogFragment = this.owner;
                String string = upgradeDialogFragment.requireActivity().getString(R.string.full_version_url);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                Uri parse = Uri.parse(string);
                upgradeDialogFragment.startActivity(new Intent("android.intent.action.VIEW", parse));
                return;
            default:
                // A new MoreInfoDialogFragment is created on every click.
                BaseDialogFragment baseDialogFragment = new MoreInfoDialogFragment();
                FragmentManager fragmentManagerRef = this.owner.getFragmentManager();
                // If getFragmentManager returns null, the more-info dialog is not shown and the
                // click has no effect.
                if (fragmentManagerRef != null) {
                    baseDialogFragment.show(fragmentManagerRef, "moreInfoDialog");
                    return;
                }
                return;
        }
    }
}
