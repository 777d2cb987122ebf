/*
 * Opens the settings activity and checks its preferences, that a change to the status-bar setting
 * reaches the window, the upgrade, changes and licence dialogs, and that back closes the screen.
 * open() stores the ActivityController in a field, and dialog lookups go through it, so each test
 * calls open() first. advance runs the main looper with the virtual clock moved forward, which
 * lets fragment commits and dialog shows happen before the next check.
 */
package elrevo.gemmorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.SettingsFragment;
import elrevo.gemmorg.lite.R;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Issue 10: the settings screen, its three dialogs and back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ActivityController<SettingsActivity> controller;

    private SettingsFragment open() {
        // setup() runs create, start and resume. After 300 ms the settings fragment is attached in
        // android.R.id.content and can be returned.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        advance(300);
        return (SettingsFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void advance(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void showsPreferencesAndAChangeIsReadByTheApp() {
        SettingsFragment fragment = open();
        for (String key : new String[]{"pref_hide_status_bar", "pref_use_default_language", "pref_default_language",
                "pref_recycler_view_layout", "pref_enable_suggestion", "pref_suggest_engine", "pref_search_engine",
                "pref_multiple_keywords", "pref_set_image_search_as_default", "pref_set_image_search_as_default_in_suggestion",
                "pref_set_or_search_as_default", "pref_skip_search_dialog", "pref_displays_text_window_on_upper_side",
                "pref_use_large_font_for_text_window", "pref_disable_shadowing", "pref_use_fast_scroll"}) {
            // The key is passed as the assertion message, so a missing preference is named in the
            // failure.
            assertNotNull(key, fragment.findPreference(key));
        }
        // The switch starts off, so one click stores true.
        fragment.findPreference("pref_hide_status_bar").performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(controller.get()).getBoolean("pref_hide_status_bar", false));
        // Pausing and resuming makes the activity read the setting again and set the fullscreen
        // flag on its window.
        controller.pause().resume();
        int flags = controller.get().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void fullVersionShowsCountsAndOpensTheFullVersionPage() throws Exception {
        // One installed map gives a created count of 1 and leaves limit − 1 maps available.
        TestSupport.installWelcomeMap();
        SettingsFragment fragment = open();
        fragment.findPreference("pref_full_version").performClick();
        advance(300);
        DialogFragment dialog = dialog("UpgradeDialog");
        assertNotNull(dialog);
        TextView created = dialog.getDialog().findViewById(R.id.textViewCreated);
        TextView left = dialog.getDialog().findViewById(R.id.textViewAvailableLite);
        // The counts are filled in some time after the dialog shows, so the test waits for the
        // remaining count to become visible.
        TestSupport.idleUntil(() -> left.getVisibility() == View.VISIBLE, 10000);
        int limit = Integer.parseInt(controller.get().getString(R.string.max_amount_of_maps));
        assertEquals("1", created.getText().toString());
        assertEquals(String.valueOf(limit), ((TextView) dialog.getDialog().findViewById(R.id.textViewLiteVersion)).getText().toString());
        assertEquals(String.valueOf(limit - 1), left.getText().toString());

        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(100);
        Intent browser = Shadows.shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(controller.get().getString(R.string.full_version_url), browser.getDataString());
    }

    @Test
    public void changesAndLicencesShowAndBackClosesTheScreen() {
        SettingsFragment fragment = open();
        fragment.findPreference("pref_changes").performClick();
        advance(300);
        assertTrue(dialog("ChangesDialog").getDialog().isShowing());
        // Each dialog is dismissed, and the looper advanced, before the next preference is
        // clicked.
        dialog("ChangesDialog").dismiss();
        advance(300);

        fragment.findPreference("pref_licenses").performClick();
        advance(300);
        DialogFragment licences = dialog("OpenSourceLibrariesDialog");
        String jsoup = ((TextView) licences.getDialog().findViewById(R.id.jsoupTextView)).getText().toString();
        String grid = ((TextView) licences.getDialog().findViewById(R.id.spannedGridLayoutManagerTextView)).getText().toString();
        // Each library's notice must contain its author and licence text, and the text is put in
        // the failure message.
        assertTrue(jsoup, jsoup.contains("Jonathan Hedley") && jsoup.contains("MIT"));
        assertTrue(grid, grid.contains("Permission is hereby granted"));
        licences.dismiss();
        advance(300);

        // A back press from the dispatcher must finish the settings activity.
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }
}
