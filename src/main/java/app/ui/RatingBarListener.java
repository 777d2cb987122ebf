/*
 * Forwards star changes to a RatingDialog: it stores the whole-star rating and marks it submitted,
 * so the dialog's dismiss handling does not report it again. It then calls the dialog's onRated
 * callback right away.
 */
package app.ui;

import android.widget.RatingBar;

public final class RatingBarListener implements RatingBar.OnRatingBarChangeListener {
    public final RatingDialog dialog;

    public RatingBarListener(RatingDialog ratingDialog) {
        this.dialog = ratingDialog;
    }

    @Override // android.widget.RatingBar.OnRatingBarChangeListener
    public final void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        RatingDialog ratingDialog = dialog;
        ratingDialog.ratingSubmitted = true;
        // The cast truncates toward zero, and with step size 1 the bar already gives whole
        // numbers, e.g. 4.0 becomes 4.
        ratingDialog.rating = (int) rating;
        ratingDialog.onRated.invoke();
    }
}
