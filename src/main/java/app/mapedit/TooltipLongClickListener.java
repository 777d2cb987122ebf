package app.mapedit;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import elrevo.gemmorg.MapEditActivity;
import elrevo.gemmorg.lite.R;
import util.ViewUtils;
import kotlin.jvm.internal.Intrinsics;

import java.util.regex.Pattern;

/**
 * Shows the tooltip TextView that belongs to a toolbar button when the button is long-pressed.
 */
public final class TooltipLongClickListener implements View.OnLongClickListener {
    /**
     * Selects which tooltip view to show; 0 through 9 map to fixed tooltips and any other value
     * falls through to the hourglass tooltip.
     */
    public final int index;
    public final AppCompatImageButton button;

    public TooltipLongClickListener(AppCompatImageButton buttonView, int index) {
        this.index = index;
        this.button = buttonView;
    }

    @Override
    public final boolean onLongClick(View view) {
        // The tooltip is a sibling of the toolbar buttons, so it is looked up from the root of the
        // button's window rather than inside the button.
        View buttonView = this.button.getRootView();
        switch (this.index) {
            case 0: {
                // The flags and pattern locals are read but never used; each case differs only in
                // the tooltip id.
                int flags = MapEditActivity.DEFAULT_FLAGS;
                TextView textView = (TextView) buttonView.findViewById(R.id.tooltipTag);
                Pattern pattern = ViewUtils.PATTERN;
                // The text view is null-checked before showTooltip, so a missing tooltip id
                // fails here rather than inside showTooltip.
                Intrinsics.checkNotNull(textView);
                ViewUtils.showTooltip(textView);
                // Returning true consumes the long press, so no regular click follows it.
                return true;
            }
            case 1: {
                int flags = MapEditActivity.DEFAULT_FLAGS;
                TextView textView = (TextView) buttonView.findViewById(R.id.tooltipUndo);
                Pattern pattern = ViewUtils.PATTERN;
                Intrinsics.checkNotNull(textView);
                ViewUtils.showTooltip(textView);
                return true;
            }
            case 2: {
                int flags = MapEditActivity.DEFAULT_FLAGS;
                TextView textView = (TextView) buttonView.findViewById(R.id.tooltipEdit);
                Pattern pattern = ViewUtils.PATTERN;
                Intrinsics.checkNotNull(textView);
                ViewUtils.showTooltip(textView);
                return true;
            }
            case 3: {
                int flags = MapEditActivity.DEFAULT_FLAGS;
                TextView textView = (TextView) buttonView.findViewById(R.id.tooltipMark);
                Pattern pattern = ViewUtils.PATTERN;
                Intrinsics.checkNotNull(textView);
                ViewUtils.showTooltip(textView);
                return true;
            }
            case 4: {
                int flags = MapEditActivity.DEFAULT_FLAGS;
                TextView textView = (TextView) buttonView.findViewById(R.id.tooltipAdd);
                Pattern pattern = ViewUtils.PATTERN;
                Intrinsics.checkNotNull(textView);
                ViewUtils.showTooltip(textView);
                return true;
            }
            case 5: {
                int flags = MapEditActivity.DEFAULT_FLAGS;
                TextView textView = (TextView) buttonView.findViewById(R.id.tooltipMove);
                Pattern pattern = ViewUtils.PATTERN;
                Intrinsics.checkNotNull(textView);
                ViewUtils.showTooltip(textView);
                return true;
            }
            case 6: {
                int flags = MapEditActivity.DEFAULT_FLAGS;
                TextView textView = (TextView) buttonView.findViewById(R.id.tooltipArrow);
                Pattern pattern = ViewUtils.PATTERN;
                Intrinsics.checkNotNull(textView);
                ViewUtils.showTooltip(textView);
                return true;
            }
            case 7: {
                int flags = MapEditActivity.DEFAULT_FLAGS;
                TextView textView = (TextView) buttonView.findViewById(R.id.tooltipCloud);
                Pattern pattern = ViewUtils.PATTERN;
                Intrinsics.checkNotNull(textView);
                ViewUtils.showTooltip(textView);
                return true;
            }
            case 8: {
                int flags = MapEditActivity.DEFAULT_FLAGS;
                TextView textView = (TextView) buttonView.findViewById(R.id.tooltipRemove);
                Pattern pattern = ViewUtils.PATTERN;
                Intrinsics.checkNotNull(textView);
                ViewUtils.showTooltip(textView);
                return true;
            }
            case 9: {
                int flags = MapEditActivity.DEFAULT_FLAGS;
                TextView textView = (TextView) buttonView.findViewById(R.id.tooltipShare);
                Pattern pattern = ViewUtils.PATTERN;
                Intrinsics.checkNotNull(textView);
                ViewUtils.showTooltip(textView);
                return true;
            }
            // Every index outside 0 to 9 shows the hourglass tooltip, so a new button needs its
            // own case or it silently gets this one.
            default: {
                int flags = MapEditActivity.DEFAULT_FLAGS;
                TextView textView = (TextView) buttonView.findViewById(R.id.tooltipHourglass);
                Pattern pattern = ViewUtils.PATTERN;
                Intrinsics.checkNotNull(textView);
                ViewUtils.showTooltip(textView);
                return true;
            }
        }
    }
}
