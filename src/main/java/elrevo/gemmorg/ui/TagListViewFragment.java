/*
 * Shows the tags of the listed maps in a ListView inside MapManageActivity, with a sort bar above
 * it. onCreateView binds to the host, builds an empty adapter, wires the click and long-click
 * listeners, prepares a fade animator and hands the sortOrder field to TagSortView through a
 * PropertyAccessor, so the sort bar can read and write it. refreshTagList starts a MapTagLoadTask
 * for the maps added to the recycler fragment, re-filters that fragment by the activity's selected
 * tags and then re-enables the list.
 */
package elrevo.gemmorg.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.ui.ActionListAdapter;
import app.ui.ListItemClickListener;
import app.ui.MapTagLoadTask;
import app.ui.PropertyAccessor;
import app.ui.SearchState;
import app.ui.TagLongClickListener;
import app.ui.ToggleState;

import elrevo.gemmorg.MapManageActivity;
import elrevo.gemmorg.lite.R;

import java.util.ArrayList;
import java.util.List;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import elrevo.gemmorg.telemetry.TagListSortCallback;

import app.html.MapListMode;

import kotlin.jvm.internal.Intrinsics;

public final class TagListViewFragment extends Fragment {
    /**
     * Set in onCreateView; it stays null before that, or when the host is not a MapManageActivity.
     */
    public MapManageActivity activity;
    public ActionListAdapter adapter;

    public boolean isLoaded;
    /**
     * Fades the list from alpha 0 to 1 over 300 ms; it is only created and configured here.
     */
    public ObjectAnimator fadeAnimator;

    /**
     * Defaults to SIZE; TagSortView.setup overwrites it with the stored order or a fallback.
     */
    public MapListMode sortOrder = MapListMode.SIZE;


    /**
     * Adds an entry for the given name unless the list already has one with that name.
     */
    public static final void addEntryIfMissing(final TagListViewFragment fragment, final ArrayList<SearchState> tagList, final String name, final ToggleState toggleState) {
        // The new entry is built before the check but is added only when no existing entry has the
        // same query.
        final SearchState state = new SearchState();
        Intrinsics.checkNotNullParameter(name, "<set-?>");
        state.query = name;
        state.mode = toggleState;

        ArrayList<SearchState> filtered = new ArrayList();
        // Collects entries whose query equals name; calling equals on name means null queries in
        // the list don't throw.
        for (SearchState i : tagList) {
            if (name.equals(i.query)) {
                filtered.add(i);
            }
        }
        // Any match returns at once: with entries [a, b], adding b leaves the list unchanged,
        // while adding c appends it.
        for (SearchState i : filtered) {
            return;
        }

        tagList.add(state);
    }

    public final void sortFiles(final List showingFileList) {
        Intrinsics.checkNotNullParameter(showingFileList, "showingFileList");
        (new MapTagLoadTask(this, showingFileList)).execute(new Void[0]);
    }

    /**
     * The host activity as a MapManageActivity (set in onCreateView).
     */
    public final MapManageActivity getMActivity() {
        return activity;
    }

    /**
     * Re-lists the tags of the maps shown, re-filters the map list and enables the tag list again.
     */
    public final void refreshTagList(final ListView listView) {
        FirebaseCrashlytics.getInstance().log("TagListViewFragment: refreshTagList");
        // setEnabled(true) comes last, after the reload has started and the filter has been
        // applied.
        sortFiles(activity.getRecyclerViewFragment().getAddedFiles());
        activity.getRecyclerViewFragment().filterRecyclerView(activity.mSelectedTags, activity.mTags);
        listView.setEnabled(true);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        final FragmentActivity hostActivity = this.getActivity();
        final MapManageActivity mapManageActivity;
        if (hostActivity instanceof MapManageActivity) {
            mapManageActivity = (MapManageActivity) hostActivity;
        } else {
            mapManageActivity = null;
        }
        // Without a MapManageActivity host no view is created and activity stays null.
        if (mapManageActivity == null) {
            return null;
        }
        activity = mapManageActivity;

        // The adapter is backed by the application context, not the activity.
        Context context = activity.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(context, "getApplicationContext(...)");
        ArrayList list = new ArrayList();
        adapter = new ActionListAdapter(context, R.layout.list_item_list_view_fragment, list);

        final View view = inflater.inflate(R.layout.tag_list_view_fragment, container, false);

        final ListView listView = view.findViewById(R.id.listView);
        listView.setOnItemClickListener(new ListItemClickListener(2, this));
        listView.setOnItemLongClickListener(new TagLongClickListener(this));

        fadeAnimator = ObjectAnimator.ofFloat(listView, "Alpha", 0.0f, 1.0f);
        if (fadeAnimator != null) {
            fadeAnimator.setDuration(300);
        }

        if (adapter != null) {
            listView.setAdapter(adapter);

            final TagSortView tagSortView = view.findViewById(R.id.tagSortView);
            // The accessor lets the sort bar get and set this fragment's sortOrder,
            // TagListSortCallback becomes the bar's button callback, and "tag_sort_order" is the
            // preference key the choice is stored under.
            tagSortView.setup(activity, new PropertyAccessor(this, TagListViewFragment.class, "sortOrder", "getSortOrder()Lgeckocreativeworks/gemmorg/util/FileUtil$TagSortOrder;", 0, 1), new TagListSortCallback(8, this), "tag_sort_order");
            return view;

        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            throw null;
        }
    }
}
