/*
 * Base for the app's dialog fragments. It caches the host activity on attach and serves it through
 * requireHostActivity, which subclasses use while building dialogs. On resume it applies the
 * hide-status-bar preference to the dialog window. On start it tints the alert buttons and sizes
 * the window from dialogSize. show and dismiss drop IllegalStateException, and show first
 * dismisses any dialog fragment already under the same tag.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.html.ConnectionUtil;

import kotlin.jvm.internal.Intrinsics;

import elrevo.gemmorg.lite.R;

import kotlin.NoWhenBranchMatchedException;

import java.util.Iterator;

public class BaseDialogFragment extends DialogFragment {
    /**
     * Set in onAttach; requireHostActivity throws while it is still null.
     */
    public FragmentActivity activity;
    /**
     * Subclasses set this before onStart, for example in onCreateDialog, since onStart reads it to
     * size the window.
     */
    public DialogSize dialogSize = DialogSize.NONE;

    @Override // androidx.fragment.app.Fragment
    public final void onResume() {
        super.onResume();
        // Reads pref_hide_status_bar from the default shared preferences, false when unset, and
        // hands it with the window to ConnectionUtil.applyStatusBar on every resume.
        boolean z = PreferenceManager.getDefaultSharedPreferences(requireHostActivity()).getBoolean("pref_hide_status_bar", false);
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                ConnectionUtil.applyStatusBar(window, z);
            }
        }
    }

    @Override // androidx.fragment.app.DialogFragment
    public void onStart() {
        Window window;
        Iterator it;
        super.onStart();
        try {
            Dialog dialog = getDialog();
            AlertDialog alertDialog = dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
            if (alertDialog != null) {
                // -1, -2 and -3 are AlertDialog's positive, negative and neutral button ids. Any
                // exception while tinting is printed and ends the loop, so the buttons after it
                // stay untinted.
                it = java.util.Arrays.asList(-1, -2, -3).iterator();
                while (it.hasNext()) {
                    alertDialog.getButton(((Number) it.next()).intValue()).setTextColor(requireHostActivity().getColor(R.color.secondary));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Dialog dialog2 = getDialog();
        if (dialog2 == null || (window = dialog2.getWindow()) == null) {
            return;
        }
        // Sizes by ordinal, where -1 is MATCH_PARENT and -2 is WRAP_CONTENT. NONE wraps both
        // sides, FULL matches the parent both ways, HORIZONTAL matches the width and wraps the
        // height, and VERTICAL does the reverse. A new enum constant would reach the throw.
        int iOrdinal = this.dialogSize.ordinal();
        if (iOrdinal == 0) {
            window.setLayout(-2, -2);
            return;
        }
        if (iOrdinal == 1) {
            window.setLayout(-1, -1);
        } else if (iOrdinal == 2) {
            window.setLayout(-1, -2);
        } else {
            if (iOrdinal != 3) {
                throw new NoWhenBranchMatchedException();
            }
            window.setLayout(-2, -1);
        }
    }

    @Override // androidx.fragment.app.DialogFragment
    public final void onAttach(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        try {
            // A context that is not a FragmentActivity fails the cast; the fragment then dismisses
            // itself and activity stays null.
            this.activity = (FragmentActivity) (Activity) context;
        } catch (Exception e) {
            e.printStackTrace();
            dismiss();
        }
    }

    @Override // androidx.fragment.app.DialogFragment
    public final void dismiss() {
        try {
            // IllegalStateException from the superclass is dropped, so dismissing in a state the
            // fragment manager rejects does nothing.
            super.dismiss();
        } catch (IllegalStateException e) {
        }
    }

    @Override // androidx.fragment.app.DialogFragment
    public final void show(FragmentManager fragmentManager, String str) {
        Intrinsics.checkNotNullParameter(fragmentManager, "manager");
        // Any dialog fragment already registered under the tag is dismissed first, so repeated
        // show calls with one tag do not stack copies.
        Fragment existingFragment = fragmentManager.findFragmentByTag(str);
        DialogFragment dialogFragment = existingFragment instanceof DialogFragment ? (DialogFragment) existingFragment : null;
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
        try {
            super.show(fragmentManager, str);
        } catch (IllegalStateException e) {
        }
    }

    public final Activity requireHostActivity() {
        FragmentActivity fragmentActivity = this.activity;
        if (fragmentActivity != null) {
            return fragmentActivity;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mActivity");
        // The call above throws, so this throw is not reached.
        throw null;
    }
}
