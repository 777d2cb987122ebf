/*
 * A ConstraintLayout that lays itself out as a square whose side comes from the width it is
 * offered.
 */
package elrevo.gemmorg.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import kotlin.jvm.internal.Intrinsics;

public final class MyConstraintLayout extends ConstraintLayout {
    public MyConstraintLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attrs, "attrs");
    }


    /**
     * With a parent offering exactly 300 wide by 800 tall, both specs become the width spec and
     * the layout measures 300 by 300.
     */
    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Measure as a square using the width spec for both dimensions.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
