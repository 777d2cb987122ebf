/*
 * Swaps the text and image of a TextWindowLayout around a show or hide animation. When showing,
 * the content is set and all three views become visible as the animation starts. When hiding, the
 * content is set and the views are hidden only once the animation ends. Cancel and repeat events
 * are ignored.
 */
package app.ui;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

public final class TextImageSwitchListener implements Animator.AnimatorListener {
    public final TextWindowLayout holder;
    public final Bitmap image;
    public final Spannable text;
    public final boolean shown;

    public TextImageSwitchListener(boolean shown, TextWindowLayout holder, Spannable spannable, Bitmap bitmap) {
        this.shown = shown;
        this.holder = holder;
        this.text = spannable;
        this.image = bitmap;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        Intrinsics.checkNotNullParameter(animation, "animation");
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        Intrinsics.checkNotNullParameter(animation, "animation");
        if (!this.shown) {
            this.holder.getTextView().setText(this.text, TextView.BufferType.SPANNABLE);
            this.holder.getImageView().setImageBitmap(this.image);
            // The holder becomes INVISIBLE (4) while text and image become GONE (8), so the holder
            // keeps its space in its parent's layout.
            this.holder.setVisibility(4);
            this.holder.getTextView().setVisibility(8);
            this.holder.getImageView().setVisibility(8);
        }
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
        Intrinsics.checkNotNullParameter(animation, "animation");
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        Intrinsics.checkNotNullParameter(animation, "animation");
        if (this.shown) {
            this.holder.getTextView().setText(this.text, TextView.BufferType.SPANNABLE);
            // Scrolling to the top makes each newly shown text start at its beginning instead of
            // at the previous scroll offset.
            this.holder.getTextView().scrollTo(0, 0);
            this.holder.getImageView().setImageBitmap(this.image);
            this.holder.setVisibility(0);
            this.holder.getTextView().setVisibility(0);
            this.holder.getImageView().setVisibility(0);
        }
    }
}
