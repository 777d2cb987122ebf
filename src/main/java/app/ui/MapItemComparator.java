package app.ui;

import java.util.Comparator;

/**
 * Orders map list items for the sort orders: kind 0 by timestamp (newest first), kind 1 by
 * rating (highest first, then newest), kind 2 by title (A to Z, ignoring case). The _R orders
 * reverse the result.
 */
public final class MapItemComparator implements Comparator<MapListItem> {
    public final SortOrder order;
    public final int kind;

    public MapItemComparator(SortOrder order, int kind) {
        this.order = order;
        this.kind = kind;
    }

    @Override
    public int compare(MapListItem first, MapListItem second) {
        int result;
        switch (kind) {
            case 0:
                // Arguments are swapped to sort descending, e.g. timestamp 200 comes before 100.
                result = Long.compare(second.timestamp, first.timestamp);
                break;
            case 1:
                result = Integer.compare(second.rating, first.rating);
                if (result == 0) {
                    result = Long.compare(second.timestamp, first.timestamp);
                }
                break;
            // Any kind other than 0 and 1 sorts by title; a null mapTitle throws.
            default:
                result = String.CASE_INSENSITIVE_ORDER.compare(first.mapTitle, second.mapTitle);
                break;
        }
        // The reversal applies whatever the kind, so a _R order flips any of the three.
        boolean reversed = order == SortOrder.DATE_R || order == SortOrder.TITLE_R || order == SortOrder.RATING_R;
        return reversed ? -result : result;
    }
}
