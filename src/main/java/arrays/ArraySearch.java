package arrays;

import intrinsics.Intrinsics;

public abstract class ArraySearch {

    /**
     * Shared empty arrays let callers avoid allocating new zero-length arrays.
     */
    public static final Object[] EMPTY_OBJECTS = {};
    public static final int[] EMPTY_INTS = new int[0];

    // Returns the index of the value, or the bitwise complement of its insertion point.
    public static final int binarySearchInts(int size, int value, int[] array) {
        Intrinsics.checkNotNullParameter(array, "array");
        // Only the first size entries are searched, and they must be sorted ascending. With
        // duplicate values, any matching index may be returned.
        int hi = size - 1;
        int lo = 0;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint non-negative even if lo + hi overflows int.
            int mid = (lo + hi) >>> 1;
            int midValue = array[mid];
            if (midValue < value) {
                lo = mid + 1;
            } else {
                if (midValue <= value) {
                    return mid;
                }
                hi = mid - 1;
            }
        }
        // For example, searching 5 in {1, 3, 7} ends with lo = 2 and returns -3. ~result gives
        // back the insertion point 2.
        return ~lo;
    }

    // Returns the index of the value, or the bitwise complement of its insertion point.
    public static final int binarySearchLongs(long[] array, int size, long value) {
        Intrinsics.checkNotNullParameter(array, "array");
        int hi = size - 1;
        int lo = 0;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            long midValue = array[mid];
            if (midValue < value) {
                lo = mid + 1;
            } else {
                if (midValue <= value) {
                    return mid;
                }
                hi = mid - 1;
            }
        }
        return ~lo;
    }
}
