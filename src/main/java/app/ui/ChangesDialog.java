/*
 * Builds an alert dialog showing the change notes for two versions. It inflates the changes layout
 * and fills two text views by formatting the latest and the previous minor version strings through
 * the same changes format. It adds a close button and a more-info button. The more-info button
 * goes through MultiClickListener with action 0, which casts its host back to ChangesDialog and
 * opens the tips URL.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import elrevo.gemmorg.lite.R;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class ChangesDialog extends BaseDialogFragment {
    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        // The builder and the inflater both come from the host activity, and requireActivity
        // throws if the fragment is not attached, so this must run only while attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        LayoutInflater layoutInflater = requireActivity().getLayoutInflater();
        Intrinsics.checkNotNullExpressionValue(layoutInflater, "getLayoutInflater(...)");
        View view = layoutInflater.inflate(R.layout.changes_dialog, null);
        builder.setView(view);
        builder.setPositiveButton(R.string.close, new DismissClickListener());
        builder.setNeutralButton(R.string.more_info, new MultiClickListener(this, 0));
        // Each version string is wrapped in a one-element argument array for String.format, so a
        // changes format with a second specifier would throw MissingFormatArgumentException.
        Object[] latestArgs = new Object[1];
        String latestVersion = getString(R.string.latest_version);
        Intrinsics.checkNotNullExpressionValue(latestVersion, "getString(...)");
        latestArgs[0] = latestVersion;
        TextView latest = view.findViewById(R.id.textViewLatestVersion);
        String format1 = getString(R.string.changes_format);
        Intrinsics.checkNotNullExpressionValue(format1, "getString(...)");
        latest.setText(String.format(format1, Arrays.copyOf(latestArgs, 1)));
        Object[] previousArgs = new Object[1];
        String previousVersion = getString(R.string.previousMinorVersion);
        Intrinsics.checkNotNullExpressionValue(previousVersion, "getString(...)");
        previousArgs[0] = previousVersion;
        TextView previous = view.findViewById(R.id.textViewPreviousMinorVersion);
        String format2 = getString(R.string.changes_format);
        Intrinsics.checkNotNullExpressionValue(format2, "getString(...)");
        previous.setText(String.format(format2, Arrays.copyOf(previousArgs, 1)));
        AlertDialog dialog = builder.create();
        Intrinsics.checkNotNullExpressionValue(dialog, "create(...)");
        return dialog;
    }
}
