/*
 * Shows a progress dialog with a bar and an appended text log, fed by updateProgress and
 * cancellable through a replaceable action. The dialog view is inflated lazily from the activity,
 * and the bar and log views are looked up inside that same view, so all three share one inflation.
 * Cancelling the dialog runs cancelAction, which does nothing until setOnCancelListener replaces
 * it.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import elrevo.gemmorg.lite.R;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ProgressDialogFragment extends BaseDialogFragment {
    public final Lazy dialogView;
    public final Lazy logView;
    public final Lazy progressBar;
    public Function0<Unit> cancelAction;

    public ProgressDialogFragment() {
        // Inflated on first use; reading logView or progressBar first also forces this inflation.
        this.dialogView = LazyKt.lazy(() -> LayoutInflater.from(requireActivity()).inflate(R.layout.progress_dialog, null));
        this.logView = LazyKt.lazy(() -> ((View) this.dialogView.getValue()).findViewById(R.id.textViewProgressLog));
        this.progressBar = LazyKt.lazy(() -> ((View) this.dialogView.getValue()).findViewById(R.id.progressBarDialog));
        this.cancelAction = () -> Unit.INSTANCE;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Object value = this.dialogView.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        builder.setView((View) value);
        // The cancel button's behaviour comes from MultiClickListener with kind 4.
        builder.setNegativeButton(R.string.cancel, new MultiClickListener(this, 4));
        AlertDialog dialog = builder.create();
        Intrinsics.checkNotNullExpressionValue(dialog, "create(...)");
        return dialog;
    }

    public final void updateProgress(int value, int max, String log) {
        Intrinsics.checkNotNullParameter(log, "log");
        // Without an attached activity the call does nothing, so updates that arrive after the
        // fragment is detached are dropped.
        if (getActivity() != null) {
            // setMax runs first, so the threshold below is computed against the new max. With max
            // 100, a value of 96 exceeds 95.0 and shows 100, while a value of 95 shows 95.
            getProgressBar().setMax(max);
            // Snap to the maximum once the progress is within the last 5 percent
            getProgressBar().setProgress(((float) value) > ((float) getProgressBar().getMax()) * 0.95f ? getProgressBar().getMax() : value);
            // An empty log string changes only the bar. Otherwise the entry goes after the
            // existing text with its own newline, e.g. "A\n" plus "B" gives "A\nB\n".
            if (log.length() != 0) {
                Object value2 = this.logView.getValue();
                Intrinsics.checkNotNullExpressionValue(value2, "getValue(...)");
                StringBuilder sb = new StringBuilder();
                sb.append(((TextView) value2).getText());
                sb.append(log);
                sb.append("\n");
                Object value3 = this.logView.getValue();
                Intrinsics.checkNotNullExpressionValue(value3, "getValue(...)");
                ((TextView) value3).setText(sb.toString());
            }
        }
    }

    /** The cancel action under the name the summary job sets it by. */
    public final Function0<Unit> getOnCancelListener() {
        return this.cancelAction;
    }

    public final void setOnCancelListener(Function0<Unit> onCancel) {
        this.cancelAction = onCancel;
    }

    public final ProgressBar getProgressBar() {
        Object value = this.progressBar.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (ProgressBar) value;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialog) {
        // cancelAction is read at the moment of cancelling, so a listener set after the dialog was
        // created still runs.
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        this.cancelAction.invoke();
    }
}
