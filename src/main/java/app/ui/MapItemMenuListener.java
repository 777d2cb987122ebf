/*
 * Maps a click on one tile's popup menu item to one of four fragment actions (duplicate, manage
 * tags, rating, remove), each run on a list holding just that tile's map id.
 */
package app.ui;

import android.view.MenuItem;
import android.widget.PopupMenu;

import elrevo.gemmorg.lite.R;
import elrevo.gemmorg.ui.RecyclerViewFragment;

import java.util.Collections;
import java.util.List;

/**
 * The tile's popup menu (recycler_item_menu): runs the chosen map action on that one map, the
 * same actions the selection mode offers for several maps.
 */
public final class MapItemMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final MapListAdapter adapter;
    public final String mapId;
    public final RecyclerViewFragment fragment;

    public MapItemMenuListener(MapListAdapter adapter, String mapId, RecyclerViewFragment fragment) {
        this.adapter = adapter;
        this.mapId = mapId;
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // A fixed-size, immutable one-element list, so the same action methods that take a
        // selection can run on this one map.
        List<String> mapIdList = Collections.singletonList(mapId);
        int id = item.getItemId();
        if (id == R.id.item_duplicate) {
            // The action mode argument is null because the popup opens outside selection mode.
            fragment.actionModeDuplicate(null, mapIdList);
        } else if (id == R.id.item_manage_tags) {
            fragment.actionModeManageTags(null, mapIdList);
        } else if (id == R.id.item_rating) {
            fragment.actionModeRating(null, mapIdList);
        } else if (id == R.id.item_remove) {
            fragment.actionModeRemoveMap(null, mapIdList);
        } else {
            // False tells PopupMenu the item was not handled here; the four known ids return true.
            return false;
        }
        return true;
    }
}
