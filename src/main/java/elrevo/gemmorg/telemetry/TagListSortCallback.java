package elrevo.gemmorg.telemetry;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import elrevo.gemmorg.MapManageActivity;
import elrevo.gemmorg.ui.TagListViewFragment;

import kotlin.jvm.internal.Intrinsics;

import app.ui.OptionCallback;

/**
 * The tag list's sort bar callback (the app role of MultiAdapter type 8): after a new tag order
 * is chosen, the tags of the listed maps are listed again. target is the TagListViewFragment.
 */
public class TagListSortCallback implements OptionCallback {

    /**
     * Selects which role this object plays; only the callbacks matching this value expect the
     * matching kind of object in target.
     */
    public final int type;

    /**
     * The object the callbacks act on; its runtime class depends on type, and each callback casts
     * it without checking.
     */
    public Object target;

    public TagListSortCallback(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void onOptionSelected() {
        // mActivity and mTagListViewFragment are late-initialized; reading either before it is set
        // throws instead of returning null.
        MapManageActivity activity = ((TagListViewFragment) this.target).activity;
        if (activity == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            // The call above always throws, so this line is never reached; it only ends the
            // branch.
            throw null;
        }
        // The breadcrumb is written before the fragment check, so a report after it can still end
        // in the uninitialized mTagListViewFragment throw.
        FirebaseCrashlytics.getInstance().log("MapManageActivity: onListViewUpdated");
        TagListViewFragment fragment = activity.mTagListViewFragment;
        if (fragment == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTagListViewFragment");
            throw null;
        }
        // Refreshes the tag list from the maps currently held by the map list fragment.
        fragment.sortFiles(activity.getRecyclerViewFragment().getAddedFiles());
    }
}
