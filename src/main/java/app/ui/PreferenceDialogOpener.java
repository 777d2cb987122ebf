/*
 * Opens one of three dialogs when a settings preference is clicked, chosen by kind. Kind 0 shows
 * FullVersionDialog, kind 1 shows ChangesDialog, and any other value shows LicenseDialogFragment.
 * Each dialog is shown under a fixed tag through the owning fragment's manager. No dialog is shown
 * when the fragment has no manager.
 */
package app.ui;

import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;

import app.SettingsFragment;

public final class PreferenceDialogOpener implements Preference.OnPreferenceClickListener {
    public final int kind;
    public final SettingsFragment owner;

    public PreferenceDialogOpener(SettingsFragment fragment, int i) {
        this.kind = i;
        this.owner = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (this.kind) {
            case 0:
                BaseDialogFragment dialog = new FullVersionDialog();
                FragmentManager fragmentManager = this.owner.getFragmentManager();
                // getFragmentManager returns null when the fragment is not attached. The click
                // then shows nothing but is still reported as handled.
                if (fragmentManager != null) {
                    dialog.show(fragmentManager, "UpgradeDialog");
                }
                break;

            case 1:
                dialog = new ChangesDialog();
                fragmentManager = this.owner.getFragmentManager();
                if (fragmentManager != null) {
                    dialog.show(fragmentManager, "ChangesDialog");
                }
                break;
            default:
                dialog = new LicenseDialogFragment();
                fragmentManager = this.owner.getFragmentManager();
                if (fragmentManager != null) {
                    dialog.show(fragmentManager, "OpenSourceLibrariesDialog");
                }
        }
        // Returning true tells the Preference that the click was handled.
        return true;
    }
}
