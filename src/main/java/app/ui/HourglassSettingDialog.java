/*
 * Builds an alert dialog with two number pickers. One picks a count from 1 to 100 and the other an
 * interval from 1 to 60, starting from countValue and intervalValue. The Set button hands the
 * dialog and both pickers to NumberPickerConfirmListener, and Cancel uses DismissClickListener.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import elrevo.gemmorg.lite.R;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class HourglassSettingDialog extends BaseDialogFragment {
    /**
     * Read only when the dialog is built, so changes after onCreateDialog do not move the pickers.
     */
    public int countValue = 10;
    public int intervalValue = 15;
    public Function0 onDismissCallback = new DefaultValueSupplier(0);

    @Override // androidx.fragment.app.DialogFragment
    public final Dialog onCreateDialog(Bundle bundle) {
        FirebaseCrashlytics crashlyticsComponent = FirebaseCrashlytics.getInstance();
        // Leaves a breadcrumb in the Crashlytics log before building; the null check stops with a
        // message.
        if (crashlyticsComponent == null) {
            throw new NullPointerException("FirebaseCrashlytics component is not present.");
        }
        crashlyticsComponent.log("HourglassSettingDialog: onCreateDialog:");
        AlertDialog.Builder builder = new AlertDialog.Builder(requireHostActivity());
        LayoutInflater layoutInflater = requireHostActivity().getLayoutInflater();
        Intrinsics.checkNotNullExpressionValue(layoutInflater, "getLayoutInflater(...)");
        View viewInflate = layoutInflater.inflate(R.layout.hourgglass_setting_dialog, (ViewGroup) null);
        builder.setView(viewInflate);
        NumberPicker numberPicker = (NumberPicker) viewInflate.findViewById(R.id.numberPicker1);
        NumberPicker numberPicker2 = (NumberPicker) viewInflate.findViewById(R.id.numberPicker2);
        // The range is set before the value, so the default 10 lies within 1 to 100. 393216 is
        // ViewGroup.FOCUS_BLOCK_DESCENDANTS, which keeps the picker's text field from taking
        // focus.
        numberPicker.setMaxValue(100);
        numberPicker.setMinValue(1);
        numberPicker.setDescendantFocusability(393216);
        numberPicker.setValue(this.countValue);
        // The second picker gets the same treatment, with a 1 to 60 range around the default 15.
        numberPicker2.setMaxValue(60);
        numberPicker2.setMinValue(1);
        numberPicker2.setDescendantFocusability(393216);
        numberPicker2.setValue(this.intervalValue);
        builder.setPositiveButton(R.string.set, new NumberPickerConfirmListener(this, numberPicker, numberPicker2));
        builder.setNegativeButton(R.string.cancel, new DismissClickListener());
        AlertDialog alertDialogCreate = builder.create();
        Intrinsics.checkNotNullExpressionValue(alertDialogCreate, "create(...)");
        return alertDialogCreate;
    }
}
