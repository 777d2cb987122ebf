package app.ui;

/**
 * One row of the "more suggestions" list.
 */
public final class SuggestionItem {
    /**
     * The suggestion text as shown; fixed once the item is made.
     */
    public final String text;

    public SuggestionItem(String text) {
        this.text = text;
    }
}
