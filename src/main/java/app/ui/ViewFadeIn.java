/*
 * Fades a view in when given false: the view is made visible and its alpha animated from 0 to 1
 * over duration milliseconds. True does nothing, and Unit is returned either way.
 */
package app.ui;

import android.animation.ObjectAnimator;
import android.view.View;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

public final class ViewFadeIn implements Function1 {
    public final View view;
    public final long duration;

    public ViewFadeIn(View view, long duration) {
        this.view = view;
        this.duration = duration;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        if (!((Boolean) value).booleanValue()) {
            View view = this.view;
            // 0 is View.VISIBLE; it is set before the animation so the fade can be seen.
            view.setVisibility(0);
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "Alpha", 0.0f, 1.0f);
            animator.setDuration(this.duration);
            animator.start();
        }
        return Unit.INSTANCE;
    }
}
