/*
 * Holds a search query, empty by default, and its mode, starting OFF.
 */
package app.ui;

public final class SearchState {
    public String query = "";
    public ToggleState mode = ToggleState.OFF;
}
