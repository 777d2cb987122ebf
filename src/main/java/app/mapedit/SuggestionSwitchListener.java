package app.mapedit;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

/**
 * The drawer's suggestion switch: stores its state as the suggestion preference (the app part of
 * CheckChangeListener mode 0).
 */
public final class SuggestionSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final SharedPreferences.Editor editor;

    public SuggestionSwitchListener(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Every toggle is stored at once; the editor is shared, so any other pending edits in it
        // are written with this apply as well.
        this.editor.putBoolean("pref_enable_suggestion", isChecked);
        // apply writes the preference in the background without blocking the check change.
        this.editor.apply();
    }
}
