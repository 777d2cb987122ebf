/*
 * Supplies two actions for ThemeDialogFragment, selected by kind. Kind 0 finds the Map view in the
 * host activity. Any other kind applies the fragment's chosen theme name to the element under the
 * map cursor and updates the layout or geometry that element type needs. It then redraws the map
 * and flags it modified.
 */
package app.ui;

import elrevo.gemmorg.lite.R;
import elrevo.gemmorg.map.Map;

import java.util.List;

import app.branch.Branch;
import arrow.Arrow;
import cloud.CloudElement;
import app.mapedit.element.CursorElement;
import app.element.Element;
import app.map.root.RootBranch;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MapViewProvider implements Function0 {
    public final int kind;
    public final ThemeDialogFragment owner;

    public MapViewProvider(ThemeDialogFragment themeDialogFragment, int kind) {
        this.kind = kind;
        this.owner = themeDialogFragment;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return (Map) this.owner.requireHostActivity().findViewById(R.id.map);
            default:
                ThemeDialogFragment themeDialogFragment = this.owner;
                themeDialogFragment.getMap().getUndoModule().getUndoRedoStatus();
                CursorElement cursorElement = themeDialogFragment.getMap().getCursorElement();
                if (cursorElement instanceof Branch) {
                    Branch branch = (Branch) cursorElement;
                    // The root is read before any theme change and used afterwards to re-lay out
                    // the whole tree the branch belongs to.
                    Branch root = branch.getRoot();
                    branch.setTheme(themeDialogFragment.themeName);
                    // Each element returned by getSubElements(false) receives the same theme name
                    // as the branch.
                    for (Element element : (List<Element>) ((Element) cursorElement).getSubElements(false)) {
                        element.setTheme(themeDialogFragment.themeName);
                    }
                    Branch.refreshLayout(root);
                }
                // A RootBranch is excluded here even if it is also a CloudElement.
                if (!(cursorElement instanceof RootBranch) && cursorElement instanceof CloudElement) {
                    CloudElement cloudElement = (CloudElement) cursorElement;
                    cloudElement.setTheme(themeDialogFragment.themeName);
                    cloudElement.updateLayout();
                }
                Arrow arrow = cursorElement instanceof Arrow ? (Arrow) cursorElement : null;
                if (arrow != null) {
                    arrow.updateGeometry();
                }
                // These run for every cursor element, so the map is marked modified even when none
                // of the type checks above matched.
                themeDialogFragment.getMap().invalidate();
                themeDialogFragment.getMap().setModified(true);
                return Unit.INSTANCE;
        }
    }
}
