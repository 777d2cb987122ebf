/*
 * Touch listener shared by several owners, with kind choosing how the target is cast and used.
 * Kind 0 marks a RatingDialog's bar as touched. Kind 1 clears a text selection in a
 * SuggestInfoWindow shortly after a finger lifts. Kind 2 asks a TagSortDialog to focus its input.
 * Kind 3 feeds touches to a MapEditActivity's gesture and scale detectors while its navigation
 * view is hidden. Every branch returns false, so the touched view still handles the event itself.
 */
package app.ui;

import android.text.Selection;
import android.text.Spannable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import elrevo.gemmorg.MapEditActivity;
import elrevo.gemmorg.ui.SuggestInfoWindow;

import kotlin.jvm.internal.Intrinsics;

public final class TouchListener implements View.OnTouchListener {
    public final int kind;
    /**
     * Must be of the type its kind expects; a mismatch throws ClassCastException on the first
     * touch.
     */
    public final Object target;

    public TouchListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (kind) {
            case 0:
                ((RatingDialog) target).ratingSelected = true;
                // Returning false lets the bar go on to change its stars, so RatingBarListener can
                // still fire after this flag is set.
                return false;
            case 1:
                SuggestInfoWindow suggestInfoWindow = (SuggestInfoWindow) target;
                // Only a finger lift schedules the clearing; down and move events pass straight
                // through.
                if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                // It clears the selection the link movement method leaves on a tapped link, so the
                // link does not stay highlighted.
                suggestInfoWindow.postDelayed(() -> {
                    CharSequence text = suggestInfoWindow.getTextView().getText();
                    // Only spannable text carries a selection to remove, so other text is left
                    // alone.
                    if (text instanceof Spannable) {
                        Selection.removeSelection((Spannable) text);
                    }
                }, 250);
                return false;
            case 2:
                ((TagSortDialog) target).focusInput();
                return false;
            case 3:
                MapEditActivity mapEditActivity = (MapEditActivity) target;
                View navigationView = mapEditActivity.mNavigationView;
                if (navigationView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mNavigationView");
                    throw null;
                }
                // Gestures are ignored while the navigation view is shown, and each detector must
                // be created before touches arrive, otherwise the uninitialized check throws.
                if (!navigationView.isShown()) {
                    GestureDetector gestureDetector = mapEditActivity.gestureDetector;
                    if (gestureDetector == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mGestureDetector");
                        throw null;
                    }
                    // Both detectors see every event, so a pinch reaches the gesture detector as
                    // well as the scale detector.
                    gestureDetector.onTouchEvent(motionEvent);
                    ScaleGestureDetector scaleGestureDetector = mapEditActivity.mScaleDetector;
                    if (scaleGestureDetector == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mScaleDetector");
                        throw null;
                    }
                    scaleGestureDetector.onTouchEvent(motionEvent);
                }
                return false;
            default:
                return false;
        }
    }
}
