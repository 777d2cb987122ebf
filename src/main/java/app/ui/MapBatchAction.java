/*
 * Runs a batch operation over a list of map ids against the map directory and the list shown by a
 * RecyclerViewFragment, with mode choosing the operation. Each id stands for the file <id>.gmz in
 * MapFiles.getMapDirectory. Copying rebuilds each map through the cache under a fresh UUID and
 * zips it back as a new file. Deleting removes the files first and then drops the matching rows
 * from the fragment's adapter. Both paths end by refreshing the toolbar title through the
 * fragment's updateListener and then finishing the ActionMode, if one was given.
 */
package app.ui;

import androidx.appcompat.view.ActionMode;

import app.html.ConnectionUtil;
import app.html.MapFiles;
import elrevo.gemmorg.MapManageActivity;
import elrevo.gemmorg.ui.RecyclerViewFragment;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Mode 0 duplicates the given maps, any other mode deletes them. */
public final class MapBatchAction implements Function0 {
    public final int mode;
    public final List mapIds;
    public final RecyclerViewFragment fragment;
    /**
     * May be null; it is finished only after the toolbar title has been refreshed.
     */
    public final ActionMode onDone;

    public MapBatchAction(List list, RecyclerViewFragment recyclerViewFragment, ActionMode callback, int i) {
        this.mode = i;
        this.mapIds = list;
        this.fragment = recyclerViewFragment;
        this.onDone = callback;
    }

