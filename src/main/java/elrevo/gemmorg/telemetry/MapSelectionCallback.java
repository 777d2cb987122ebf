/*
 * Drives the map list's contextual action bar. Creating the mode inflates its menu and sets the
 * fragment's isSelecting flag. A menu click collects the ids of the adapter items whose
 * cursorViewState is set and passes them, with the mode, to the matching fragment action.
 * Destroying the mode clears the adapter's selection and then resets the flag. Each callback reads
 * the fragment from target.
 */
package elrevo.gemmorg.telemetry;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import elrevo.gemmorg.lite.R;
import elrevo.gemmorg.ui.RecyclerViewFragment;

import kotlin.jvm.internal.Intrinsics;

import app.ui.MapListAdapter;
import app.ui.MapListItem;

import java.util.ArrayList;

/**
 * The map list's selection mode (the app role of MultiAdapter's action-mode callbacks): its menu
 * acts on the selected maps of the RecyclerViewFragment in target.
 */
public class MapSelectionCallback implements ActionMode.Callback {

    public final int type;

    /**
     * Cast to RecyclerViewFragment by each callback outside its try block, so any other object
     * throws ClassCastException to the caller.
     */
    public Object target;

    public MapSelectionCallback(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells ActionMode that nothing in the menu was changed, so it is not refreshed.
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // A NullPointerException from inflating is dropped silently and other exceptions are only
        // printed; the mode still starts, possibly with an empty menu.
        try {
            mode.getMenuInflater().inflate(R.menu.map_manager_contextual_action_menu, menu);
        } catch (NullPointerException ignored) {
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((RecyclerViewFragment) this.target).isSelecting = true;
        // Returning true lets the action mode start; false would cancel it.
        return true;

    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        RecyclerViewFragment fragment = (RecyclerViewFragment) this.target;
        if (item != null) {
            try {
                MapListAdapter adapter = fragment.mAdapter;
                // Without an adapter, throwUninitializedPropertyAccessException throws
                // UninitializedPropertyAccessException, which the catch below prints before false
                // is returned; the throw null line is never reached and only ends the branch for
                // Java.
                if (adapter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                    throw null;
                }
                ArrayList items = adapter.items;
                ArrayList selected = new ArrayList<>();
                int size = items.size();
                int index = 0;
                // Keeps list order. For example, items A (selected), B and C (selected) give
                // selected [A, C] and then mapIds [A's id, C's id]; with nothing selected each
                // action gets an empty list.
                while (index < size) {
                    Object entry = items.get(index);
                    index++;
                    if (((MapListItem) entry).cursorViewState) {
                        selected.add(entry);
                    }
                }
                ArrayList mapIds = new ArrayList<>(selected.size());
                int selectedSize = selected.size();
                int selectedIndex = 0;
                while (selectedIndex < selectedSize) {
                    Object entry = selected.get(selectedIndex);
                    selectedIndex++;
                    mapIds.add(((MapListItem) entry).mapId);
                }
                switch (item.getItemId()) {
                    case R.id.item_duplicate: {
                        fragment.actionModeDuplicate(mode, mapIds);
                        // Each of the four map actions is followed by a full refresh of the
                        // adapter.
                        adapterOf(fragment).notifyDataSetChangedWithNoAnimation();
                        return true;
                    }
                    case R.id.item_manage_tags: {
                        fragment.actionModeManageTags(mode, mapIds);
                        adapterOf(fragment).notifyDataSetChangedWithNoAnimation();
                        return true;
                    }
                    case R.id.item_rating: {
                        fragment.actionModeRating(mode, mapIds);
                        adapterOf(fragment).notifyDataSetChangedWithNoAnimation();
                        return true;
                    }
                    case R.id.item_remove: {
                        fragment.actionModeRemoveMap(mode, mapIds);
                        adapterOf(fragment).notifyDataSetChangedWithNoAnimation();
                        return true;
                    }
                    case R.id.item_select_all: {
                        MapListAdapter current = adapterOf(fragment);
                        // Either selects or deselects every item, depending on the current selection;
                        // selectAll also refreshes the rows.
                        current.selectAll();
                        return true;
                    }
                    // An unknown id, a null item or a caught exception all reach the final return
                    // false, so the click is reported as not handled.
                    default:
                        break;
                }
            } catch (NullPointerException ignored) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /** The list's adapter; the fragment sets it up before any action mode can start. */
    private static MapListAdapter adapterOf(RecyclerViewFragment fragment) {
        // Same uninitialized check as above; inside onActionItemClicked the thrown exception is
        // caught there and printed.
        MapListAdapter adapter = fragment.mAdapter;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            throw null;
        }
        return adapter;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clears the selection and the action-mode flag; the flag is cleared even when clearing the
        // selection fails, since errors are caught above it.
        RecyclerViewFragment fragment = (RecyclerViewFragment) this.target;

        try {
            MapListAdapter adapter = fragment.mAdapter;
            if (adapter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                throw null;
            }
            adapter.clearCursor();
        } catch (NullPointerException ignored) {
        } catch (Exception e) {
            e.printStackTrace();
        }

        fragment.isSelecting = false;
    }

}
