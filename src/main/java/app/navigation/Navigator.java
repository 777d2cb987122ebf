package app.navigation;

import android.app.Activity;

import app.html.MapFiles;
import elrevo.gemmorg.MapManageActivity;

import java.util.ArrayList;

/**
 * Opens the related-maps view of a map: the list then shows the maps that share a tag with it.
 */
public final class Navigator {
    private Navigator() {
    }

    public static void openMap(Activity activity, String mapId) {
        // Only the manage screen can show related maps; from any other activity this does nothing.
        if (!(activity instanceof MapManageActivity)) {
            return;
        }
        MapManageActivity mapManageActivity = (MapManageActivity) activity;
        // A map whose file or tags cannot be read is logged and the view stays as it is.
        try {
            ArrayList<String> tags = new ArrayList<>(MapFiles.readTags(MapFiles.getMapFile(activity, mapId)));
            mapManageActivity.showRelatedMaps(mapId, tags);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
