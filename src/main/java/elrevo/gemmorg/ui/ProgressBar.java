/*
 * Extends the platform progress bar with a fade-in on show, a delayed fade-out on hide, a
 * timer-driven indeterminate mode, progress that keeps its proportion when the maximum changes,
 * and a setter that only moves progress forward. show and hide share one animator field and cancel
 * a fade that is still running before starting the next one. The indeterminate flag and timer live
 * in this class: setIndeterminate starts the timer, and detaching from the window stops it.
 */
package elrevo.gemmorg.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;

import app.ui.ProgressTimerTask;

import java.util.Timer;

import kotlin.jvm.internal.Intrinsics;

public final class ProgressBar extends android.widget.ProgressBar {
    /**
     * Kept here instead of in the superclass; isIndeterminate reports this field.
     */
    public boolean indeterminate;

    /**
     * A new timer is created each time indeterminate mode is switched on; it is cancelled when the
     * mode is switched off or the bar is detached.
     */
    public Timer indeterminateTimer;

    /**
     * The fade now playing; show and hide each replace it with a new one.
     */
    public ObjectAnimator animator;

    /**
     * Keeps repeated show calls from restarting the fade-in; only hide clears it.
     */
    public boolean showing;


    public ProgressBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public final void show() {
        if (!showing) {
            // The bar is made visible before fading in; hide never resets visibility and only
            // fades alpha to 0.
            this.setVisibility(VISIBLE);
            showing = true;
            Animator anim = animator;
            // A fade that is still running is cancelled so two animators don't write alpha at
            // once.
            if (anim != null && anim.isRunning()) {
                Animator current = animator;
                if (current != null) {
                    current.cancel();
                }
                animator = null;
            }
            final ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(this, "Alpha", 0.0f, 1.0f);
            animator = fadeInAnimator;
            if (fadeInAnimator != null) {
                fadeInAnimator.setDuration(150);
            }
            final ObjectAnimator currentAnimator = animator;
            if (currentAnimator != null) {
                currentAnimator.start();
            }
        }
    }

    public final void hide() {
        // Unlike show, hide has no guard, so every call restarts the fade-out.
        showing = false;
        Animator anim = animator;
        if (anim != null && anim.isRunning()) {
            Animator current = animator;
            if (current != null) {
                current.cancel();
            }
            animator = null;
        }
        // The fade-out runs for 600 ms after a 600 ms delay, so the bar is fully transparent about
        // 1.2 s after hide; a show in that window cancels it.
        final ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(this, "Alpha", 1.0f, 0.0f);
        animator = fadeOutAnimator;
        if (fadeOutAnimator != null) {
            fadeOutAnimator.setDuration(600);
        }
        final Animator delayed = animator;
        if (delayed != null) {
            delayed.setStartDelay(600);
        }
        final ObjectAnimator currentAnimator = animator;
        if (currentAnimator != null) {
            currentAnimator.start();
        }
    }

    @Override
    public final boolean isIndeterminate() {
        return indeterminate;
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;

        // The earlier timer is cancelled first, so turning the mode on twice still leaves a single
        // timer ticking.
        if (indeterminateTimer != null) {
            indeterminateTimer.cancel();
        }
        if (indeterminate) {
            indeterminateTimer = new Timer();
            // Fires at once and then every 100 ms on the Timer's own background thread, not the UI
            // thread.
            indeterminateTimer.schedule(new ProgressTimerTask(this), 0, 100);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A bar attached again while indeterminate ticks again.
        if (indeterminate) {
            // Detaching cancelled the old timer, but the flag survived, so a fresh timer is
            // started here.
            setIndeterminate(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The timer would otherwise keep ticking and hold the bar after it left the window.
        if (indeterminateTimer != null) {
            indeterminateTimer.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void setMax(int max) {
        // The old maximum and progress are read before super.setMax, because the platform clamps
        // progress to the new maximum.
        final int currentMax = getMax();
        final int progress = getProgress();
        super.setMax(max);
        // Zero progress needs no rescaling.
        if (progress > 0) {
            // Rescales the progress read before the maximum changed to the new maximum: 50 of 100
            // becomes 100 of 200.
            setProgress(Math.round((float) progress / currentMax * max));
        }
    }

    /**
     * Sets the progress only if the value is greater than the current progress.
     */
    public final void setProgressOverride(int value) {
        // An equal value also returns, so setProgress is skipped whenever the value would not move
        // forward.
        if (value <= getProgress()) {
            return;
        }

        setProgress(value);
    }
}
