package elrevo.gemmorg;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.activity.a0_2;
import androidx.activity.h_2;
import androidx.fragment.app.a_2;
import androidx.fragment.app.h0;

import app.SettingsFragment;

import e.m_2;

import f5.FirebaseCrashlytics;

import app.html.ConnectionUtil;

import y4.FirebaseApp;

/**
 * Settings screen: hosts the settings fragment as the whole content view and reapplies the status
 * bar preference on every resume.
 */
public final class SettingsActivity extends m_2 {
    public static final int UNSET = 0;

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A missing Crashlytics component fails fast with a NullPointerException instead of
        // silently losing the breadcrumb.
        final FirebaseCrashlytics crashlytics = (FirebaseCrashlytics) FirebaseApp.getInstance().get(FirebaseCrashlytics.class);
        if (crashlytics == null) {
            throw new NullPointerException("FirebaseCrashlytics component is not present.");
        }
        final String message = h_2.t("SettingActivity", ": ", "onActivityResult");
        crashlytics.core.log(message);
        // The breadcrumb is logged before delegating, so it is recorded even if the superclass or
        // a fragment handler throws.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        final FirebaseCrashlytics crashlytics = (FirebaseCrashlytics) FirebaseApp.getInstance().get(FirebaseCrashlytics.class);
        if (crashlytics == null) {
            throw new NullPointerException("FirebaseCrashlytics component is not present.");
        }
        crashlytics.core.log("SettingActivity: onCreate");
        super.onCreate(savedInstanceState);

        // Replace the content view with the settings fragment.
        final h0 fragmentManager = this.n();
        final a_2 transaction = new a_2(fragmentManager);
        // android.R.id.content fills the whole window, so no layout file is inflated for this
        // screen.
        transaction.e(android.R.id.content, new SettingsFragment(), null, 2);
        transaction.d(false);

        this.l().a(this, new a0_2(2, this));
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Read on every resume rather than once in onCreate, so a change made in the settings
        // fragment takes effect when the screen returns.
        final boolean hideStatusBarPref = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_hide_status_bar", false);
        ConnectionUtil.setStatusBarHidden(this.getWindow(), hideStatusBarPref);
    }
}
