/*
 * Routes drawer and bottom-navigation selections on the map management screen to actions on the
 * activity, and re-filters the list when the search view closes. Sort items go through sortBy and
 * return from inside the switch. Settings, cloud backup, cloud restore, help, auto-mapping and
 * unknown items then post a MapManageTask with mode 1 on a Handler. The task is delayed 600 ms for
 * settings and auto-mapping and runs with no delay for the others. A help item with no usable URL
 * returns before the task is posted, and a NullPointerException inside the switch makes the
 * selection return false.
 */
package app.mapedit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentManager;

import app.background.StatsExportJob;
import app.html.MapFiles;
import app.ui.SearchDialog;
import app.ui.SortOrder;

import com.google.android.gms.internal.measurement.g3;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import elrevo.gemmorg.MapManageActivity;
import elrevo.gemmorg.SettingsActivity;
import elrevo.gemmorg.lite.R;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

/**
 * Handles the map management drawer menu and the bottom navigation's sort items, and the closing
 * of the toolbar search. Each handled item logs an analytics event, and the drawer items then post
 * a follow-up task.
 */
public final class MapManageHolder implements NavigationView.OnNavigationItemSelectedListener,
        BottomNavigationView.OnNavigationItemSelectedListener, SearchView.OnCloseListener {
    public final MapManageActivity activity;

    public MapManageHolder(MapManageActivity activity) {
        this.activity = activity;
    }

    /**
     * Closing the search drops the search words and shows the whole list again.
     */
    @Override
    public final boolean onClose() {
        // The search filters must be cleared before the re-filter, or the old words would still
        // narrow the list.
        activity.getRecyclerViewFragment().tagFilters.clear();
        activity.getRecyclerViewFragment().filterRecyclerView(activity.mSelectedTags, activity.mTags);
        // Returning false lets the search view also run its default close behaviour.
        return false;
    }

    /**
     * Stores and applies a new map sort order and checks its item in the bottom navigation.
     */
    private boolean sortBy(SortOrder sortOrder, String eventName) {
        MapManageActivity.setSortOrder(activity, sortOrder);
        activity.updateSortMenu(activity.getBottomNavigationView().getMenu());
        activity.mAnalyticsHolder.C(eventName, new Bundle());
        // Returning true tells the bottom navigation to show the item as selected.
        return true;
    }

    /**
     * One method satisfies both the drawer and the bottom navigation listener interfaces, which
     * declare the same signature.
     */
    @Override
    public final boolean onNavigationItemSelected(MenuItem menuItem) {
        return onItemSelected(menuItem);
    }

    public final boolean onItemSelected(MenuItem menuItem) {
        MapManageActivity activity = this.activity;
        g3 ga = activity.mAnalyticsHolder;
        MapManageActivity self = activity.mSelf;
        // context and self are the same object, the activity's mSelf; the help branch still checks
        // it for null.
        MapManageActivity context = self;
        // This check runs before the try block, so a null item is not turned into a false return.
        Intrinsics.checkNotNullParameter(menuItem, "menuItem");

        // The 600 ms default stays only for settings and auto-mapping; every other branch that
        // reaches the post resets it to 0.
        long delayMs = 600L;

        try {
            switch (menuItem.getItemId()) {
                case R.id.item_sort_by_date:
                    return sortBy(SortOrder.DATE, "itemSortByDate");
                case R.id.item_sort_by_random:
                    return sortBy(SortOrder.RANDOM, "itemSortByRandom");
                case R.id.item_sort_by_rating:
                    return sortBy(SortOrder.RATING, "itemSortByRating");
                case R.id.item_sort_by_recently_viewed:
                    return sortBy(SortOrder.RECENTLY_VIEWED, "itemSortByRecentlyViewed");
                case R.id.item_sort_by_title:
                    return sortBy(SortOrder.TITLE, "itemSortByTitle");
                case R.id.item_setting: {
                    // The settings result comes back to the activity with request code 2.
                    activity.startActivityForResult(new Intent(context, SettingsActivity.class), 2);
                    Bundle params = new Bundle();
                    ga.C("itemSetting", params);
                    break;
                }
                case R.id.item_backup_cloud: {
                    // Throws if mSelf is null, before the refresh indicator or the job starts.
                    Intrinsics.checkNotNullParameter(self, "activity");

                    // The swipe-refresh indicator is switched on here, on the calling thread,
                    // before the job is launched.
                    self.getRecyclerViewFragment().setSwipeRefreshing(true);

                    // StatsExportJob with mode 4 runs in a new IO-dispatcher scope, so this method
                    // returns without waiting for it.
                    BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), Dispatchers.getIO(), kotlinx.coroutines.CoroutineStart.DEFAULT,
                            new StatsExportJob(4, self));

                    Bundle params = new Bundle();
                    ga.C("itemBackup", params);
                    delayMs = 0L;
                    break;
                }
                case R.id.item_restore_cloud: {

                    MapFiles.startImportChooser(context);

                    Bundle params = new Bundle();
                    ga.C("itemRestore", params);
                    delayMs = 0L;
                    break;
                }
                case R.id.item_help: {
                    // A null context or a blank help_url skips the browser and the delayed task,
                    // and the item returns true.
                    if (context != null) {
                        String urlString = context.getString(R.string.help_url);
                        Intrinsics.checkNotNullExpressionValue(urlString, "getString(...)");
                        if (!urlString.trim().isEmpty()) {
                            String helpUrl = context.getString(R.string.help_url);
                            Intrinsics.checkNotNullExpressionValue(helpUrl, "getString(...)");
                            Uri dataUri = Uri.parse(helpUrl);
                            Intent helpIntent = new Intent(Intent.ACTION_VIEW, dataUri);
                            helpIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                            // FLAG_ACTIVITY_NEW_TASK starts the browser in its own task.
                            helpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The browser is started once; a failure to start it shows a toast.
                            try {
                                context.startActivity(helpIntent);
                                // The help event is logged only when startActivity succeeds.
                                Bundle params = new Bundle();
                                ga.C("itemHelp", params);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                // Duration 0 is Toast.LENGTH_SHORT.
                                Toast.makeText(context, "リンクを開けませんでした", 0).show();
                            }
                            delayMs = 0L;
                            // The break leads on to posting the task; the return below is reached
                            // only when the URL check fails.
                            break;
                        }
                    }

                    return true;
                }
                case R.id.item_auto_mapping: {
                    SearchDialog dialog = new SearchDialog();
                    // The selection callback, with mode 7, is registered on the dialog before the
                    // dialog is shown.
                    dialog.setPendingSelection(new SelectionCallback(dialog, 7, activity));

                    FragmentManager fm = activity.getSupportFragmentManager();
                    Intrinsics.checkNotNullExpressionValue(fm, "getSupportFragmentManager(...)");
                    // The tag lets the fragment manager find this dialog later.
                    dialog.show(fm, "autoMappingDialog");

                    Bundle params = new Bundle();
                    ga.C("itemAutoMapping", params);
                    break;
                }
                default:
                    // Unknown items still post the task at once, then return false, so they are
                    // not shown as selected.
                    delayMs = 0L;
                    break;
            }

            // new Handler() uses the calling thread's looper; the task runs there after delayMs.
            new Handler().postDelayed(new MapManageTask(activity, 1), delayMs);
        } catch (NullPointerException e) {
            return false;
        }

        // Handled drawer items still return false. Only the sort items and the help branch return
        // true.
        return false;
    }
}
