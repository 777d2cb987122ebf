/*
 * Picks one of four small conversions by the kind fixed at construction. Kind 0 returns a chip's
 * checked state and kind 1 returns its label text. Kind 2 narrows an l7.f element to e8.s_2, or
 * returns null. Any other kind logs a DataStore CorruptionException as a warning and returns
 * n6.i_2.b.
 */
package app.ui;

import android.util.Log;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.datastore.core.CorruptionException;

import com.google.android.material.chip.Chip;

import java.util.HashMap;

import u7.Function1;
import v7.Intrinsics;

public final class ChipValueFunction implements Function1 {

    /**
     * Set once in the constructor; every value other than 0, 1 and 2 falls to the default branch.
     */
    public final int kind;

    public ChipValueFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object object) {
        return switch (kind) {
            case 0 -> {
                // The argument must be a Chip, or the cast throws; null is rejected by the check
                // below.
                CompoundButton button = (Chip) object;
                HashMap hashMap = SearchDialogFragment.checkedChips;
                Intrinsics.checkNotNullParameter(button, "it");
                yield button.isChecked();
            }
            case 1 -> {
                TextView view = (Chip) object;
                HashMap hashMap = SearchDialogFragment.checkedChips;
                Intrinsics.checkNotNullParameter(view, "it");
                yield view.getText().toString();
            }
            case 2 -> {
                l7.f element = (l7.f) object;
                // Returns null rather than throwing when the element is of another type.
                yield element instanceof e8.s_2 ? (e8.s_2) element : null;
            }
            default -> {
                CorruptionException ex = (CorruptionException)object;
                Intrinsics.checkNotNullParameter(ex, "ex");
                Log.w("FirebaseSessions", "CorruptionException in session configs DataStore", ((Throwable)ex));
                yield n6.i_2.b;
            }
        };
    }
}
