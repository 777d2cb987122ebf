/*
 * Runs deferred actions on one view, chosen by variant: hide it, cap the width of its rating bar,
 * or show the soft keyboard for it.
 */
package app.ui;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import elrevo.gemmorg.lite.R;

public final class ViewAction implements Runnable {
    public final int variant;
    public final View view;

    public ViewAction(View view, int variant) {
        this.variant = variant;
        this.view = view;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int variant = this.variant;
        View view = this.view;
        switch (variant) {
            case 0:
                // 4 is View.INVISIBLE: the view is hidden but still takes its layout space.
                view.setVisibility(4);
                return;
            case 1:
                // Uses measured widths, so this must run after the view has been measured; before
                // that they are zero. Example: a 300 view with an 80 menu button gives 220; a
                // rating 250 wide is set to 220, and one 200 wide is left alone.
                int measuredWidth = view.getMeasuredWidth();
                int ratingWidth = ((LinearLayout) view.findViewById(R.id.rating)).getMeasuredWidth();
                int availableWidth = measuredWidth - ((ImageButton) view.findViewById(R.id.menuButton)).getMeasuredWidth();
                if (ratingWidth > availableWidth) {
                    ((LinearLayout) view.findViewById(R.id.rating)).getLayoutParams().width = availableWidth;
                    return;
                }
                return;
            default:
                // The keyboard request takes effect only for the focused view.
                view.getContext().getSystemService(InputMethodManager.class).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                return;
        }
    }
}
