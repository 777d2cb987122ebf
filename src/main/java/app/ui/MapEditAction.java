/*
 * Performs one of several colour-picker tasks for a ColorPickerDialogFragment, selected by mode.
 * Mode 0 returns the Map view of the host activity. Mode 1 records an undo snapshot and writes the
 * colour at the dialog's colorIndex into the element under the map's cursor. Higher modes replace
 * the dialog's colorList with the ColorUtil palette, extended in some cases by two appended
 * values.
 */
package app.ui;

import arrow.Arrow;
import app.branch.Branch;
import cloud.CloudElement;
import app.mapedit.element.CursorElement;
import app.html.ColorUtil;
import app.map.root.RootBranch;
import app.element.Element;
import elrevo.gemmorg.lite.R;
import elrevo.gemmorg.map.Map;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import java.util.Iterator;
import java.util.List;

public final class MapEditAction implements Function0 {
    public final ColorPickerDialogFragment owner;
    public final int mode;

    public MapEditAction(ColorPickerDialogFragment colorPickerDialogFragment, int i) {
        this.mode = i;
        this.owner = colorPickerDialogFragment;
    }

    @Override
    public final Object invoke() {
        int i = this.mode;
        Unit unitValue = Unit.INSTANCE;
        ColorPickerDialogFragment colorPickerDialogFragment = this.owner;
        switch (i) {
            case 0:
                return (Map) colorPickerDialogFragment.requireActivity().findViewById(R.id.map);
            case 1:
                // Applies the picked color to the element under the cursor.
                colorPickerDialogFragment.getMap().getUndoModule().snapshot();
                // Each write reads getColorList().get(colorIndex), so colorIndex must be a valid
                // index of that list or get throws.
                CursorElement cursorElement = colorPickerDialogFragment.getMap().getCursorElement();
                if (cursorElement instanceof Branch) {
                    // The colour goes to the root of the branch under the cursor, not to that
                    // branch itself, and then to each element that getChildElements(false) yields.
                    Branch branch = ((Branch) cursorElement).getRoot();
                    // The value at colorIndex is written into the colour of the branch's root and
                    // of every child, then the children are laid out again.
                    branch.color = ((Number) colorPickerDialogFragment.getColorList().get(colorPickerDialogFragment.colorIndex)).intValue();
                    Iterator it = branch.getChildElements(false).iterator();
                    while (it.hasNext()) {
                        ((Element) it.next()).color = ((Number) colorPickerDialogFragment.getColorList().get(colorPickerDialogFragment.colorIndex)).intValue();
                    }
                    Branch.relayoutChildren(branch);
                } else if (cursorElement instanceof RootBranch) {
                    colorPickerDialogFragment.getMap().getRoot().color = ((Number) colorPickerDialogFragment.getColorList().get(colorPickerDialogFragment.colorIndex)).intValue();
                } else if (cursorElement instanceof CloudElement) {
                    cursorElement.color = ((Number) colorPickerDialogFragment.getColorList().get(colorPickerDialogFragment.colorIndex)).intValue();
                    ((CloudElement) cursorElement).updateLayout();
                } else if (cursorElement instanceof Arrow) {
                    cursorElement.color = ((Number) colorPickerDialogFragment.getColorList().get(colorPickerDialogFragment.colorIndex)).intValue();
                    ((Arrow) cursorElement).updateGeometry();
                }
                // The redraw and the modified flag happen for any cursor element, including types
                // that none of the branches above matched.
                colorPickerDialogFragment.getMap().invalidate();
                colorPickerDialogFragment.getMap().setModified(true);
                return unitValue;
            case 2:
                // A RootBranch under the cursor gets a mutable copy of the palette with two values
                // appended. Other elements get the list returned by getColors itself, not a copy.
                if (colorPickerDialogFragment.getMap().getCursorElement() instanceof RootBranch) {
                    List mutableCopy = CollectionsKt.toMutableList(ColorUtil.getColors());
                    mutableCopy.add(-1);
                    mutableCopy.add(0);
                    colorPickerDialogFragment.colorList = mutableCopy;
                    return unitValue;
                }
                colorPickerDialogFragment.colorList = ColorUtil.getColors();
                return unitValue;
            default:
                // Any mode above 2 builds a copy of the palette with a different pair of values
                // appended.
                List list = CollectionsKt.toMutableList(ColorUtil.getColors());
                list.add(-12303292);
                list.add(-1);
                colorPickerDialogFragment.colorList = list;
                return unitValue;
        }
    }
}
