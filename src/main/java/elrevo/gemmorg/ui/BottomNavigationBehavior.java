/*
 * Slides a bottom bar out of view as content scrolls down and back in as it scrolls up, by
 * following vertical nested scrolls inside a CoordinatorLayout. onStartNestedScroll accepts only
 * vertical scrolls, and onNestedPreScroll then shifts the child by each scroll delta without
 * consuming any of it.
 */
package elrevo.gemmorg.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import kotlin.jvm.internal.Intrinsics;


public final class BottomNavigationBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    /**
     * The (Context, AttributeSet) constructor lets the behavior be named in layout XML; both
     * arguments must be non-null.
     */
    public BottomNavigationBehavior(Context context, AttributeSet attrs) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attrs, "attrs");
    }

    @Override
    public final void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed, int type) {
        Intrinsics.checkNotNullParameter(target, "target");
        Intrinsics.checkNotNullParameter(consumed, "consumed");
        // Translation is clamped to 0..height: with height 120 and translation 100, dy 50 gives
        // 150, clamped to 120 (fully hidden), while dy -150 gives -50, clamped to 0 (fully shown).
        // consumed is left untouched, so the scrolling view still receives the whole delta.
        child.setTranslationY(Math.max(0.0f, Math.min((float) child.getHeight(), child.getTranslationY() + dy)));
    }

    /**
     * Handles only vertical nested scrolling.
     */
    @Override
    public final boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int axes, int type) {
        Intrinsics.checkNotNullParameter(directTargetChild, "directTargetChild");
        Intrinsics.checkNotNullParameter(target, "target");
        // 2 is the vertical scroll axis flag; returning false for horizontal scrolls means onNestedPreScroll is
        // never called for them.
        return axes == 2;
    }
}
