package app.ui;

import android.animation.ObjectAnimator;
import android.view.View;

import core.UnitValue;

import functions.ValueFunction;

/**
 * Fades the view in only when given false; true does nothing.
 */
public final class ViewFadeIn implements ValueFunction {
    public final View view;
    public final long duration;

    public ViewFadeIn(View view, long duration) {
        this.view = view;
        this.duration = duration;
    }

    @Override // functions.ValueFunction
    public final Object invoke(Object value) {
        if (!((Boolean) value).booleanValue()) {
            View view = this.view;
            // 0 is View.VISIBLE. It is set before animating so the alpha change is seen.
            view.setVisibility(0);
            // The animator resolves "Alpha" to setAlpha and runs from 0 to 1 over duration
            // milliseconds.
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "Alpha", 0.0f, 1.0f);
            animator.setDuration(this.duration);
            animator.start();
        }
        return UnitValue.INSTANCE;
    }
}
