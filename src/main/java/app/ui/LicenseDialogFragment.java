/*
 * Builds a dialog showing two license texts. One license layout is inflated lazily from the host
 * activity and reused for the dialog content and both text views. Each text view is filled by
 * reading a raw resource line by line. The negative button, labelled close, gets a
 * DismissClickListener.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class LicenseDialogFragment extends BaseDialogFragment {
    public final Lazy<View> licenseView;

    public LicenseDialogFragment() {
        // The lambda runs on the first getValue, in onCreateDialog, so the host activity is needed
        // then rather than at construction. Later calls return the same view.
        this.licenseView = LazyKt.lazy(() -> requireHostActivity().getLayoutInflater().inflate(elrevo.gemmorg.lite.R.layout.license_dialog, null));
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireHostActivity());
        Lazy<View> lazyHolder = this.licenseView;
        Object view = lazyHolder.getValue();
        Intrinsics.checkNotNullExpressionValue(view, "getValue(...)");
        builder.setView((View) view);
        builder.setNegativeButton(elrevo.gemmorg.lite.R.string.close, new DismissClickListener());
        Object licenseLayout = lazyHolder.getValue();
        Intrinsics.checkNotNullExpressionValue(licenseLayout, "getValue(...)");
        View findViewById = ((View) licenseLayout).findViewById(elrevo.gemmorg.lite.R.id.jsoupTextView);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        // Both lookups search the view already set on the builder, so the texts appear inside the
        // dialog created below.
        loadLicenseText((TextView) findViewById, elrevo.gemmorg.lite.R.raw.jsoup_license);
        Object licenseLayout2 = lazyHolder.getValue();
        Intrinsics.checkNotNullExpressionValue(licenseLayout2, "getValue(...)");
        View findViewById2 = ((View) licenseLayout2).findViewById(elrevo.gemmorg.lite.R.id.spannedGridLayoutManagerTextView);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
        loadLicenseText((TextView) findViewById2, elrevo.gemmorg.lite.R.raw.spanned_grid_layout_manager_license);
        AlertDialog create = builder.create();
        Intrinsics.checkNotNullExpressionValue(create, "create(...)");
        return create;
    }

    /**
     * Appends each line with a trailing newline, so a two-line resource "a","b" yields "a\nb\n"
     * and an empty resource yields an empty string.
     */
    public final void loadLicenseText(TextView textView, int resId) {
        BufferedReader bufferedReader = null;
        String str = "";
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(requireHostActivity().getResources().openRawResource(resId)));
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                str = str + readLine + "\n";
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The reader is null only if opening the resource failed before it was built; errors
            // while closing are ignored.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ignored) {
                }
            }
            // Set in finally, so after an IOException the view still receives whatever was read
            // before the failure, possibly nothing.
            textView.setText(str);
        }
    }
}
