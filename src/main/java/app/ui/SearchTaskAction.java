/*
 * Holds the objects for one of three background jobs in SuggestCoroutineKt and launches that job
 * when invoked. Mode 0 passes a map list, fragment, TagSortDialog and action mode to
 * suggestSaveMaps. Mode 1 passes the same kinds of objects, with a RatingDialog, to
 * suggestWriteRatings. Other modes pass a VoiceInputDialogFragment, TagListViewFragment, string
 * and ListView to suggestRenameTag.
 */
package app.ui;

import android.widget.ListView;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import elrevo.gemmorg.ui.RecyclerViewFragment;
import elrevo.gemmorg.ui.TagListViewFragment;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import java.util.List;

/**
 * Starts a save job of SuggestCoroutine.kt on the IO dispatcher; the mode decides how the stored objects are
 * cast.
 */
public final class SearchTaskAction implements Function0<Unit> {
    /**
     * The ActionMode in modes 0 and 1, and the ListView otherwise.
     */
    public final Object callback;
    public final Fragment fragment;
    /**
     * The map id list in modes 0 and 1, and a VoiceInputDialogFragment otherwise.
     */
    public final Object items;
    public final int mode;
    /**
     * The TagSortDialog, RatingDialog or String, for mode 0, mode 1 and other modes respectively.
     */
    public final Object target;

    /**
     * Fixes mode 1 and stores the rating dialog as target.
     */
    public SearchTaskAction(RatingDialog ratingDialog, List list, RecyclerViewFragment recyclerViewFragment, ActionMode callback) {
        this.mode = 1;
        this.target = ratingDialog;
        this.items = list;
        this.fragment = recyclerViewFragment;
        this.callback = callback;
    }

    /**
     * The first argument becomes items and the third becomes target, so callers must match the
     * casts of the chosen mode; a wrong type fails with ClassCastException in invoke.
     */
    public SearchTaskAction(Object obj, Fragment fragment, Object obj2, Object obj3, int i) {
        this.mode = i;
        this.items = obj;
        this.fragment = fragment;
        this.target = obj2;
        this.callback = obj3;
    }

    @Override
    public final Unit invoke() {
        int i = this.mode;
        Unit unitValue = Unit.INSTANCE;
        Object obj = this.target;
        Object obj2 = this.items;
        Fragment fragment = this.fragment;
        Object obj3 = this.callback;
        switch (i) {
            case 0:
                List list = (List) obj2;
                RecyclerViewFragment recyclerViewFragment = (RecyclerViewFragment) fragment;
                TagSortDialog tagSortDialog = (TagSortDialog) obj;
                ActionMode actionMode = (ActionMode) obj3;
                // Each launch creates a new scope on Dispatchers.IO and drops the returned Job, so
                // invoke returns at once and nothing here waits for or cancels the work.
                BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> SuggestCoroutineKt.suggestSaveMaps(list, recyclerViewFragment, tagSortDialog, actionMode, continuation));
                return unitValue;
            case 1:
                RatingDialog ratingDialog = (RatingDialog) obj;
                List list2 = (List) obj2;
                RecyclerViewFragment recyclerViewFragment2 = (RecyclerViewFragment) fragment;
                ActionMode callback = (ActionMode) obj3;
                BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> SuggestCoroutineKt.suggestWriteRatings(list2, recyclerViewFragment2, ratingDialog, callback, continuation));
                // The rating dialog is dismissed right after the launch, without waiting for the
                // ratings to be written.
                ratingDialog.dismiss();
                return unitValue;
            default:
                VoiceInputDialogFragment voiceInputDialogFragment = (VoiceInputDialogFragment) obj2;
                TagListViewFragment tagListViewFragment = (TagListViewFragment) fragment;
                String str = (String) obj;
                ListView listView = (ListView) obj3;
                BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> SuggestCoroutineKt.suggestRenameTag(voiceInputDialogFragment, tagListViewFragment, str, listView, continuation));
                return unitValue;
        }
    }
}
