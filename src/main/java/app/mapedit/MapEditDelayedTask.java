package app.mapedit;

import androidx.drawerlayout.widget.DrawerLayout;

import elrevo.gemmorg.MapEditActivity;
import kotlin.jvm.internal.Intrinsics;

/**
 * Runnables posted by {@link MapEditActivity} for small follow-up UI work.
 */
public final class MapEditDelayedTask implements Runnable {
    /**
     * 0 restores the map view, 1 and 2 turn snapshot mode on and off, 3 closes the drawer, and any
     * other value unlocks it.
     */
    public final int index;
    public final MapEditActivity activity;

    public MapEditDelayedTask(MapEditActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void run() {
        DrawerLayout drawerLayout;
        switch (this.index) {
            case 0:
                this.activity.centerMapOn(0L);
                // The snapshot is cleared and the map made visible only after centering, so the
                // centering jump is not seen.
                this.activity.getMap().getGraphicModule().snapshot = null;
                this.activity.getMap().setVisibility(0);
                return;
            case 1:
                this.activity.getMap().getGraphicModule().setSnapshotMode(true);
                return;
            case 2:
                this.activity.getMap().getGraphicModule().setSnapshotMode(false);
                // Posted when a background sort has finished: the scroll lock taken for the sort
                // is released, so the map can be panned again.
                this.activity.getMap().getGraphicModule().setLocked(false);
                return;
            case 3:
                drawerLayout = this.activity.mDrawerLayout;
                // A missing drawer layout is reported by name before throwing.
                if (drawerLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mDrawerLayout");
                    throw null;
                }
                drawerLayout.closeDrawers();
                return;
            default:
                drawerLayout = this.activity.mDrawerLayout;
                if (drawerLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mDrawerLayout");
                    throw null;
                }
                // Lock mode 0 is DrawerLayout's unlocked mode, so the drawer can be swiped again.
                drawerLayout.setDrawerLockMode(0);
                return;
        }
    }
}
