/*
 * Keeps one final reference to the map management activity.
 */
package app.mapedit;

import elrevo.gemmorg.MapManageActivity;

public final class MapManageActivityHolder {
    public final MapManageActivity activity;

    public MapManageActivityHolder(MapManageActivity activity) {
        this.activity = activity;
    }
}
