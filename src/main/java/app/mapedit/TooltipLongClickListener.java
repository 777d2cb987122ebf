/*
 * Shows the tooltip TextView matching a toolbar button when that button is long-pressed, using the
 * index given at construction to choose among eleven tooltip ids. The lookup starts from the root
 * of the button's window and hands the found view to ViewUtils.showTooltip. This index numbering
 * is separate from MapEditButtonClickListener's, so the same number can mean a different button in
 * the two classes.
 */
package app.mapedit;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import elrevo.gemmorg.MapEditActivity;
import elrevo.gemmorg.lite.R;
import util.ViewUtils;
import kotlin.jvm.internal.Intrinsics;

/**
 * Shows the tooltip TextView that belongs to a toolbar button when the button is long-pressed.
 */
public final class TooltipLongClickListener implements View.OnLongClickListener {
    public final int index;
    /**
     * Used only to reach the root view; the view argument of onLongClick is ignored.
     */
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
        // Ten explicit cases cover 0 to 9; any other value, negatives included, shows the
        // hourglass tooltip.
        switch (this.index) {
            case 0: {
                // Each case differs only in the tooltip id.
                TextView textView = (TextView) buttonView.findViewById(R.id.tooltipTag);
                // The text view is null-checked before showTooltip, so a missing tooltip id
                // fails here rather than inside showTooltip.
                Intrinsics.checkNotNull(textView);
                ViewUtils.showTooltip(textView);
                // Returning true consumes the long press, so the button's click listener does not
                // also fire when the finger lifts.
                return true;
            }
            case 1: {
                TextView textView = (TextView) buttonView.findViewById(R.id.tooltipUndo);
                Intrinsics.checkNotNull(textView);
                ViewUtils.showTooltip(textView);
                return true;
            }
            case 2: {
                TextView textView = (TextView) buttonView.findViewById(R.id.tooltipEdit);
                Intrinsics.checkNotNull(textView);
                ViewUtils.showTooltip(textView);
                return true;
            }
            case 3: {
                TextView textView = (TextView) buttonView.findViewById(R.id.tooltipMark);
                Intrinsics.checkNotNull(textView);
                ViewUtils.showTooltip(textView);
                return true;
            }
            case 4: {
                // Index 4 is the add tooltip here, while MapEditButtonClickListener uses 4 for
                // arrow and 9 for add.
                TextView textView = (TextView) buttonView.findViewById(R.id.tooltipAdd);
                Intrinsics.checkNotNull(textView);
                ViewUtils.showTooltip(textView);
                return true;
            }
            case 5: {
                // No case in MapEditButtonClickListener corresponds to this move tooltip.
                TextView textView = (TextView) buttonView.findViewById(R.id.tooltipMove);
                Intrinsics.checkNotNull(textView);
                ViewUtils.showTooltip(textView);
                return true;
            }
            case 6: {
                TextView textView = (TextView) buttonView.findViewById(R.id.tooltipArrow);
                Intrinsics.checkNotNull(textView);
                ViewUtils.showTooltip(textView);
                return true;
            }
            case 7: {
                TextView textView = (TextView) buttonView.findViewById(R.id.tooltipCloud);
                Intrinsics.checkNotNull(textView);
                ViewUtils.showTooltip(textView);
                return true;
            }
            case 8: {
                TextView textView = (TextView) buttonView.findViewById(R.id.tooltipRemove);
                Intrinsics.checkNotNull(textView);
                ViewUtils.showTooltip(textView);
                return true;
            }
            case 9: {
                // Index 9 is share here, but add in MapEditButtonClickListener.
                TextView textView = (TextView) buttonView.findViewById(R.id.tooltipShare);
                Intrinsics.checkNotNull(textView);
                ViewUtils.showTooltip(textView);
                return true;
            }
            default: {
                TextView textView = (TextView) buttonView.findViewById(R.id.tooltipHourglass);
                Intrinsics.checkNotNull(textView);
                ViewUtils.showTooltip(textView);
                return true;
            }
        }
    }
}
