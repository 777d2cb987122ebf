/*
 * Comparator with three orderings chosen by variant, each reading a different target: a list of
 * keys orders map items, a TextPathInfo direction orders rectangles, and a
 * MaterialButtonToggleGroup orders its buttons.
 */
package app.ui;

import android.graphics.Rect;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import layout.TextPathInfo;
import sorting.SortDirection;

import java.util.Comparator;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;

public final class ViewSortComparator implements Comparator {
    public final int variant;
    public final Object target;

    public ViewSortComparator(int variant, Object target) {
        this.variant = variant;
        this.target = target;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        boolean greater = false;
        switch (this.variant) {
            case 0:
                List list = (List) this.target;
                MapListItem mapListItem = (MapListItem) first;
                MapListItem mapListItem2 = (MapListItem) second;
                // Each item's key is the decimal string of its mapId's hash code, looked up in the
                // target list. Listed items come before unlisted ones. Two listed items compare by
                // list position, giving -1 only when the first's index is smaller and 1 otherwise;
                // two unlisted items give 0. Example: with list ["12","7"] and keys "7" and "12",
                // index 1 is not below 0, so the result is 1. Any exception, such as from a null
                // mapId, is logged and gives 0.
                int result = 0;
                try {
                    String string = String.valueOf(mapListItem.mapId.hashCode());
                    String string2 = String.valueOf(mapListItem2.mapId.hashCode());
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
            case 1:
                TextPathInfo textPathInfo = (TextPathInfo) this.target;
                Rect rect = (Rect) first;
                Rect rect2 = (Rect) second;
                // Ordinal 0 sorts by top, then left; ordinal 1 by left, then top; any other
                // ordinal throws NoWhenBranchMatchedException. Ties on both coordinates still give
                // 1, since only a strictly smaller value yields -1. Example under ordinal 0: tops
                // 10 and 10 and lefts 5 and 3 give 5 >= 3, so the result is 1.
                int ordinal = ((SortDirection) textPathInfo.direction).ordinal();
                if (ordinal != 0) {
                    if (ordinal != 1) {
                        throw new NoWhenBranchMatchedException();
                    } else if (rect.left == rect2.left) {
                        if (rect.top >= rect2.top) {
                            greater = true;
                        }
                        return !greater ? -1 : 1;
                    } else {
                        if (rect.left >= rect2.left) {
                            greater = true;
                        }
                        return !greater ? -1 : 1;
                    }
                } else if (rect.top == rect2.top) {
                    if (rect.left >= rect2.left) {
                        greater = true;
                    }
                    return !greater ? -1 : 1;
                } else {
                    if (rect.top >= rect2.top) {
                        greater = true;
                    }
                    return !greater ? -1 : 1;
                }
            default:
                MaterialButtonToggleGroup materialButtonToggleGroup = (MaterialButtonToggleGroup) this.target;
                MaterialButton materialButton = (MaterialButton) first;
                MaterialButton materialButton2 = (MaterialButton) second;
                // Buttons are ordered by the C flag, false before true, then by pressed state the
                // same way, and finally by their index among the group's children.
                int compareTo = Boolean.valueOf(materialButton.C).compareTo(Boolean.valueOf(materialButton2.C));
                if (compareTo == 0 && (compareTo = Boolean.valueOf(materialButton.isPressed()).compareTo(Boolean.valueOf(materialButton2.isPressed()))) == 0) {
                    return Integer.compare(materialButtonToggleGroup.indexOfChild(materialButton), materialButtonToggleGroup.indexOfChild(materialButton2));
                }
                return compareTo;
        }
    }
}
