package app.mapedit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import background.SelectionCallback;
import app.background.StatsExportJob;
import app.html.MapFiles;
import menu.MenuSelectionHandler;
import app.ui.SearchDialog;

import com.google.android.gms.internal.measurement.g3;

import coroutines.CoroutineDispatchers;
import coroutines.CoroutineLauncher;

import elrevo.gemmorg.MapManageActivity;
import elrevo.gemmorg.SettingsActivity;
import elrevo.gemmorg.lite.R;

import java.util.concurrent.CompletableFuture;

import widget.Marker;

import dispatch.CoroutineContextKey;
import dispatch.CoroutineDispatcher;

import listener.ResultListener;

import text.TextUtils;
import intrinsics.Intrinsics;

/**
 * Handles the map management options menu. Each handled item logs an analytics event, and most
 * then post a follow-up task.
 */
public final class MapManageHolder implements MenuSelectionHandler, Marker, ResultListener {
    public final MapManageActivity activity;

    public MapManageHolder(MapManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onItemSelected(MenuItem menuItem) {
        MapManageActivity activity = this.activity;
        g3 ga = activity.mAnalyticsHolder;
        MapManageActivity self = activity.mSelf;
        MapManageActivity context = self;
        Intrinsics.checkNotNullParameter(menuItem, "menuItem");

        // This is the wait before the follow-up task runs. Cloud backup, restore, help and unknown
        // items reset it to 0. Settings and auto mapping keep 600 ms.
        long delayMs = 600L;

        try {
            switch (menuItem.getItemId()) {
                case R.id.item_setting: {
                    // Request code 2 identifies the settings result when it returns to this
                    // activity.
                    activity.startActivityForResult(new Intent(context, SettingsActivity.class), 2);
                    Bundle params = new Bundle();
                    ga.C("itemSetting", params);
                    break;
                }
                case R.id.item_backup_cloud: {
                    CompletableFuture future = MapFiles.loadTask;
                    Intrinsics.checkNotNullParameter(self, "activity");

                    // The refresh spinner is shown before the export job is launched.
                    self.getRecyclerViewFragment().setSwipeRefreshing(true);

                    CoroutineDispatcher ioDispatcher = CoroutineDispatchers.dispatcher;
                    CoroutineLauncher.launch(CoroutineLauncher.createScope(CoroutineContextKey.key), null,
                            new StatsExportJob(self, null, 4), 3);

                    Bundle params = new Bundle();
                    ga.C("itemBackup", params);
                    delayMs = 0L;
                    break;
                }
                case R.id.item_restore_cloud: {
                    CompletableFuture cf = MapFiles.loadTask;

                    MapFiles.startImportChooser(context);

                    Bundle params = new Bundle();
                    ga.C("itemRestore", params);
                    delayMs = 0L;
                    break;
                }
                case R.id.item_help: {
                    if (context != null) {
                        String urlString = context.getString(R.string.help_url);
                        Intrinsics.checkNotNullExpressionValue(urlString, "getString(...)");
                        // A blank help URL launches nothing and falls through to the return below.
                        if (!TextUtils.isBlank(urlString)) {
                            String helpUrl = context.getString(R.string.help_url);
                            Intrinsics.checkNotNullExpressionValue(helpUrl, "getString(...)");
                            Uri dataUri = Uri.parse(helpUrl);
                            Intent helpIntent = new Intent(Intent.ACTION_VIEW, dataUri);
                            helpIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                            helpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(helpIntent);

                            try {
                                context.startActivity(helpIntent);
                                Bundle params = new Bundle();
                                ga.C("itemHelp", params);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Toast.makeText(context, "リンクを開けませんでした", 0).show();
                            }

                            // When no app resolves the view intent, a toast is shown and the next
                            // launch attempt is skipped.
                            if (helpIntent.resolveActivity(context.getPackageManager()) == null) {
                                Toast.makeText(context, "ブラウザが見つかりません", 0).show();
                                delayMs = 0L;
                                break;
                            }

                            try {
                                context.startActivity(helpIntent);
                                Bundle params = new Bundle();
                                ga.C("itemHelp", params);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Toast.makeText(context, "リンクを開けませんでした", 0).show();
                            }
                            delayMs = 0L;
                            break;
                        }
                    }

                    // This is reached only when the context is null or the help URL is blank. No
                    // follow-up task is posted in that case.
                    return true;
                }
                case R.id.item_auto_mapping: {
                    SearchDialog dialog = new SearchDialog();
                    dialog.pendingSelection = new SelectionCallback(dialog, 7, activity);

                    FragmentManager fm = activity.getSupportFragmentManager();
                    Intrinsics.checkNotNullExpressionValue(fm, "getSupportFragmentManager(...)");
                    dialog.X(fm, "autoMappingDialog");

                    Bundle params = new Bundle();
                    ga.C("itemAutoMapping", params);
                    break;
                }
                default:
                    delayMs = 0L;
                    break;
            }

            // The task is posted on the looper of the calling thread after delayMs.
            new Handler().postDelayed(new MapManageTask(activity, 1), delayMs);
        } catch (NullPointerException e) {
            return false;
        }

        // Handled items still return false. Only the help branch can return true.
        return false;
    }
}
