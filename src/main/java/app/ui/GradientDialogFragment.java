package app.ui;

import app.branch.Branch;
import app.element.Element;
import app.mapedit.element.CursorElement;
import elrevo.gemmorg.map.Map;
import kotlin.Unit;

/**
 * Colour picker for the gradient (second) colour: a branch gives it to its whole top-branch tree,
 * any other element (root, cloud) takes it itself.
 */
public final class GradientDialogFragment extends ColorPickerDialogFragment {

    public GradientDialogFragment() {
        this.colorsSupplier = () -> {
            applyGradient();
            return Unit.INSTANCE;
        };
    }

    public final void applyGradient() {
        Map map = getMap();
        // The undo state is saved before the change, so one undo restores the old gradient.
        map.getUndoModule().saveState();
        CursorElement cursorElement = map.getCursorElement();
        // colorIndex must be a valid index into the colour list; the entry is read as a Number, so
        // any numeric type works.
        int value = ((Number) getColorList().get(this.colorIndex)).intValue();
        if (cursorElement instanceof Branch) {
            // Colouring starts at getRoot, so picking any branch of a tree recolours the whole
            // tree.
            Branch root = ((Branch) cursorElement).getRoot();
            root.gradient = value;
            for (Element element : root.descendants(false)) {
                element.gradient = value;
            }
            // Layout is redone once, after every value has been set.
            Branch.relayoutChildren(root);
        } else if (cursorElement != null) {
            cursorElement.gradient = value;
            cursorElement.updateLayout();
        }
        map.invalidate();
        map.setModified(true);
    }
}
