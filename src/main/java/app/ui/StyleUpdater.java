/*
 * Provides two callbacks for a ColorDialogFragment, which wires variant 0 as loadColors and
 * variant 1 as colorsSupplier. Variant 0 fills the dialog's colour list. Variant 1 applies the
 * colour at the dialog's colorIndex to the element under the map's cursor, recording undo state
 * first and marking the map modified afterwards. Both return Unit.
 */
package app.ui;

import android.graphics.Color;

import app.html.ColorUtil;

import arrow.Arrow;
import app.branch.Branch;
import cloud.CloudElement;
import app.mapedit.element.CursorElement;
import app.element.Element;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.Iterator;

public final class StyleUpdater implements Function0 {
    public final int variant;
    public final ColorDialogFragment dialog;

    public StyleUpdater(ColorDialogFragment colorDialogFragment, int variant) {
        this.variant = variant;
        this.dialog = colorDialogFragment;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                // The app's default colours come first, so the fixed colours follow at the end of
                // the list.
                ArrayList colors = new ArrayList(ColorUtil.defaultColors());
                // red, green, blue, yellow, magenta, cyan, transparent
                colors.add(Color.RED);
                colors.add(Color.GREEN);
                colors.add(Color.BLUE);
                colors.add(Color.YELLOW);
                colors.add(Color.MAGENTA);
                colors.add(Color.CYAN);
                colors.add(Color.TRANSPARENT);
                this.dialog.colorList = colors;
                break;
            default:
                ColorPickerDialogFragment colorPickerDialogFragment = this.dialog;
                // State is saved before any change, so undo restores the colours as they were.
                // Even when the cursor element is none of the handled types, this save still
                // happens and the map is still flagged modified.
                colorPickerDialogFragment.getMap().getUndoModule().saveState();
                CursorElement cursorElement = colorPickerDialogFragment.getMap().getCursorElement();
                // colorIndex must lie within the list, otherwise get throws
                // IndexOutOfBoundsException.
                int intValue = ((Number) colorPickerDialogFragment.getColorList().get(colorPickerDialogFragment.colorIndex)).intValue();
                if (cursorElement instanceof Branch) {
                    // A branch colours its whole tree: the root and every collected descendant get
                    // the colour, not only the selected branch.
                    Branch root = ((Branch) cursorElement).getRoot();
                    root.color = intValue;
                    Iterator iterator = root.collectDescendants(false).iterator();
                    while (iterator.hasNext()) {
                        ((Element) iterator.next()).color = intValue;
                    }
                    // Layout is redone from the root once, after all colours are set.
                    Branch.relayoutChildren(root);
                } else if (cursorElement instanceof CloudElement) {
                    cursorElement.color = intValue;
                    ((CloudElement) cursorElement).updateGeometry();
                }
                Arrow arrow;
                // An arrow takes the colour and has its geometry refreshed.
                if (cursorElement instanceof Arrow) {
                    arrow = (Arrow) cursorElement;
                } else {
                    arrow = null;
                }
                if (arrow != null) {
                    arrow.color = intValue;
                    arrow.updateGeometry();
                }
                // The map is redrawn, then flagged as having unsaved changes.
                colorPickerDialogFragment.getMap().invalidate();
                colorPickerDialogFragment.getMap().setModified(true);
                break;
        }
        return Unit.INSTANCE;
    }
}
