/*
 * Shows the stored maps as a grid in a full-size dialog, loading them on a background thread and
 * letting the user pick one or cycle the sort order. onCreateView builds the view once through
 * viewLazy, wires the adapter and grid, and then starts loadMapList on a new Thread. loadMapList
 * posts its result back to the UI thread, where the adapter is filled and the list revealed. The
 * static loadTask future is shared by every instance, so onDestroy cancels whichever load last
 * stored itself there. A row tap stores selectedId and calls onSortChanged before closing the
 * dialog.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.html.MapFiles;
import app.html.SuggestHelper;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

public final class MapListFragment extends BaseDialogFragment {
    /**
     * Because the field is static, a later dialog's load replaces this reference, and onDestroy
     * cancels whatever future is stored here at that moment.
     */
    public static CompletableFuture loadTask;
    /**
     * Index into sortOrders; it starts at 0, which is DATE.
     */
    public int sortIndex;
    public final SortOrder[] sortOrders;
    /**
     * Inflates map_list_fragment with the activity's inflater the first time getRootView is
     * called, and returns that same view afterwards.
     */
    public final Lazy viewLazy;

    public MapListAdapter mAdapter;
    public RecyclerView mRecyclerView;
    /**
     * Written by MapItemClickAction mode 0 with the id of the tapped row.
     */
    public String selectedId;
    /**
     * Called after selectedId is set on a row tap; it starts as EmptyAction(0).
     */
    public Function0 onSortChanged;

    public MapListFragment() {
        this.viewLazy = LazyKt.lazy(() -> requireActivity().getLayoutInflater().inflate(elrevo.gemmorg.lite.R.layout.map_list_fragment, null));
        SortOrder[] sortOrderArr = new SortOrder[3];
        sortOrderArr[0] = SortOrder.DATE;
        sortOrderArr[1] = SortOrder.TITLE;
        sortOrderArr[2] = SortOrder.RATING;
        this.sortOrders = sortOrderArr;
        this.onSortChanged = new EmptyAction(0);
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = super.onCreateDialog(bundle);
        dialog.requestWindowFeature(1);
        return dialog;
    }

    public final View getRootView() {
        Object value = this.viewLazy.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (View) value;
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        this.dialogSize = DialogSize.FULL;
        View findViewById = getRootView().findViewById(elrevo.gemmorg.lite.R.id.recyclerView);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        this.mRecyclerView = (RecyclerView) findViewById;
        MapListAdapter mapListAdapter = new MapListAdapter(requireActivity());
        this.mAdapter = mapListAdapter;
        // A tap on a row picks that map (MapItemClickAction mode 0).
        mapListAdapter.setOnBindViewHolder(holder -> {
            holder.itemView.setOnClickListener(new MapItemClickAction(holder, this, 0));
            return Unit.INSTANCE;
        });
        RecyclerView recyclerView2 = this.mRecyclerView;
        if (recyclerView2 != null) {
            MapListAdapter mapListAdapter3 = this.mAdapter;
            if (mapListAdapter3 != null) {
                recyclerView2.setAdapter(mapListAdapter3);
                // The same column count feeds both the GridLayoutManager and the adapter's span
                // count.
                int columnCount = SuggestHelper.columnCount(requireActivity(), true);
                RecyclerView recyclerView3 = this.mRecyclerView;
                if (recyclerView3 != null) {
                    recyclerView3.setLayoutManager(new GridLayoutManager(requireActivity(), columnCount));
                    MapListAdapter mapListAdapter4 = this.mAdapter;
                    if (mapListAdapter4 != null) {
                        mapListAdapter4.setSpanCount(columnCount);
                        RecyclerView recyclerView4 = this.mRecyclerView;
                        if (recyclerView4 != null) {
                            recyclerView4.addItemDecoration(new GridSpacingDecoration(requireActivity(), true));
                            ArrayList listMapFiles = MapFiles.listMapFiles(requireActivity());
                            // With a null file list, no loader runs and loadTask is left
                            // unchanged.
                            if (listMapFiles == null) {
                                return getRootView();
                            }
                            // The new future is stored in loadTask before the thread starts, so
                            // onDestroy can cancel this load.
                            CompletableFuture completableFuture2 = new CompletableFuture();
                            loadTask = completableFuture2;
                            ProgressBar progressBar = (ProgressBar) getRootView().findViewById(elrevo.gemmorg.lite.R.id.progressBar);
                            progressBar.setIndeterminate(true);
                            progressBar.setVisibility(0);
                            RecyclerView recyclerView5 = this.mRecyclerView;
                            if (recyclerView5 != null) {
                                // The list stays hidden while the maps load in the background.
                                recyclerView5.setVisibility(4);
                                // The future is passed in directly, so the loader checks the
                                // cancellation of its own load even if loadTask is replaced later.
                                new Thread(() -> loadMapList(listMapFiles, completableFuture2)).start();
                                ((Button) getRootView().findViewById(elrevo.gemmorg.lite.R.id.buttonSortMap)).setOnClickListener(view -> sortMapList());
                                return getRootView();
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
                            throw null;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
        throw null;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        CompletableFuture completableFuture = loadTask;
        if (completableFuture != null) {
            completableFuture.cancel(true);
        }
    }

    /**
     * Reads title, id, rating and time of each map file off the main thread, then shows the list
     * in the current sort order. A cancelled load (dialog closed) shows nothing.
     */
    public final void loadMapList(ArrayList listMapFiles, CompletableFuture future) {
        // Items are collected in a local list and reach the adapter only inside the UI-thread
        // task, so the loader thread does not modify the adapter.
        ArrayList<MapListItem> loaded = new ArrayList<>();
        for (Object obj : listMapFiles) {
            // Cancellation is checked before each file, so a closed dialog stops the scan at the
            // next file.
            if (future.isCancelled()) {
                return;
            }
            File file = (File) obj;
            try {
                String mapId = MapFiles.readEntry(file, "MAPID", "");
                // Files whose MAPID entry reads as empty are left out. A file that throws is
                // logged and skipped, so one bad file does not end the load.
                if (mapId.length() != 0) {
                    loaded.add(new MapListItem(MapFiles.readTitle(file), mapId, MapFiles.readRating(file), MapFiles.readTimestamp(file), false));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Checked again after the scan: a cancelled load or a detached fragment shows nothing.
        // Without this check, requireActivity below would throw when there is no activity.
        if (future.isCancelled() || getActivity() == null) {
            return;
        }
        requireActivity().runOnUiThread(() -> {
            MapListAdapter adapter = this.mAdapter;
            RecyclerView recyclerView = this.mRecyclerView;
            if (adapter == null || recyclerView == null) {
                return;
            }
            // Replaces the adapter's items entirely and sorts them in the current order. The
            // future is completed with the loaded list only after the list is shown.
            adapter.items.clear();
            adapter.items.addAll(loaded);
            adapter.sortItems(this.sortOrders[this.sortIndex]);
            adapter.notifyDataSetChanged();
            ((ProgressBar) getRootView().findViewById(elrevo.gemmorg.lite.R.id.progressBar)).setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            future.complete(loaded);
        });
    }

    /**
     * The sort button steps through date, title and rating order.
     */
    public final void sortMapList() {
        // Cycles 0, 1, 2, 0: with sortIndex 2, (2 + 1) % 3 = 0 brings back DATE. The index
        // advances even when there is no adapter yet.
        this.sortIndex = (this.sortIndex + 1) % this.sortOrders.length;
        MapListAdapter adapter = this.mAdapter;
        if (adapter != null) {
            adapter.sortItems(this.sortOrders[this.sortIndex]);
            adapter.notifyDataSetChanged();
        }
    }
}
