/*
 * Handles a compound button's check change in one of two ways chosen by index. Index 0 treats the
 * target as a SharedPreferences editor and stores the checked state under pref_enable_suggestion.
 * Any other index treats the target as a Chip: the chip's group is consulted first, then the
 * listener held in the chip. Each branch casts the target without a check, so the target type must
 * match the index.
 */
package app.mapedit;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;

import g4.a_2;
import g4.g_2;
import elrevo.gemmorg.MapEditActivity;
import elrevo.gemmorg.telemetry.i_2;
import v7.h_2;

/**
 * Check-change listener that either stores the suggestion preference or forwards
 * a {@link Chip}'s check change to its group and its own listener.
 */
public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * 0 selects the preference branch; every other value, negatives included, selects the chip
     * branch.
     */
    public final int index;
    /**
     * A SharedPreferences.Editor when index is 0, otherwise a Chip; a mismatch throws
     * ClassCastException on the first change.
     */
    public final Object activity;

    public CheckChangeListener(int index, Object target) {
        this.index = index;
        this.activity = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (this.index) {
            case 0:
                SharedPreferences.Editor editor = (SharedPreferences.Editor) this.activity;
                int flags = MapEditActivity.DEFAULT_FLAGS;
                h_2.e(buttonView, "<unused var>");
                editor.putBoolean("pref_enable_suggestion", isChecked);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the UI thread is not blocked.
                editor.apply();
                return;
            default:
                Chip chip = (Chip) this.activity;
                g_2 chipGroup = chip.x;
                // A chip with no group skips the group step and goes straight to its own listener.
                if (chipGroup != null) {
                    a_2 adapter = (a_2) ((i_2) chipGroup).p;
                    // Which group call runs depends on the new state; the follow-up call is made
                    // only when that call returns true.
                    if (isChecked ? adapter.a(chip) : adapter.e(chip, adapter.c)) {
                        adapter.d();
                    }
                }
                // The chip's own listener runs after the group step, whether or not that step ran.
                CompoundButton.OnCheckedChangeListener listener = chip.w;
                if (listener != null) {
                    listener.onCheckedChanged(buttonView, isChecked);
                    return;
                }
                return;
        }
    }
}
