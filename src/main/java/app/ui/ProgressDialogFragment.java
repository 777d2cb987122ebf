package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.background.ViewSupplier;
import app.util.LazyHolder;
import elrevo.gemmorg.lite.R;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Progress dialog whose views are built lazily; cancelling runs cancelAction.
 */
public final class ProgressDialogFragment extends BaseDialogFragment {
    public final LazyHolder dialogView;
    public final LazyHolder logView;
    public final LazyHolder progressBar;
    public Function0 cancelAction;

    public ProgressDialogFragment() {
        ViewSupplier dialogViewSupplier = new ViewSupplier(this, 1);
        this.dialogView = new LazyHolder(dialogViewSupplier);
        ViewSupplier viewSupplier = new ViewSupplier(this, 2);
        this.logView = new LazyHolder(viewSupplier);
        ViewSupplier viewSupplier2 = new ViewSupplier(this, 3);
        this.progressBar = new LazyHolder(viewSupplier2);
        // Default action until a caller replaces cancelAction.
        this.cancelAction = new DefaultAction(0);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Object value = this.dialogView.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        builder.setView((View) value);
        builder.setNegativeButton(R.string.cancel, new MultiClickListener(this, 4));
        AlertDialog dialog = builder.create();
        Intrinsics.checkNotNullExpressionValue(dialog, "create(...)");
        return dialog;
    }

    public final void updateProgress(int value, int max, String log) {
        Intrinsics.checkNotNullParameter(log, "log");
        // Skips updates once the fragment is detached from its activity.
        if (getActivity() != null) {
            getProgressBar().setMax(max);
            // Snap to the maximum once the progress is within the last 5 percent
            getProgressBar().setProgress(((float) value) > ((float) getProgressBar().getMax()) * 0.95f ? getProgressBar().getMax() : value);
            // An empty log leaves the log view unchanged.
            if (log.length() != 0) {
                Object value2 = this.logView.getValue();
                Intrinsics.checkNotNullExpressionValue(value2, "getValue(...)");
                StringBuilder sb = new StringBuilder();
                // Appends one line per call, so the log text only grows.
                sb.append(((TextView) value2).getText());
                sb.append(log);
                sb.append("\n");
                Object value3 = this.logView.getValue();
                Intrinsics.checkNotNullExpressionValue(value3, "getValue(...)");
                ((TextView) value3).setText(sb.toString());
            }
        }
    }

    public final ProgressBar getProgressBar() {
        Object value = this.progressBar.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (ProgressBar) value;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialog) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        this.cancelAction.invoke();
    }
}
