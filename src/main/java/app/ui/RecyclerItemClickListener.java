/*
 * Handles a tap on a map list row, with the behaviour chosen by kind. Kind 0 opens a popup menu
 * for the row's map unless the fragment is selecting. Kind 1 opens tag management, and any other
 * kind opens rating, both for that row's map id alone. Each branch reads the holder position at
 * click time and looks up the MapListItem in adapter.items.
 */
package app.ui;

import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import elrevo.gemmorg.lite.R;
import elrevo.gemmorg.ui.RecyclerViewFragment;

import java.util.Collections;
import java.util.List;

public final class RecyclerItemClickListener implements View.OnClickListener {
    public final int kind;
    public final MapViewHolder holder;
    public final RecyclerViewFragment recyclerFragment;
    public final MapListAdapter adapter;

    /**
     * This constructor always gives kind 0, the popup menu.
     */
    public RecyclerItemClickListener(RecyclerViewFragment fragment, MapListAdapter listAdapter, MapViewHolder viewHolder) {
        this.kind = 0;
        this.recyclerFragment = fragment;
        this.adapter = listAdapter;
        this.holder = viewHolder;
    }

    /**
     * The caller picks the kind, so passing 0 here also gives the popup menu.
     */
    public RecyclerItemClickListener(MapViewHolder viewHolder, MapListAdapter listAdapter,
                                     RecyclerViewFragment fragment, int i) {
        this.kind = i;
        this.holder = viewHolder;
        this.adapter = listAdapter;
        this.recyclerFragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                // While the fragment is in selection mode, a tap shows no menu.
                if (!this.recyclerFragment.isSelecting) {
                    PopupMenu popupMenu =
                            new PopupMenu(this.adapter.activity, view);
                    popupMenu.inflate(R.menu.recycler_item_menu);
                    // The position is read at click time; a row being removed or rebound has none,
                    // and its tap does nothing.
                    int pos = this.holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        break;
                    }
                    // The map id is captured now, so the menu actions apply to the map that was
                    // tapped even if rows shift before an item is picked.
                    String mapId = ((MapListItem) this.adapter.items.get(pos)).mapId;

                    popupMenu.setOnMenuItemClickListener(
                            new MapItemMenuListener(
                                    adapter,
                                    mapId,
                                    recyclerFragment));
                    popupMenu.show();
                }
                break;
            case 1:
                int pos = this.holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    break;
                }
                MapListItem mapListItem = (MapListItem) this.adapter.items.get(pos);
                // Wraps the single id in a one-element list so that the list-based call acts on
                // this row only.
                List mapIdList = Collections.singletonList(mapListItem.mapId);
                this.recyclerFragment.actionModeManageTags(null, mapIdList);
                break;
            default:
                pos = this.holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    break;
                }
                mapListItem = (MapListItem) this.adapter.items.get(pos);
                mapIdList = Collections.singletonList(mapListItem.mapId);
                // Same pattern as case 1, but opens rating for the single map.
                this.recyclerFragment.actionModeRating(null, mapIdList);
        }
    }
}
