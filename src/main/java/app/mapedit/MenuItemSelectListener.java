package app.mapedit;

import android.os.Handler;
import android.view.MenuItem;

import elrevo.gemmorg.MapEditActivity;
import elrevo.gemmorg.lite.R;
import app.menu.v_2;
import v7.h_2;

/**
 * Routes a selected item from the map-edit context menu to the matching
 * {@link MapEditActivity} action.
 */
public final class MenuItemSelectListener implements v_2 {
    /**
     * Held to dispatch each menu action back to the activity.
     */
    public final MapEditActivity activity;

    public MenuItemSelectListener(MapEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean a(MenuItem menuItem) {
        int flags = MapEditActivity.DEFAULT_FLAGS;
        h_2.e(menuItem, "menuItem");
        try {
            // An unknown item id runs no action but still schedules the drawer close below.
            switch (menuItem.getItemId()) {
                case R.id.item_base_color:
                    this.activity.onActionColor();
                    break;
                case R.id.item_camera:
                    this.activity.onActionCamera();
                    break;
                case R.id.item_collapse_expand:
                    this.activity.onActionCollapseExpand();
                    break;
                case R.id.item_copy:
                    this.activity.onActionCopy();
                    break;
                case R.id.item_cut:
                    this.activity.onActionCut();
                    break;
                case R.id.item_delete:
                    this.activity.onActionDeleteBranch();
                    break;
                case R.id.item_gradient:
                    this.activity.onActionGradient();
                    break;
                case R.id.item_image:
                    this.activity.onActionImage();
                    break;
                case R.id.item_insert:
                    this.activity.onActionBranch();
                    break;
                case R.id.item_map_link:
                    this.activity.onActionMapLink();
                    break;
                case R.id.item_open_link:
                    this.activity.onActionOpenLink();
                    break;
                case R.id.item_paste:
                    this.activity.onActionPaste();
                    break;
                case R.id.item_related_keywords:
                    this.activity.onActionRelatedKeywords();
                    break;
                case R.id.item_remove_link:
                    this.activity.onActionRemoveLink();
                    break;
                case R.id.item_search_web:
                    this.activity.onActionSearchWeb();
                    break;
                case R.id.item_suggestion:
                    this.activity.onActionSuggestion();
                    break;
                case R.id.item_swap:
                    this.activity.onActionSwapBranch();
                    break;
                case R.id.item_text_color:
                    this.activity.onActionColorText();
                    break;
                case R.id.item_theme:
                    this.activity.onActionTheme();
                    break;
            }
            // The drawer is closed 300 ms later rather than at once, leaving the menu time to
            // dismiss first.
            new Handler().postDelayed(new MapEditDelayedTask(this.activity, 3), 300);
            // Returns false in every case, including the normal one, so the menu reports the item
            // as not consumed.
            return false;
        } catch (NullPointerException unused) {
            return false;
        }
    }
}
