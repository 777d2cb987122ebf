/*
 * Handles a dialog button click in one of two modes fixed at construction. Mode 0 takes an undo
 * snapshot and deletes the captured cursor element from a Map, with separate handling for the root
 * branch, images, branches, clouds and arrows; it then moves the cursor and redraws. Any other
 * mode reads the OR chip's state from SearchDialogFragment.checkedChips. It then asks the given
 * search fragment to search the selected chips.
 */
package app.ui;

import android.content.DialogInterface;
import android.graphics.PointF;
import android.view.KeyEvent;

import app.branch.Branch;
import app.map.root.RootBranch;
import app.mapedit.EditMode;
import elrevo.gemmorg.MapEditActivity;
import elrevo.gemmorg.lite.R;
import elrevo.gemmorg.map.Map;

import app.element.Element;
import image.ImageListener;
import app.mapedit.element.CursorElement;
import arrow.Arrow;
import cloud.CloudElement;
import image.ImageElement;

/**
 * Perform action on map element/s
 */
public final class MapActionClickListener implements DialogInterface.OnClickListener {

    /**
     * Holds a CursorElement in mode 0 and a SearchDialogFragment otherwise.
     */
    public final Object data;

    /**
     * Holds the Map in mode 0 and the MapEditActivity otherwise; onClick casts it accordingly.
     */
    public final KeyEvent.Callback target;

    public final int mode;

    public MapActionClickListener(KeyEvent.Callback object,  Object data, int mode) {
        this.mode = mode;
        this.target = object;
        this.data = data;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                Map map = (Map)target;

                CursorElement data = (CursorElement) this.data;

                // The snapshot comes first, so undo restores the state from before any branch
                // below changes it.
                map.getUndoModule().snapshot();
                // The root is never removed. Instead it is reset: text cleared, rotation 0, scale
                // 1, position and head moved to the default point, and anchor and origin set to
                // (2000, 2000).
                if (data instanceof RootBranch) {
                    map.getRoot().setText("");
                    map.getRoot().rotation = 0;
                    map.getRoot().scale = 1.0F;
                    PointF defaultPoint = RootBranch.createDefaultPoint();
                    map.getRoot().setPosition(defaultPoint);
                    map.getRoot().setHeadPosition(defaultPoint);
                    map.getRoot().anchor = new PointF(2000.0F, 2000.0F);
                    map.getRoot().origin = new PointF(2000.0F, 2000.0F);
                    map.getRoot().updateLayout();
                }
                else if (data instanceof ImageElement) {
                    ImageElement image = (ImageElement) data;
                    ImageListener owner = image.owner;
                    Element element = owner instanceof Element ? (Element) owner : null;

                    // If the image's owner is not an Element, nothing is removed and the method
                    // returns before the final invalidate, although the snapshot was already
                    // taken.
                    if (element == null) {
                        return;
                    }

                    // After removal the cursor moves to the owning element and edit mode returns
                    // to MAP.
                    owner.removeImage(image);
                    image.map.invalidate();
                    map.setCursorElement(element);
                    MapEditActivity mapEditActivity = map.getMapEditActivity();
                    mapEditActivity.editMode = EditMode.MAP;
                    if (element instanceof RootBranch) {
                        // An image removed from a childless root leaves it styled as empty: no fill
                        // and dark grey text.
                        if (element.children.size() == 0) {
                            ((RootBranch)element).color = 0;
                            ((RootBranch)element).textColor = -12303292;
                            ((RootBranch)element).finalizeEmptyBranches();
                            ((RootBranch)element).updateLayout();
                        }
                    }
                    else if (element instanceof Branch) {
                        // For a non-root branch, graphics are enabled, its children are laid out
                        // again and a sort of it is requested.
                        map.getGraphicModule().setEnabled(true);
                        Branch.relayoutChildren(((Branch)element));
                        MapEditActivity.requestBranchSort(map.getMapEditActivity(), ((Branch)element), 56);
                    }
                }
                else if (data instanceof Branch) {
                    Branch branch = (Branch) data;
                    Element parent = branch.parent;
                    // A branch without a parent is left in place; only the final invalidate runs.
                    if (parent != null) {
                        map.setCursorElement(parent);
                        Element element = (Element) data;
                        // Clouds and arrows tied to the branch are removed before it is detached.
                        // Then the parent is sorted if it is a Branch, otherwise graphics are
                        // disabled, and clouds are laid out again.
                        map.removeClouds(element);
                        map.removeArrowsOf(element);
                        branch.detach();
                        if (parent instanceof Branch) {
                            map.getSortModule().sort((Branch) parent, 1);
                        }
                        else {
                            map.getGraphicModule().setEnabled(false);
                        }

                        map.layoutClouds();
                    }
                }
                else if (data instanceof CloudElement) {
                    CloudElement cloud = (CloudElement) data;
                    Map cloudMap = cloud.map;
                    // The cloud is removed from its own map's cloud list before layout, and the
                    // cursor then moves to the cloud's parent.
                    cloudMap.getCloudList().remove(cloud);
                    cloudMap.layoutClouds();
                    map.setCursorElement(cloud.parent);
                }
                else if (data instanceof Arrow) {
                    ((Arrow)data).removeRecursively();
                    // After an arrow is removed, the cursor returns to the root.
                    map.setCursorElement(map.getRoot());
                }

                // Reached by every mode 0 path except the early return for an image whose owner is
                // not an Element.
                map.invalidate();
                break;
            }
            default: {
                MapEditActivity activity = (MapEditActivity)target;
                SearchDialogFragment fragment = (SearchDialogFragment)data;
                boolean searchOr = false;
                // The key is the localized chip label, the same string SearchFilterCheckListener
                // stores under.
                Object checkedValue =
                        SearchDialogFragment.checkedChips.get(activity.getString(R.string.chip_or));

                // An OR chip that was never toggled has no entry, so searchOr stays false.
                if (checkedValue != null) searchOr = (boolean)checkedValue;
                fragment.searchSelectedChips(searchOr);
            }
        }
    }
}
