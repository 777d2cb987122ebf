/*
 * Value holder for one map list row: title, id, rating, timestamp and cursor view state, with
 * equality, hash and text built over all five fields.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class MapListItem {
    public boolean cursorViewState;
    public String mapId;
    public String mapTitle;
    public int rating;
    public long timestamp;

    public MapListItem(String mapTitle, String mapId, int rating, long timestamp, boolean cursorViewState) {
        this.mapTitle = mapTitle;
        this.mapId = mapId;
        this.rating = rating;
        this.timestamp = timestamp;
        this.cursorViewState = cursorViewState;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MapListItem)) {
            return false;
        }
        MapListItem mapListItem = (MapListItem) obj;
        // Titles and ids compare by content through areEqual; the other three fields must match
        // exactly.
        if (!Intrinsics.areEqual(this.mapTitle, mapListItem.mapTitle) || !Intrinsics.areEqual(this.mapId, mapListItem.mapId) || this.rating != mapListItem.rating || this.timestamp != mapListItem.timestamp || this.cursorViewState != mapListItem.cursorViewState) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Combines the fields in the order title, id, rating, timestamp, flag, multiplying by 31
        // at each step, so items equal under equals get the same hash.
        return Boolean.hashCode(this.cursorViewState) + ((Long.hashCode(this.timestamp) + ((Integer.hashCode(this.rating) + ((this.mapId.hashCode() + (this.mapTitle.hashCode() * 31)) * 31)) * 31)) * 31);
    }

    public final String toString() {
        // Printed under the label RecyclerItem, not the class name.
        return "RecyclerItem(mapTitle=" + this.mapTitle + ", mapId=" + this.mapId + ", rating=" + this.rating + ", timestamp=" + this.timestamp + ", cursorViewState=" + this.cursorViewState + ")";
    }
}
