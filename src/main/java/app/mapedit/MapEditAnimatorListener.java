/*
 * Clears the activity's rapid text mode when an animation ends; the start, repeat and cancel
 * callbacks only null-check their argument.
 */
package app.mapedit;

import android.animation.Animator;

import elrevo.gemmorg.MapEditActivity;
import kotlin.jvm.internal.Intrinsics;

/**
 * Small {@link Animator.AnimatorListener} used by {@link MapEditActivity} for map animations.
 */
public final class MapEditAnimatorListener implements Animator.AnimatorListener {
    public final MapEditActivity activity;

    public MapEditAnimatorListener(MapEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        // Kotlin's null check throws NullPointerException naming the parameter when animation is
        // null.
        Intrinsics.checkNotNullParameter(animation, "animation");
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        Intrinsics.checkNotNullParameter(animation, "animation");
        // Android calls onAnimationEnd after onAnimationCancel as well, so a cancelled animation
        // also turns rapid text mode off.
        this.activity.setRapidTextMode(false);
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
        Intrinsics.checkNotNullParameter(animation, "animation");
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        Intrinsics.checkNotNullParameter(animation, "animation");
    }
}
