/*
 * Shows a title-less dialog with a five-star bar, starting from the "rating" argument or 0. Two
 * flags decide what onDismiss reports. RatingBarListener sets ratingSubmitted when the stars
 * change and has already called onRated by then. TouchListener kind 0 sets ratingSelected on any
 * touch of the bar. On dismiss, nothing more is reported if submitted; otherwise onRated runs if
 * the bar was touched, and onDismissed runs if not.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.widget.AppCompatRatingBar;

import elrevo.gemmorg.lite.R;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class RatingDialog extends BaseDialogFragment {
    /**
     * Whole stars from 0 to 5, for callers to read once onRated fires.
     */
    public int rating;
    public boolean ratingSubmitted;
    public boolean ratingSelected;

    /**
     * Callers replace this callback and onDismissed; until then both hold DefaultCallback
     * instances.
     */
    public Function0 onRated;

    public Function0 onDismissed;

    public RatingDialog() {
        onRated = new DefaultCallback(0);
        onDismissed = new DefaultCallback(0);
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        Bundle arguments = getArguments();
        rating = arguments != null ? arguments.getInt("rating") : 0;
        Dialog dialog = new Dialog(requireActivity());
        Window window = dialog.getWindow();
        if (window != null) {
            // Must come before setContentView, since window features can only be requested before
            // content is added.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.setContentView(R.layout.rating_dialog);
        // A missing bar is printed and the dialog still shows, but with no listeners attached.
        try {
            AppCompatRatingBar bar = dialog.findViewById(R.id.ratingBar);
            bar.setStepSize(1.0f);
            bar.setMax(5);
            bar.setRating((float) rating);
            bar.setOnRatingBarChangeListener(new RatingBarListener(this));
            bar.setOnTouchListener(new TouchListener(0, this));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        Intrinsics.checkNotNullParameter(dialogInterface, "dialog");
        // onDismiss follows a cancel and reports the outcome, so nothing is reported here.
        super.onCancel(dialogInterface);
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        Intrinsics.checkNotNullParameter(dialogInterface, "dialog");
        super.onDismiss(dialogInterface);
        // For example, a touch followed by a dismiss without any star change leaves ratingSelected
        // true and ratingSubmitted false, so onRated fires with the initial rating.
        if (!ratingSubmitted) {
            if (ratingSelected) {
                onRated.invoke();
            } else {
                onDismissed.invoke();
            }
        }
    }
}
