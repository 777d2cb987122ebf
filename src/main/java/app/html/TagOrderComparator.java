package app.html;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Orders tag names for MapFiles.listTags. Mode 1: by position in a recently-viewed list of hash
 * codes (String.valueOf(tag.hashCode()), newest first); tags not in the list go last. Mode 2: by
 * count in a tag-to-count map, most used first.
 */
public final class TagOrderComparator implements Comparator<String> {
    private final int mode;
    private final Object data;

    public TagOrderComparator(int mode, Object data) {
        this.mode = mode;
        this.data = data;
    }

    @Override
    public int compare(String a, String b) {
        if (mode == 1) {
            List<?> recent = (List<?>) data;
            // Tags missing from the list all get Integer.MAX_VALUE and compare equal to each
            // other.
            return Integer.compare(rank(recent, a), rank(recent, b));
        }
        // Any mode other than 1 is treated as mode 2.
        Map<?, ?> counts = (Map<?, ?>) data;
        // Comparing b before a gives the descending order. A missing or non-Integer count counts
        // as 0.
        return Integer.compare(count(counts, b), count(counts, a));
    }

    private static int rank(List<?> recent, String tag) {
        // Two tags with the same hash code share a rank.
        int index = recent.indexOf(String.valueOf(tag.hashCode()));
        return index < 0 ? Integer.MAX_VALUE : index;
    }

    private static int count(Map<?, ?> counts, String tag) {
        Object value = counts.get(tag);
        return value instanceof Integer ? (Integer) value : 0;
    }
}
