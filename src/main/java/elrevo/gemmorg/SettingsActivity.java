/*
 * Hosts a settings fragment as the whole screen, logs lifecycle steps to Crashlytics, and applies
 * the stored status-bar preference whenever the screen resumes. onCreate swaps the fragment into
 * the content area and makes Back finish the activity. onResume reads the preference again on
 * every resume instead of once at creation.
 */
package elrevo.gemmorg;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.SettingsFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.html.ConnectionUtil;

public final class SettingsActivity extends AppCompatActivity {
    public static final int UNSET = 0;

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // When getInstance yields null, the method fails fast with a NullPointerException before
        // anything is logged or forwarded.
        if (crashlytics == null) {
            throw new NullPointerException("FirebaseCrashlytics component is not present.");
        }
        crashlytics.log("SettingActivity: onActivityResult");
        // Forwarding to super lets the framework pass the result on to the fragment that started
        // the request.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        if (crashlytics == null) {
            throw new NullPointerException("FirebaseCrashlytics component is not present.");
        }
        crashlytics.log("SettingActivity: onCreate");
        // The breadcrumb is logged before super.onCreate, so a crash while restoring state still
        // has it recorded.
        super.onCreate(savedInstanceState);

        // Replace the content view with the settings fragment.
        final FragmentManager fragmentManager = this.getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        // android.R.id.content is the activity's root content area, so no layout file is set for
        // this screen; the null argument means the fragment gets no tag.
        transaction.replace(android.R.id.content, new SettingsFragment(), null);
        transaction.commit();

        // Back closes the screen.
        this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    @Override
    public final void onResume() {
        super.onResume();

        // A missing key reads as false, so the status bar stays visible until the preference is
        // set.
        final boolean hideStatusBarPref = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_hide_status_bar", false);
        ConnectionUtil.setStatusBarHidden(this.getWindow(), hideStatusBarPref);
    }
}
