/*
 * Produces tinted icons for ActionListAdapter, selected by kind. Kind 0 gives a label icon and
 * kinds other than 0 and 1 give a half-label icon, both tinted #808080. Kind 1 gives a copy of the
 * adapter's overlay icon tinted #e0e0e0. Every path returns null when a drawable or its state
 * cannot be obtained, so callers must accept a missing icon.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import app.res.DrawableLoader;
import elrevo.gemmorg.lite.R;
import kotlin.jvm.functions.Function0;

public final class TintedDrawableProvider implements Function0 {
    public final int kind;
    public final ActionListAdapter owner;

    public TintedDrawableProvider(ActionListAdapter actionListAdapter, int kind) {
        this.kind = kind;
        this.owner = actionListAdapter;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                Drawable labelIcon = DrawableLoader.load(this.owner.context, R.drawable.ic_baseline_label_24px);
                if (labelIcon != null) {
                    // mutate gives this drawable its own state, so the colour filter does not
                    // spread to other drawables loaded from the same resource.
                    labelIcon.mutate().setColorFilter(Color.parseColor("#808080"), PorterDuff.Mode.SRC_ATOP);
                    return labelIcon;
                }
                return null;
            case 1:
                Drawable drawable = (Drawable) this.owner.overlayIconHolder.getValue();
                if (drawable != null) {
                    // A fresh drawable is built from the constant state and mutated, so tinting it
                    // leaves the adapter's shared overlay icon untouched. Without a constant state
                    // no copy can be made, and null is returned.
                    Drawable.ConstantState constantState = drawable.getConstantState();
                    if (constantState != null) {
                        Drawable newDrawable = constantState.newDrawable();
                        if (newDrawable != null) {
                            Drawable mutate = newDrawable.mutate();
                            if (mutate != null) {
                                mutate.mutate().setColorFilter(Color.parseColor("#e0e0e0"), PorterDuff.Mode.SRC_ATOP);
                                return mutate;
                            }
                            return null;
                        }
                        return null;
                    }
                    return null;
                }
                return null;
            default:
                Drawable halfLabelIcon = DrawableLoader.load(this.owner.context, R.drawable.ic_label_black_half_24dp);
                if (halfLabelIcon != null) {
                    halfLabelIcon.mutate().setColorFilter(Color.parseColor("#808080"), PorterDuff.Mode.SRC_ATOP);
                    return halfLabelIcon;
                }
                return null;
        }
    }
}
