/*
 * Handles clicks for several list screens, with mode choosing the branch and holder and payload
 * cast differently in each branch. Mode 0 picks a map for a MapListFragment. Mode 1 either opens
 * the map in MapEditActivity or, while the fragment is selecting, toggles that row's selection.
 * Mode 2 opens the map through Navigator, and mode 3 adds the text of an EditText as a tag to a
 * TagSortDialog. Rows are looked up by the holder's adapter position, which is read at click time.
 */
package app.ui;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.view.ActionMode;

import app.html.ConnectionUtil;
import app.navigation.Navigator;
import elrevo.gemmorg.MapEditActivity;
import elrevo.gemmorg.lite.R;
import elrevo.gemmorg.ui.RecyclerViewFragment;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class MapItemClickAction implements View.OnClickListener {
    /**
     * A MapViewHolder in modes 0 to 2, and the TagSortDialog in mode 3.
     */
    public final Object holder;
    /**
     * The MapListFragment, RecyclerViewFragment, MapListAdapter or EditText, for modes 0 to 3 in
     * that order.
     */
    public final Object payload;
    public final int mode;

    public MapItemClickAction(MapViewHolder mapViewHolder, Object obj, int i) {
        this.mode = i;
        this.holder = mapViewHolder;
        this.payload = obj;
    }

    /**
     * Takes payload first and holder last, the opposite order to the other constructor.
     */
    public MapItemClickAction(Object obj, int i, Object obj2) {
        this.mode = i;
        this.payload = obj;
        this.holder = obj2;
    }

    @Override
    public final void onClick(View view) {
        int i = this.mode;
        Object obj = this.holder;
        Object obj2 = this.payload;
        switch (i) {
            case 0:
                MapListFragment mapListFragment = (MapListFragment) obj2;
                MapViewHolder mapViewHolder = (MapViewHolder) obj;
                MapListAdapter mapListAdapter = mapListFragment.mAdapter;
                // Without an adapter this throws Kotlin's uninitialized-property error, and
                // nothing in this branch catches it.
                if (mapListAdapter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                    throw null;
                }
                // selectedId is set before onSortChanged runs, and the dialog is dismissed last.
                mapListFragment.selectedId = ((MapListItem) mapListAdapter.items.get(mapViewHolder.getAdapterPosition())).mapId;
                mapListFragment.onSortChanged.invoke();
                mapListFragment.dismiss();
                return;
            case 1:
                RecyclerViewFragment recyclerViewFragment2 = (RecyclerViewFragment) obj2;
                // Every failure in this branch is logged and the click is ignored, including a
                // missing adapter or a position outside items.
                try {
                    int adapterPosition2 = ((MapViewHolder) obj).getAdapterPosition();
                    View view3 = ((MapViewHolder) obj).itemView;
                    MapListAdapter mapListAdapter2 = recyclerViewFragment2.mAdapter;
                    if (mapListAdapter2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                        throw null;
                    }
                    MapListItem mapListItem = (MapListItem) mapListAdapter2.items.get(adapterPosition2);
                    if (!recyclerViewFragment2.isSelecting) {
                        if (recyclerViewFragment2.mAdapter == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                            throw null;
                        }
                        Intrinsics.checkNotNullExpressionValue(view3, "itemView");
                        View findViewById = view3.findViewById(R.id.cursorView);
                        // The row's cursorView is made visible now, and a ViewAction for it is
                        // posted to run 20 ms later on the current thread's Handler.
                        findViewById.setVisibility(0);
                        new Handler().postDelayed(new ViewAction(findViewById, 0), 20);
                        String str3 = mapListItem.mapId;
                        Intent intent2 = new Intent(recyclerViewFragment2.getMapActivity(), MapEditActivity.class);
                        intent2.putExtra("mapId", str3);
                        // The current tag filters are passed as a fresh ArrayList. The map is
                        // recorded as recently viewed after the edit screen is requested.
                        intent2.putExtra("searchTextList", new ArrayList(recyclerViewFragment2.tagFilters));
                        // Request code 2 identifies this edit session when the result comes back to
                        // the fragment (code 1 is the activity's backup pick).
                        recyclerViewFragment2.startActivityForResult(intent2, 2);
                        ConnectionUtil.addRecent(recyclerViewFragment2.getMapActivity(), "recently_viewed", str3);
                        return;
                    }
                    if (recyclerViewFragment2.isSelecting) {
                        MapListAdapter mapListAdapter3 = recyclerViewFragment2.mAdapter;
                        if (mapListAdapter3 != null) {
                            ((MapListItem) mapListAdapter3.items.get(adapterPosition2)).cursorViewState = !((MapListItem) mapListAdapter3.items.get(adapterPosition2)).cursorViewState;
                            MapListAdapter mapListAdapter4 = recyclerViewFragment2.mAdapter;
                            if (mapListAdapter4 != null) {
                                Intrinsics.checkNotNullExpressionValue(view3, "itemView");
                                mapListAdapter4.updateCursorView(view3, adapterPosition2);
                                MapListAdapter mapListAdapter5 = recyclerViewFragment2.mAdapter;
                                if (mapListAdapter5 != null) {
                                    List<MapListItem> list = mapListAdapter5.items;
                                    // Leave the selection mode only when nothing is selected any more.
                                    if (list != null && !list.isEmpty()) {
                                        for (MapListItem mapListItem2 : list) {
                                            if (mapListItem2.cursorViewState) {
                                                return;
                                            }
                                        }
                                    }
                                    // Reached when the list is empty or no item has
                                    // cursorViewState set. If there is no action mode, the finish
                                    // step is skipped.
                                    ActionMode actionMode = recyclerViewFragment2.actionMode;
                                    if (actionMode != null) {
                                        actionMode.finish();
                                    }
                                    return;
                                }
                                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                                throw null;
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                            throw null;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                        throw null;
                    }
                    throw new NoWhenBranchMatchedException();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 2:
                MapViewHolder mapViewHolder2 = (MapViewHolder) obj;
                MapListAdapter mapListAdapter6 = (MapListAdapter) obj2;
                // Opens the tapped row's map using the adapter's activity.
                int adapterPosition3 = mapViewHolder2.getAdapterPosition();
                Navigator.openMap(mapListAdapter6.activity, ((MapListItem) mapListAdapter6.items.get(adapterPosition3)).mapId);
                return;
            case 3:
                EditText editText = (EditText) obj2;
                TagSortDialog tagSortDialog = (TagSortDialog) obj;
                String obj3 = editText.getText().toString();
                // Empty input, or a tag already in getSelectedTags, is ignored and the field is
                // left unchanged.
                if (!Intrinsics.areEqual(obj3, "") && !tagSortDialog.getSelectedTags().contains(obj3)) {
                    // An accepted tag is added to both tags and addedTags. The field is then
                    // cleared, the tags are reloaded, isSaving is set, and the tag is recorded
                    // under recently_viewed_tag before focus returns to the input.
                    tagSortDialog.tags.add(obj3);
                    tagSortDialog.addedTags.add(obj3);
                    editText.setText((CharSequence) null);
                    tagSortDialog.loadTags();
                    tagSortDialog.isSaving = true;
                    ConnectionUtil.addRecent(tagSortDialog.requireActivity(), "recently_viewed_tag", obj3);
                    tagSortDialog.focusInput();
                    return;
                }
                return;
            // Unknown modes do nothing.
            default:
                return;
        }
    }
}
