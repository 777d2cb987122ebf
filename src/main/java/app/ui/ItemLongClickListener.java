/*
 * Long-press handler for a map list item. When the fragment is not already selecting, it starts a
 * support action mode with the given callback. It then flags the pressed item's cursorViewState
 * and redraws that row through the adapter. It returns true in every case, so the press is always
 * consumed.
 */
package app.ui;

import android.view.View;

import elrevo.gemmorg.telemetry.MapSelectionCallback;
import elrevo.gemmorg.ui.RecyclerViewFragment;

import kotlin.jvm.internal.Intrinsics;

/**
 * User has requested to select this item
 */
public final class ItemLongClickListener implements View.OnLongClickListener {
    public final MapViewHolder holder;
    public final RecyclerViewFragment fragment;
    public final MapSelectionCallback item;

    public ItemLongClickListener(MapViewHolder holder, RecyclerViewFragment fragment, MapSelectionCallback item) {
        this.holder = holder;
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public boolean onLongClick(View view) {
        // The position indexes adapter.items directly, so it must match the adapter's current
        // list.
        int position = holder.getAdapterPosition();
        MapListAdapter adapter = fragment.mAdapter;

        if(adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
        }

        adapter.items.get(position);
        if(!fragment.isSelecting) {
            // The action mode is stored on the fragment before the item is marked.
            fragment.actionMode = fragment.getMapActivity().startSupportActionMode(item);
            adapter = fragment.mAdapter;
            if(adapter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            }

            ((MapListItem) adapter.items.get(position)).cursorViewState = true;
            // mAdapter is read and checked again after each step instead of being kept in a local.
            adapter = fragment.mAdapter;
            if(adapter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            }

            View itemView = holder.itemView;
            Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
            // Redraws only the pressed row rather than notifying the whole adapter.
            adapter.updateCursorView(itemView, position);
        }

        return true;
    }
}