    @Override
    public final Object invoke() {
        int i = this.mode;
        Unit unitValue = Unit.INSTANCE;
        ActionMode callback = this.onDone;
        RecyclerViewFragment recyclerViewFragment = this.fragment;
        List<String> list = this.mapIds;
        switch (i) {
            case 0:
                // The limit is checked before every copy. Once it is reached the loop breaks, so
                // the remaining ids are not copied at all, while copies already written stay.
                for (String concat : list) {
                    if (MapFiles.isMapLimitReached(recyclerViewFragment.getMapActivity())) {
                        break;
                    }
                    File file = new File(MapFiles.getMapDirectory(recyclerViewFragment.getMapActivity()), concat + ".gmz");
                    MapManageActivity mapActivity2 = recyclerViewFragment.getMapActivity();
                    // Stays empty if the UUID step throws; a failed copy skips the calls after the
                    // try.
                    String str2 = "";
                    try {
                        // The random UUID string is both the map id written into the copy and its
                        // file name, giving <uuid>.gmz beside the source.
                        String uuid = UUID.randomUUID().toString();
                        Intrinsics.checkNotNullExpressionValue(uuid, "toString(...)");
                        str2 = uuid;
                        // The new title is computed from the source title first. The map is then
                        // extracted into a cache folder named by the new id, stamped with id,
                        // timestamp and title, and zipped into the map directory.
                        String readTitle = MapFiles.makeCopyTitle(mapActivity2, MapFiles.readTitle(file));
                        File extractMapToCache = MapFiles.extractMapToCache(mapActivity2, file, str2);
                        MapFiles.writeMapId(extractMapToCache, str2);
                        MapFiles.writeTimestamp(extractMapToCache);
                        MapFiles.writeTitle(extractMapToCache, readTitle);
                        MapFiles.zipDirectory(extractMapToCache, new File(MapFiles.getMapDirectory(mapActivity2), str2 + ".gmz"));
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        // A failing id is logged and skipped, and the loop moves on to the next id
                        // instead of ending the batch.
                        continue;
                    }
                    // Runs only after a copy was written, so the new id is recorded as recently
                    // viewed and the list is asked to update it.
                    ConnectionUtil.addRecent(recyclerViewFragment.getMapActivity(), "recently_viewed", str2);
                    recyclerViewFragment.updateItem(str2);
                }
                // The title is refreshed after the loop even when no copy succeeded.
                MapListUpdateListener updateListener = recyclerViewFragment.updateListener;
                if (updateListener != null) {
                    updateListener.refreshToolbarTitle();
                    if (callback != null) {
                        callback.finish();
                    }
                    return unitValue;
                }
                // Reached when updateListener was never set; this raises the Kotlin
                // uninitialized-property error.
                Intrinsics.throwUninitializedPropertyAccessException("updateListener");
                throw null;
            default:
                // Initial capacity is the list's size, or 10 when the ids do not come as a
                // Collection.
                ArrayList<File> arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
                for (String concat2 : list) {
                    arrayList.add(new File(MapFiles.getMapDirectory(recyclerViewFragment.getMapActivity()), concat2 + ".gmz"));
                }
                // The files are deleted before the list is touched and outside the try, so they
                // stay deleted even if the adapter update throws. The boolean result of delete is
                // ignored.
                for (File delete : arrayList) {
                    delete.delete();
                }
                try {
                    for (String str3 : list) {
                        MapListAdapter mapListAdapter = recyclerViewFragment.mAdapter;
                        if (mapListAdapter != null) {
                            List<MapListItem> list3 = mapListAdapter.items;
                            // The list of ids is rebuilt for each id because the previous pass may
                            // have shortened items. indexOf gives the row of the first item with
                            // this id, or -1 if there is none.
                            ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(list3, 10));
                            for (MapListItem mapListItem : list3) {
                                arrayList2.add(mapListItem.mapId);
                            }
                            int indexOf = arrayList2.indexOf(str3);
                            MapListAdapter mapListAdapter2 = recyclerViewFragment.mAdapter;
                            if (mapListAdapter2 != null) {
                                List list4 = mapListAdapter2.items;
                                Intrinsics.checkNotNullParameter(list4, "<this>");
                                // Compact the items without this map id to the front, then cut off the tail.
                                int lastIndex = CollectionsKt.getLastIndex(list4);
                                int i2 = 0;
                                // For ids [a, b, a, c] and str3 = a: at i6 = 1, b is copied to
                                // slot 0; at i6 = 3, c is copied to slot 1; i2 ends at 2. Every
                                // item with the id is dropped. An empty list has lastIndex -1, so
                                // this scan is skipped.
                                if (lastIndex >= 0) {
                                    int i6 = 0;
                                    while (true) {
                                        Object obj = list4.get(i6);
                                        MapListItem mapListItem2 = (MapListItem) obj;
                                        Intrinsics.checkNotNullParameter(mapListItem2, "it");
                                        if (!Intrinsics.areEqual(mapListItem2.mapId, str3)) {
                                            if (i2 != i6) {
                                                list4.set(i2, obj);
                                            }
                                            i2++;
                                        }
                                        if (i6 == lastIndex) {
                                            break;
                                        }
                                        i6++;
                                    }
                                }
                                // The tail is removed from the last index down to i2, so each
                                // index still to be removed stays valid. In the example, indices 3
                                // and 2 go, leaving [b, c].
                                if (i2 < list4.size()) {
                                    int lastIndex2 = CollectionsKt.getLastIndex(list4);
                                    if (i2 <= lastIndex2) {
                                        while (true) {
                                            list4.remove(lastIndex2);
                                            if (lastIndex2 == i2) {
                                                break;
                                            }
                                            lastIndex2--;
                                        }
                                    }
                                }
                                MapListAdapter mapListAdapter3 = recyclerViewFragment.mAdapter;
                                if (mapListAdapter3 != null) {
                                    // Reports a single row as removed, at the position found
                                    // before compaction.
                                    mapListAdapter3.notifyItemRangeRemoved(indexOf, 1);
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                                    throw null;
                                }
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                                throw null;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                            throw null;
                        }
                    }
                    MapListUpdateListener listener = recyclerViewFragment.updateListener;
                    if (listener != null) {
                        listener.refreshToolbarTitle();
                        if (callback != null) {
                            callback.finish();
                        }
                        // Only the delete branch calls checkChangesMapList, and it does so after
                        // finishing the action mode.
                        recyclerViewFragment.checkChangesMapList();
                        return unitValue;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("updateListener");
                    throw null;
                } catch (Exception exc) {
                    exc.printStackTrace();
                    return unitValue;
                }
        }
    }
}
