/*
 * Asks the user to confirm removing maps. Its remove and cancel buttons go through
 * RemoveMapClickListener to the onConfirm and onCancelled callbacks. The map ids come from the
 * "mapIdList" argument and only choose the wording: exactly one id gives the single-map text, and
 * any other count gives the plural one.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import elrevo.gemmorg.lite.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class RemoveMapConfirmDialog extends BaseDialogFragment {
    /**
     * Null when there are no arguments or no list under the key.
     */
    public ArrayList mapIds;

    public Function0 onConfirm = new DefaultCallback(0);

    public Function0 onCancelled = new DefaultCallback(0);

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        try {
            Bundle arguments = getArguments();
            // A NullPointerException while reading leaves mapIds at its earlier value.
            mapIds = arguments != null ? arguments.getStringArrayList("mapIdList") : null;
        } catch (NullPointerException ignored) {
        }
        List list = mapIds;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = requireActivity().getLayoutInflater();
        Intrinsics.checkNotNullExpressionValue(layoutInflater, "getLayoutInflater(...)");
        View view = layoutInflater.inflate(R.layout.remove_map_confirm_dialog, null);
        builder.setView(view);
        builder.setPositiveButton(R.string.remove_map, new RemoveMapClickListener(this, 0));
        builder.setNegativeButton(R.string.cancel, new RemoveMapClickListener(this, 1));
        TextView textView = view.findViewById(R.id.jsoupTextView);
        // With a null list the text view keeps its layout text, and an empty list gets the plural
        // text because its size is not 1.
        if (list != null) {
            if (list.size() == 1) {
                textView.setText(R.string.remove_map_confirm_detail);
            } else {
                textView.setText(R.string.remove_map_confirm_detail2);
            }
        }
        AlertDialog dialog = builder.create();
        Intrinsics.checkNotNullExpressionValue(dialog, "create(...)");
        return dialog;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        Intrinsics.checkNotNullParameter(dialogInterface, "dialog");
        // Runs on cancel by back press or an outside tap, so onCancelled fires just as it does for
        // the cancel button.
        onCancelled.invoke();
    }
}
