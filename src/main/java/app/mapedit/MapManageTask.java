package app.mapedit;

import elrevo.gemmorg.MapManageActivity;

/**
 * Runnables used by {@link MapManageActivity}.
 */
public final class MapManageTask implements Runnable {
    /**
     * 0 ends the list's selection mode; any other value closes the drawers.
     */
    public final int index;
    public final MapManageActivity activity;

    public MapManageTask(MapManageActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.index) {
            case 0:
                this.activity.getRecyclerViewFragment().setActive(false);
                return;
            default:
                this.activity.getDrawerLayout().closeDrawers();
                return;
        }
    }
}
