/*
 * Serves as both the drawer's navigation listener and the misc popup's click listener; the popup
 * path just delegates to the drawer path. Item ids are routed either to activity actions or to
 * local helpers for help, PDF, image export, rating and settings. Whatever the id, including one
 * no case matches, a close-drawers task is then posted 300 ms later. If an action throws
 * NullPointerException, the error is swallowed and false is returned.
 */
package app.mapedit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.navigation.NavigationView;

import app.html.MapFiles;
import app.ui.RatingDialog;
import elrevo.gemmorg.MapEditActivity;
import elrevo.gemmorg.SettingsActivity;
import elrevo.gemmorg.lite.R;
import elrevo.gemmorg.map.Map;
import kotlin.Unit;

/**
 * Routes a selected item from the map-edit drawer or the misc popup menu to the matching
 * {@link MapEditActivity} action.
 */
public final class MenuItemSelectListener implements NavigationView.OnNavigationItemSelectedListener,
        PopupMenu.OnMenuItemClickListener {
    public final MapEditActivity activity;

    public MenuItemSelectListener(MapEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Popup clicks share the drawer handler, so both menus act the same for the same id and
        // both also post the drawer close.
        return onNavigationItemSelected(menuItem);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        try {
            // A switch on R.id values compiles only where resource ids are constants, as they are
            // in an app module.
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
                    this.activity.onActionSetLink();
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
                // The misc popup menu items.
                case R.id.item_help:
                    onItemHelp();
                    break;
                case R.id.item_pdf:
                    onItemPdf();
                    break;
                case R.id.item_png:
                    // The PNG export passes 4.0 and the SVG export passes 1.0 as the third
                    // argument to MapFiles.exportImage.
                    MapFiles.exportImage(this.activity.getMap(), "png", 4.0f);
                    this.activity.getFirebaseModule().C("onItemPng", new Bundle());
                    break;
                case R.id.item_svg:
                    MapFiles.exportImage(this.activity.getMap(), "svg", 1.0f);
                    this.activity.getFirebaseModule().C("onItemSvg", new Bundle());
                    break;
                case R.id.item_rating:
                    onItemRating();
                    break;
                case R.id.item_settings:
                    // Request code 3 identifies the settings result when the activity receives it
                    // back in onActivityResult.
                    this.activity.startActivityForResult(new Intent(this.activity.getApplicationContext(), SettingsActivity.class), 3);
                    break;
            }
            // Index 3 closes the drawers; new Handler() posts on the current thread's looper, and
            // the post runs on every path through the switch.
            new Handler().postDelayed(new MapEditDelayedTask(this.activity, 3), 300);
            // For the navigation view, false means the item is not shown as selected; for the
            // popup, false means the click is reported as unhandled.
            return false;
        } catch (NullPointerException unused) {
            return false;
        }
    }

    private void onItemHelp() {
        // The help address comes from a string resource; BROWSABLE limits the match to apps that
        // accept browser links, and NEW_TASK starts the viewer in its own task.
        String helpUrl = this.activity.getApplicationContext().getString(R.string.help_url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.activity.startActivity(intent);
    }

    private void onItemPdf() {
        // The PDF is written off the main thread; Map.onExported then offers it in a share chooser.
        this.activity.exportMapText();
        this.activity.getFirebaseModule().C("onItemPdf", new Bundle());
    }

    private void onItemRating() {
        final RatingDialog ratingDialog = new RatingDialog();
        // The chosen rating is stored with the map, which is saved as modified.
        ratingDialog.onRated = () -> {
            Map map = this.activity.getMap();
            map.setRating(ratingDialog.rating);
            map.setModified(true);
            return Unit.INSTANCE;
        };
        // Dismissing without rating changes nothing.
        ratingDialog.onDismissed = () -> Unit.INSTANCE;
        // A retained fragment instance survives configuration changes such as rotation, so the
        // callbacks set here stay attached.
        ratingDialog.setRetainInstance(true);
        Bundle args = new Bundle();
        // The map's current rating is handed to the dialog under the key rating.
        args.putInt("rating", this.activity.getMap().getRating());
        ratingDialog.setArguments(args);
        ratingDialog.show(this.activity.getSupportFragmentManager(), "statusDialog");
    }
}
