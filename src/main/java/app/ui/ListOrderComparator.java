package app.ui;

import java.util.Comparator;
import java.util.List;

/**
 * Orders map items by a saved id list (variant 0 of ViewSortComparator): ids in the list come
 * first, in list order; the list holds the decimal strings of mapId.hashCode().
 */
public final class ListOrderComparator implements Comparator<MapListItem> {
    public final int variant;
    public final Object target;

    public ListOrderComparator(int variant, Object target) {
        this.variant = variant;
        this.target = target;
    }

    @Override // java.util.Comparator
    public final int compare(MapListItem first, MapListItem second) {
        boolean greater = false;
        List list = (List) this.target;
        MapListItem mapListItem = (MapListItem) first;
        MapListItem mapListItem2 = (MapListItem) second;
        int result = 0;
        try {
            // Ids are matched as the decimal string of mapId.hashCode(), so the list must
            // hold them in that form, e.g. "12345", not the raw id.
            String string = String.valueOf(mapListItem.mapId.hashCode());
            String string2 = String.valueOf(mapListItem2.mapId.hashCode());
            // Both listed: the earlier index comes first. Only one listed: it comes first.
            // Neither: equal, so a stable sort keeps their order.
            if (list.contains(string) && list.contains(string2)) {
                if (list.indexOf(string) < list.indexOf(string2)) {
                    return -1;
                }
                greater = true;
            } else if (list.contains(string)) {
                return -1;
            } else {
                greater = true;
                if (!list.contains(string2)) {
                    return 0;
                }
            }
            return greater ? 1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }
}
