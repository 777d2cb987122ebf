package app.mapedit;

import android.os.Bundle;

import app.mapedit.element.CursorElement;
import elrevo.gemmorg.MapEditActivity;
import elrevo.gemmorg.map.Map;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Callbacks from {@link MapEditActivity} that restore or refresh the map view state.
 */
public final class MapEditCallback implements Function0<Unit> {
    /**
     * 0 restores the saved view and shows the loaded map, 1 ends snapshot mode, 2 centers the map over 3000 ms, and 3 or
     * any other value centers it at once.
     */
    public final int index;
    public final MapEditActivity activity;

    public MapEditCallback(MapEditActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final Unit invoke() {
        Unit unit = Unit.INSTANCE;
        MapEditActivity mapActivity = this.activity;
        switch (this.index) {
            case 0:
                // The redraw comes first in both paths, with or without saved state.
                mapActivity.getMap().invalidate();
                Bundle bundle = mapActivity.savedState;
                // With no saved state, the map is just centered immediately.
                if (bundle == null) {
                    mapActivity.centerMapOn(0L);
                    // 0 is View.VISIBLE.
                    mapActivity.getMap().setVisibility(0);
                    return unit;
                }
                // map and map2 are the same object from getMap.
                Map map = mapActivity.getMap();
                Map map2 = mapActivity.getMap();
                String cursorId = bundle.getString("cursorId");
                // A missing cursor id becomes an empty string so the lookup can proceed; an id not
                // found falls back to the root.
                if (cursorId == null) {
                    cursorId = "";
                }
                CursorElement findElementById = map2.findElementById(cursorId);
                if (findElementById == null) {
                    findElementById = mapActivity.getMap().getRoot();
                }
                map.setCursorElement(findElementById);
                // Zoom is set before scrolling so the scroll offsets apply at the restored scale,
                // and the center is recomputed last.
                mapActivity.getMap().getGraphicModule().zoom = bundle.getFloat("scaleFactor");
                mapActivity.getMap().scrollTo(bundle.getInt("mapX"), bundle.getInt("mapY"));
                mapActivity.getMap().getGraphicModule().updateCenter();
                // The map was hidden for the load; it shows once its view is restored.
                mapActivity.getMap().setVisibility(0);
                return unit;
            case 1:
                mapActivity.getMap().getGraphicModule().setSnapshotMode(false);
                return unit;
            case 2:
                // centerMapOn takes a duration in milliseconds; 0 centres at once.
                mapActivity.centerMapOn(3000L);
                return unit;
            // Case 3 and the default do the same thing.
            case 3:
                mapActivity.centerMapOn(0L);
                return unit;
            default:
                mapActivity.centerMapOn(0L);
                return unit;
        }
    }
}
