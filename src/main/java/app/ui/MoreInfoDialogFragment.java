/*
 * Builds a plain alert dialog from string resources with a single close button; the fragment keeps
 * no state of its own.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import elrevo.gemmorg.lite.R;

/**
 * Tells what the full version offers over the lite version.
 */
public final class MoreInfoDialogFragment extends BaseDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireActivity throws IllegalStateException if the fragment is not attached to an
        // activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.get_full_version);
        builder.setMessage(R.string.more_info_detail);
        builder.setPositiveButton(R.string.close, new DismissClickListener());
        return builder.create();
    }
}
