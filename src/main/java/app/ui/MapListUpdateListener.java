package app.ui;

/**
 * The map list's host: told when the list has been reloaded, and asked to refresh its title.
 */
public interface MapListUpdateListener {
    void onRecyclerViewUpdated();

    /**
     * Separate from onRecyclerViewUpdated, so the title can be refreshed without a reload.
     */
    void refreshToolbarTitle();
}
