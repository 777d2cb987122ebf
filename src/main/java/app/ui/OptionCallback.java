package app.ui;

/**
 * Called by TagSortView after a new sort order has been saved.
 */
public interface OptionCallback {
    void onOptionSelected();
}
