/*
 * Shows a confirmation dialog before maps are duplicated, built from a custom layout with a
 * duplicate button and a cancel button. In onCreateDialog the id list is read from the fragment
 * arguments. The message then switches between a one-map wording and a many-map wording, depending
 * on whether exactly one id was passed. Callers set the positive and cancel callbacks before the
 * dialog is shown. Both buttons go through DuplicateMapButtonListener, built with 0 for the
 * positive button and 1 for the negative one.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import elrevo.gemmorg.lite.R;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class DuplicateMapDialog extends BaseDialogFragment {
    /**
     * Preset so that onCancel always has a non-null callback to invoke, even when
     * setNegativeListener was never called.
     */
    public Function0 positiveAction = new ValueSupplier(0);
    public Function0 cancelAction = new ValueSupplier(0);
    /**
     * Set on each onCreateDialog from the "mapIdList" argument. It is null when the fragment has
     * no arguments or the key is absent.
     */
    public ArrayList mapIdList;

    public DuplicateMapDialog() {
    }

    public final void setPositiveListener(Function0 action) {
        this.positiveAction = action;
    }

    public final void setNegativeListener(Function0 action) {
        this.cancelAction = action;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        Intrinsics.checkNotNullParameter(dialogInterface, "dialog");
        // Runs when the dialog is cancelled by the system, for example by back or a tap outside
        // it. The negative button is wired separately through DuplicateMapButtonListener.
        this.cancelAction.invoke();
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        boolean equal = false;
        Bundle _bundle = getArguments();
        if (_bundle != null) {
            this.mapIdList = _bundle.getStringArrayList("mapIdList");
        } else {
            this.mapIdList = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); AlertDialog dialog;
        LayoutInflater factory = this.requireActivity().getLayoutInflater();
        Intrinsics.checkNotNullExpressionValue(factory, "getLayoutInflater(...)");

        // Inflated with a null root because the view becomes the dialog's content through setView,
        // not a child of an existing parent.
        @SuppressLint("InflateParams") View inflate = factory.inflate(R.layout.duplicate_map_confirm_dialog, null);
        builder.setView(inflate);
        builder.setPositiveButton(R.string.duplicate,
                new DuplicateMapButtonListener(this,0));
        builder.setNegativeButton(R.string.cancel,
                new DuplicateMapButtonListener(this,1));

        ArrayList mapIdList = this.mapIdList;
        // Only a list of exactly one id picks the singular text. For example, ["a"] gives
        // duplicate_map_confirm_detail, while null, an empty list or ["a","b"] all give
        // duplicate_map_confirm_detail2.
        if (mapIdList != null && mapIdList.size() == 1) {
                equal = true;
        }

        if (equal) {
            ((TextView) inflate.findViewById(R.id.jsoupTextView)).setText(
                    R.string.duplicate_map_confirm_detail);
        } else {
            ((TextView) inflate.findViewById(R.id.jsoupTextView)).setText(
                    R.string.duplicate_map_confirm_detail2);
        }

        dialog = builder.create();
        Intrinsics.checkNotNullExpressionValue(dialog, "create(...)");
        return dialog;
    }
}
