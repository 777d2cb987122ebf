/*
 * On confirm, copies the two pickers' values into the HourglassSettingDialog and then runs its
 * dismiss callback.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.NumberPicker;

public final class NumberPickerConfirmListener implements DialogInterface.OnClickListener {
    public final HourglassSettingDialog dialog;
    public final NumberPicker majorPicker;
    public final NumberPicker minorPicker;

    public NumberPickerConfirmListener(HourglassSettingDialog dialog, NumberPicker majorPicker, NumberPicker minorPicker) {
        this.dialog = dialog;
        this.majorPicker = majorPicker;
        this.minorPicker = minorPicker;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Both fields are written before the callback runs, so the callback sees the new pair of
        // values.
        this.dialog.countValue = this.majorPicker.getValue();
        this.dialog.intervalValue = this.minorPicker.getValue();
        this.dialog.onDismissCallback.invoke();
    }
}
