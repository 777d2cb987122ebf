/*
 * Builds an upgrade dialog from the upgrade_dialog layout with three buttons. The positive and
 * neutral buttons both use UpgradeDialogListener, told apart by kind 0 and 1. The negative Close
 * button uses DismissClickListener.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import elrevo.gemmorg.lite.R;

/**
 * Dialog offering an upgrade.
 */
public final class UpgradeDialogFragment extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.upgrade_dialog, null);
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.get_it, new UpgradeDialogListener(this, 0));
        builder.setNegativeButton(R.string.close, new DismissClickListener());
        builder.setNeutralButton(R.string.more_info, new UpgradeDialogListener(this, 1));

        AlertDialog dialog = builder.create();
        return dialog;
    }
}
