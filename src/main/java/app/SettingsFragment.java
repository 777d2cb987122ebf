/*
 * Builds the settings screen from the preferences XML and gives three entries, found by key, a
 * click listener that opens a dialog chosen by a kind number.
 */
package app;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.ui.PreferenceDialogOpener;

import elrevo.gemmorg.lite.R;

/**
 * The settings list (res/xml/preferences.xml). The three plain entries open dialogs: full version,
 * changes and open-source licences.
 */
public final class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run before setDialogOpener, because findPreference only finds entries already
        // loaded into the hierarchy.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        setDialogOpener("pref_full_version", 0);
        setDialogOpener("pref_changes", 1);
        setDialogOpener("pref_licenses", 2);
    }

    private void setDialogOpener(String key, int kind) {
        Preference preference = findPreference(key);
        // A key missing from the XML gives null, and that entry is then left without a listener.
        if (preference != null) {
            preference.setOnPreferenceClickListener(new PreferenceDialogOpener(this, kind));
        }
    }
}
