/*
 * Handles two toolbar buttons; index selects which. 0 opens the misc popup menu, with its items
 * handled by MenuItemSelectListener. Every other value is the move button. It either leaves a move
 * mode or enters the mode that fits the cursor element: root, top branch, normal branch, image or
 * arrow. Both paths first log to Firebase Crashlytics and do nothing while the map is sorting.
 */
package app.mapedit;

import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.PopupMenu;

import app.branch.Branch;
import app.map.root.RootBranch;
import arrow.Arrow;
import app.mapedit.element.CursorElement;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import elrevo.gemmorg.MapEditActivity;
import elrevo.gemmorg.lite.R;
import image.ImageElement;
import app.element.Element;

/**
 * Click handler for the misc-menu and move buttons of the map-edit toolbar.
 */
public final class ButtonMenuClickListener implements View.OnClickListener {
    /**
     * 0 means the misc menu; any other value means the move action.
     */
    public final int index;
    public final MapEditActivity activity;
    public final AppCompatImageButton button;

    public ButtonMenuClickListener(MapEditActivity activity, AppCompatImageButton button, int index) {
        this.index = index;
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        switch (this.index) {
            case 0: {
                // If getInstance returns null, the click throws here and nothing below runs.
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                if (crashlytics == null) {
                    throw new NullPointerException("FirebaseCrashlytics component is not present.");
                }
                crashlytics.log("MapEditActivity: onButtonMisc");
                if (this.activity.isSorting) {
                    return;
                }
                // Any shown suggestion is cleared and its flags reset before the menu opens.
                this.activity.clearSuggestion();
                this.activity.resetSuggestionFlags();
                PopupMenu menu = new PopupMenu(this.activity, button);
                menu.setOnMenuItemClickListener(new MenuItemSelectListener(this.activity));
                menu.inflate(R.menu.map_edit_misc_menu);
                menu.show();
                return;
            }
            default: {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                if (crashlytics == null) {
                    throw new NullPointerException("FirebaseCrashlytics component is not present.");
                }
                crashlytics.log("MapEditActivity: onButtonMove");
                // Move is also ignored while snapshot mode is on.
                if (this.activity.isSorting || this.activity.getMap().getGraphicModule().snapshotEnabled) {
                    return;
                }
                this.activity.clearSuggestion();
                this.activity.resetSuggestionFlags();
                // A press while already in a move mode works as a toggle: it returns to map mode
                // without pushing an undo state.
                if (this.activity.editMode != EditMode.MAP) {
                    this.activity.resetToMapMode();
                    return;
                }
                // The undo state is pushed before the cursor checks below, so it is pushed even
                // when a later check returns without changing the mode.
                this.activity.getMap().getUndoModule().pushState();
                CursorElement cursor = this.activity.getMap().getCursorElement();
                if (cursor instanceof RootBranch) {
                    this.activity.editMode = EditMode.ROOT;
                } else if (cursor instanceof Branch) {
                    Branch node = (Branch) cursor;
                    // A branch that is its own root is treated as a top branch, and its angle is
                    // kept as the pivot the rotation gesture starts from.
                    if (cursor.equals(node.getRoot())) {
                        // The branch's angle is stored in pivotScale.
                        this.activity.pivotScale = node.angle;
                        this.activity.editMode = EditMode.TOP_BRANCH;
                    } else {
                        Element parent = node.parent;
                        // A branch with no parent, or one that is its parent's only child, does
                        // not enter move mode. For example, a branch among three siblings gets
                        // NORMAL_BRANCH.
                        if (parent != null && parent.children.size() != 1) {
                            this.activity.editMode = EditMode.NORMAL_BRANCH;
                        } else {
                            return;
                        }
                    }
                } else if (cursor instanceof ImageElement) {
                    this.activity.editMode = EditMode.IMAGE;
                } else {
                    // A cursor that is not a root, branch, image or arrow leaves the mode
                    // unchanged.
                    if (!(cursor instanceof Arrow)) {
                        return;
                    }
                    this.activity.editMode = EditMode.ARROW;
                }
                this.activity.getMap().invalidate();
                this.activity.getMap().setModified(true);
                // The "on" icon is set only after a move mode has been chosen.
                this.button.setImageDrawable(AppCompatResources.getDrawable(this.activity.getSelf(), R.drawable.ic_move_on_24dp));
                return;
            }
        }
    }
}
