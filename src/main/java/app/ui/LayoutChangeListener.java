/*
 * One layout listener type serves three targets, picked by kind. Kind 0 clears skipAnimation on a
 * MapListAdapter. Kind 1 keeps an ExpandableLayout's content sized to its container. Any other
 * value reacts to size changes for a CarouselLayoutManager. target must be of the class its kind
 * expects.
 */
package app.ui;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.carousel.CarouselLayoutManager;

import drawables.HighlightDrawable;
import layouts.ExpandableLayout;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final Object target;

    public LayoutChangeListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.view.View.OnLayoutChangeListener
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (this.kind) {
            case 0:
                ((MapListAdapter) this.target).skipAnimation = false;
                return;
            case 1:
                ExpandableLayout expandableLayout = (ExpandableLayout) this.target;
                View view2 = expandableLayout.contentView;
                View view3 = expandableLayout.indicator;
                // The highlight is redrawn across the indicator's drawing rect only while the
                // indicator is visible (0 is View.VISIBLE) and a highlight exists.
                if (view3.getVisibility() == 0) {
                    HighlightDrawable highlightDrawable = expandableLayout.highlightDrawable;
                    if (highlightDrawable != null) {
                        Rect rect = new Rect();
                        view3.getDrawingRect(rect);
                        highlightDrawable.setBounds(rect);
                        highlightDrawable.drawOn(view3, null);
                    }
                }
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) expandableLayout.container.getLayoutParams();
                // Size of the changed view plus the container's margins; for example, a 200 px
                // wide view with 8 px side margins gives fullWidth 216.
                int fullWidth = (right - left) + layoutParams.rightMargin + layoutParams.leftMargin;
                int fullHeight = (bottom - top) + layoutParams.topMargin + layoutParams.bottomMargin;
                if (expandableLayout.mode == 1 && expandableLayout.widthMode == -2) {
                    FrameLayout.LayoutParams layoutParams3 = (FrameLayout.LayoutParams) view2.getLayoutParams();
                    boolean widthChanged = expandableLayout.widthMode == -2 && view2.getMeasuredWidth() != fullWidth;
                    if (widthChanged) {
                        // The width is at least fullWidth; otherwise it is the layout's width less
                        // padding on both sides, capped at maxWidth. With fullWidth 216, maxWidth
                        // 400, a 500 px layout and padding 20, min(400, 460) gives 400.
                        layoutParams3.width = Math.max(fullWidth, Math.min(expandableLayout.maxWidth, expandableLayout.getMeasuredWidth() - (expandableLayout.horizontalPadding * 2)));
                    }
                    // The height only grows to fullHeight; taller content keeps its height.
                    boolean heightChanged = view2.getMeasuredHeight() < fullHeight;
                    if (heightChanged) {
                        layoutParams3.height = fullHeight;
                    }
                    // setLayoutParams requests another layout, so it runs only when a value
                    // changed.
                    if (widthChanged || heightChanged) {
                        view2.setLayoutParams(layoutParams3);
                        return;
                    }
                    return;
                }
                return;
            default:
                CarouselLayoutManager carouselLayoutManager = (CarouselLayoutManager) this.target;
                // Nothing is posted when width and height are both unchanged, for example on a
                // move without resize.
                if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) {
                    return;
                }
                // Posting defers the carousel work until after the current layout pass.
                view.post(new androidx.activity.d_2(21, carouselLayoutManager));
                return;
        }
    }
}
