/*
 * Handles clicks on the map management screen. Mode 0 asks the recycler view fragment for a new
 * map, passing only the activity's selected tags with null and false for the other arguments, then
 * logs an analytics event. Any other mode opens the drawer.
 */
package app.mapedit;

import android.os.Bundle;
import android.view.View;

import androidx.core.view.GravityCompat;

import elrevo.gemmorg.MapManageActivity;
import elrevo.gemmorg.ui.RecyclerViewFragment;

public final class MapManageClickListener implements View.OnClickListener {
    public final int mode;
    public final MapManageActivity activity;

    public MapManageClickListener(MapManageActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                MapManageActivity mapManagActivity = this.activity;

                mapManagActivity.getRecyclerViewFragment().newMap(
                        null, null, null, false,
                        mapManagActivity.mSelectedTags);

                Bundle params = new Bundle();
                // The event is logged with an empty parameter bundle.
                mapManagActivity.mAnalyticsHolder.C("onNewMap", params);
                break;

            default:
                MapManageActivity mapManagActivity2 = this.activity;
                // GravityCompat.END opens the drawer on the trailing side, which is the right side
                // in left-to-right layouts.
                mapManagActivity2.getDrawerLayout().openDrawer(GravityCompat.END);
                break;
        }
    }
}
