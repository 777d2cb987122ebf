/*
 * Dispatches toolbar clicks on the map-edit screen by the index given at construction. Each branch
 * first logs a Crashlytics breadcrumb, then either shows a dialog through the activity's fragment
 * manager or edits the map directly. The arrow and cloud branches save an undo state, add the new
 * element to the map's list, select it, mark the map modified and invalidate the view so it
 * redraws. The hourglass and tag branches defer their work to a dialog callback that runs later,
 * while the add branch adds a child at once and then opens the text dialog.
 */
package app.mapedit;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import app.background.HourglassNotifier;
import app.branch.Branch;
import app.element.Element;
import app.html.MapFiles;
import app.mapedit.element.CursorElement;
import app.ui.DeleteElementConfirmDialogFragment;
import app.ui.HourglassSettingDialog;
import app.ui.MarksDialogFragment;
import app.ui.TagSortDialog;
import app.ui.TextEntryDialog;
import arrow.Arrow;
import cloud.CloudElement;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import elrevo.gemmorg.MapEditActivity;
import elrevo.gemmorg.map.Map;
import kotlin.Unit;

/**
 * Click handler for the toolbar buttons of the map-edit screen (and the undo action of its
 * snackbar). The index selects the job: 0 and 1 undo, 2 edit text, 3 marks, 4 arrow, 5 cloud,
 * 6 remove, 7 share, 8 hourglass, 9 add, 10 tags.
 */
public final class MapEditButtonClickListener implements View.OnClickListener {
    public final MapEditActivity activity;
    /**
     * Fixed at construction; any value above 9, or below 0, falls to the tag branch.
     */
    public final int index;

    public MapEditButtonClickListener(MapEditActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        // The map is read once per click and captured by the dialog callbacks below, so they act
        // on this map even when they run later.
        final Map map = this.activity.getMap();
        FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
        CursorElement cursor = map.getCursorElement();
        switch (this.index) {
            case 0:
            case 1:
                FirebaseCrashlytics.getInstance().log("MapEditActivity: onButtonUndo");
                // Both undo indexes leave any selection mode for map mode before the undo module
                // is called.
                this.activity.resetToMapMode();
                map.getUndoModule().undo();
                return;
            case 2:
                FirebaseCrashlytics.getInstance().log("MapEditActivity: onButtonEdit");
                new TextEntryDialog().show(fragmentManager, "textEntryDialog");
                return;
            case 3:
                FirebaseCrashlytics.getInstance().log("MapEditActivity: onButtonMarks");
                new MarksDialogFragment().show(fragmentManager, "marksDialog");
                return;
            case 4: {
                FirebaseCrashlytics.getInstance().log("MapEditActivity: onButtonArrow");
                // The state is saved before the arrow is added, so undoing returns to the map
                // without the arrow.
                map.getUndoModule().saveState();
                // The new arrow starts at the selected element and becomes the selection.
                Arrow arrow = new Arrow(map, cursor, null);
                map.getArrowList().add(arrow);
                map.setCursorElement(arrow);
                map.setModified(true);
                map.invalidate();
                return;
            }
            case 5: {
                FirebaseCrashlytics.getInstance().log("MapEditActivity: onButtonCloud");
                // Only a branch (not the root) gets a cloud, and only one per branch.
                if (!(cursor instanceof Branch) || map.findCloudByBranch((Branch) cursor) != null) {
                    return;
                }
                // Saving happens only after both checks pass, so a rejected click leaves the undo
                // history unchanged.
                map.getUndoModule().saveState();
                CloudElement cloud = new CloudElement(map, (Branch) cursor);
                map.getCloudList().add(cloud);
                map.setCursorElement(cloud);
                map.setModified(true);
                map.invalidate();
                return;
            }
            case 6:
                FirebaseCrashlytics.getInstance().log("MapEditActivity: onButtonRemove");
                new DeleteElementConfirmDialogFragment().show(fragmentManager, "deleteDialog");
                return;
            case 7:
                FirebaseCrashlytics.getInstance().log("MapEditActivity: onButtonShare");
                MapFiles.shareImage(map, "png");
                return;
            case 8: {
                FirebaseCrashlytics.getInstance().log("MapEditActivity: onButtonHourglass");
                final HourglassSettingDialog dialog = new HourglassSettingDialog();
                final HourglassNotifier notifier = this.activity.getMapHelper();
                // The timer starts only when the dialog is dismissed, with the count and interval
                // read from the dialog at that moment.
                dialog.onDismissCallback = () -> {
                    notifier.startTimer(dialog.countValue, dialog.intervalValue);
                    return Unit.INSTANCE;
                };
                dialog.show(fragmentManager, "hourglassDialog");
                return;
            }
            case 9: {
                FirebaseCrashlytics.getInstance().log("MapEditActivity: onButtonAdd");
                // A cursor that is not an Element, or a null cursor, adds nothing and opens no
                // dialog.
                if (!(cursor instanceof Element)) {
                    return;
                }
                // An empty child is added last under the selection; it is selected so that the text
                // dialog edits it.
                this.activity.addTextElement("", null, false);
                List<Element> children = ((Element) cursor).children;
                // If no child exists, the selection is left as it was and the text dialog still
                // opens on it.
                if (!children.isEmpty()) {
                    map.setCursorElement(children.get(children.size() - 1));
                }
                new TextEntryDialog().show(fragmentManager, "textEntryDialog");
                return;
            }
            default: {
                FirebaseCrashlytics.getInstance().log("MapEditActivity: onButtonTag");
                final TagSortDialog dialog = new TagSortDialog();
                Bundle args = new Bundle();
                // The dialog receives a copy of the tag list, so the map's list changes only when
                // the confirm callback runs.
                args.putStringArrayList("tagList", new ArrayList<>(map.getTagList()));
                dialog.setArguments(args);
                // The tags added and removed in the dialog are applied to this map's tag list.
                dialog.onConfirmCallback = () -> {
                    List<String> tagList = map.getTagList();
                    // Removals run before additions, so a tag that is both removed and added ends
                    // up present.
                    for (Object tag : dialog.removedTags) {
                        tagList.remove(tag);
                    }
                    for (Object tag : dialog.addedTags) {
                        // The contains check keeps the same tag from being added twice.
                        if (!tagList.contains(tag)) {
                            tagList.add((String) tag);
                        }
                    }
                    // The map is marked modified even when both sets are empty.
                    map.setModified(true);
                    return Unit.INSTANCE;
                };
                dialog.show(fragmentManager, "tagDialog");
                return;
            }
        }
    }
}
