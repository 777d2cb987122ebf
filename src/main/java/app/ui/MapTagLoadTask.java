/*
 * Builds tag list entries in the background, then hands them to the fragment's adapter.
 * doInBackground reads every tag for the host activity in the fragment's sort order and can narrow
 * them to the tags read from the given files. If any selected tag no longer exists, it clears the
 * activity's selection. Each entry is marked ON or OFF by whether it is selected. The entries go
 * into the tags list, and onPostExecute swaps them into the adapter in place of its old content.
 * The activity's selected tag list is shared state, read and cleared from the background thread.
 */
package app.ui;

import android.animation.ObjectAnimator;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;

import app.html.MapFiles;
import elrevo.gemmorg.MapManageActivity;
import elrevo.gemmorg.ui.TagListViewFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class MapTagLoadTask extends AsyncTask<Void, Void, Boolean> {
    public final TagListViewFragment fragment;
    /**
     * When null, every tag is listed; when set, only tags found in these files are listed, plus
     * some dash-prefixed ones.
     */
    public final List<File> files;
    /**
     * Filled only by doInBackground and read by onPostExecute, which the task runs on the main
     * thread afterwards.
     */
    public final ArrayList tags = new ArrayList<>();

    public MapTagLoadTask(TagListViewFragment tagListViewFragment, List<File> list) {
        this.fragment = tagListViewFragment;
        this.files = list;
    }

    @Override // android.os.AsyncTask
    public final Boolean doInBackground(Void[] params) {
        Intrinsics.checkNotNullParameter(params, "params");
        TagListViewFragment listFragment = this.fragment;
        MapManageActivity activity = listFragment.activity;
        // The fragment's activity must be set before the task runs, otherwise this throws
        // UninitializedPropertyAccessException.
        if (activity == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            throw null;
        }
        List allTags = MapFiles.listTags(activity, listFragment.sortOrder);
        List<File> fileList = this.files;
        List fileTags = null;
        if (fileList != null) {
            // Tags from all files are merged into one list, duplicates included; the contains
            // checks below are not affected by duplicates.
            ArrayList collectedTags = new ArrayList();
            try {
                for (File file : fileList) {
                    CollectionsKt.addAll(collectedTags, MapFiles.readTags(file));
                }
            } catch (ConcurrentModificationException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
            fileTags = CollectionsKt.toList(collectedTags);
        }
        TagListViewFragment ownerFragment = this.fragment;
        MapManageActivity hostActivity = ownerFragment.activity;
        if (hostActivity != null) {
            List selectedTags = hostActivity.mSelectedTags;
            try {
                Iterator selectedIterator = selectedTags.iterator();
                // If any selected tag is missing from all tags, the whole selection is cleared,
                // the map list refreshed, and file filtering dropped. For example, selection [a,
                // x] with all tags [a, b]: x is missing, so the selection empties and both a and b
                // are listed OFF. selectedTags is the same list object, so it is empty afterwards
                // too.
                while (true) {
                    if (!selectedIterator.hasNext()) {
                        break;
                    }
                    if (!allTags.contains((String) selectedIterator.next())) {
                        MapManageActivity clearingActivity = ownerFragment.activity;
                        if (clearingActivity != null) {
                            clearingActivity.mSelectedTags.clear();
                            MapManageActivity refreshingActivity = ownerFragment.activity;
                            if (refreshingActivity != null) {
                                refreshingActivity.refreshMapList();
                                fileTags = null;
                                break;
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
                            throw null;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("mActivity");
                        throw null;
                    }
                }
                Iterator tagIterator = allTags.iterator();
                while (tagIterator.hasNext()) {
                    String tag = (String) tagIterator.next();
                    ToggleState toggleState = ToggleState.OFF;
                    ArrayList entries = this.tags;
                    if (fileTags != null) {
                        // With file filtering active, a dash-prefixed tag is listed OFF even if no
                        // file carries it, but only when nothing is selected, search is collapsed
                        // and related mode is off.
                        if (ownerFragment.activity.mSelectedTags.isEmpty() && !ownerFragment.activity.isSearchExpanded() && !ownerFragment.activity.isRelatedMode() && selectedTags.size() == 0 && tag.startsWith("-")) {
                            TagListViewFragment.addEntryIfMissing(ownerFragment, entries, tag, toggleState);
                        }
                        if (!fileTags.contains(tag)) {
                            continue;
                        }
                    }
                    // addEntryIfMissing is used throughout, so a tag already added by an earlier
                    // step is not added again.
                    if (selectedTags.contains(tag)) {
                        TagListViewFragment.addEntryIfMissing(ownerFragment, entries, tag, ToggleState.ON);
                    } else {
                        TagListViewFragment.addEntryIfMissing(ownerFragment, entries, tag, toggleState);
                    }
                }
                // If a selection exists but no tag was listed, the selected tags themselves are
                // listed ON, so the result is never empty while something is selected.
                if (selectedTags.size() != 0 && this.tags.size() == 0) {
                    Iterator remainingIterator = selectedTags.iterator();
                    while (remainingIterator.hasNext()) {
                        TagListViewFragment.addEntryIfMissing(ownerFragment, this.tags, (String) remainingIterator.next(), ToggleState.ON);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns TRUE whenever the activity is present, because every failure inside the try
            // is only printed; onPostExecute does not read the value.
            return Boolean.TRUE;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mActivity");
        throw null;
    }

    @Override // android.os.AsyncTask
    public final void onPostExecute(Boolean result) {
        TagListViewFragment tagListViewFragment = this.fragment;
        try {
            // Throws if the adapter was never set; the surrounding catch prints it, and the list
            // keeps its old content.
            ArrayAdapter arrayAdapter = fragment.adapter;
            if (arrayAdapter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                throw null;
            }
            arrayAdapter.clear();
            ArrayAdapter refilledAdapter = fragment.adapter;
            if (refilledAdapter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                throw null;
            }
            refilledAdapter.addAll(this.tags);
            // The fade runs only while isLoaded is true. The flag is then reset, so later runs do
            // not animate unless something sets it again.
            if (tagListViewFragment.isLoaded) {
                ObjectAnimator objectAnimator = tagListViewFragment.fadeAnimator;
                if (objectAnimator != null) {
                    objectAnimator.start();
                }
            }
            tagListViewFragment.isLoaded = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
