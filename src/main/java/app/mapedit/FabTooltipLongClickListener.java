/*
 * Shows a fading tooltip beside a floating action button when it is long-pressed. Mode 0 picks the
 * add-a-map tooltip and any other mode picks the tag-filter tooltip. In both cases the view is
 * found from the button's root view and passed to ConnectionUtil's fade animation.
 */
package app.mapedit;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import elrevo.gemmorg.MapManageActivity;
import elrevo.gemmorg.lite.R;

import app.html.ConnectionUtil;

import kotlin.jvm.internal.Intrinsics;

public final class FabTooltipLongClickListener implements View.OnLongClickListener {
    public final int mode;
    public final FloatingActionButton button;

    public FabTooltipLongClickListener(FloatingActionButton button, int mode) {
        this.mode = mode;
        this.button = button;
    }

    @Override
    public final boolean onLongClick(View view) {
        // Both branches return true, which consumes the long press so no other long-click handling
        // runs.
        switch (mode) {
            case 0:
                View button = this.button;
                // The tooltip is a sibling of the button, so it is looked up from the window's root
                // view.
                TextView tooltip = (TextView) button.getRootView().findViewById(R.id.tooltipAddAMap);
                // Throws here if the layout has no such view, rather than handing null to the
                // animation.
                Intrinsics.checkNotNull(tooltip);
                ConnectionUtil.playFadeAnimation(tooltip);
                return true;

            default:
                View button2 = this.button;
                // Same root-view lookup as mode 0, but for the tag-filter tooltip.
                TextView tooltip2 = (TextView) button2.getRootView().findViewById(R.id.tooltipFilterWithTag);
                Intrinsics.checkNotNull(tooltip2);
                ConnectionUtil.playFadeAnimation(tooltip2);
                return true;
        }
    }
}
