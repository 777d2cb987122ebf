/*
 * An immutable pair of horizontal and vertical spacing in dp, which GridSpacingDecoration scales
 * to pixels. It has value equality, so two instances holding the same numbers are equal.
 */
package app.ui;

public final class SpacingParams {
    public final float horizontal;
    public final float vertical;

    public SpacingParams(float horizontal, float vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof SpacingParams)) {
            return false;
        } else {
            SpacingParams other = (SpacingParams) o;
            // Float.compare is used instead of ==, so NaN equals NaN and 0.0 differs from -0.0,
            // which matches Float.hashCode.
            int result = Float.compare(this.horizontal, other.horizontal);
            if (result != 0) {
                return false;
            } else {
                result = Float.compare(this.vertical, other.vertical);
                return result == 0;
            }
        }
    }

    public final int hashCode() {
        // The 31-multiplier combination gives equal pairs equal hashes, as equals requires.
        int result = Float.hashCode(this.horizontal);
        result *= 31;
        result += Float.hashCode(this.vertical);
        return result;
    }

    public final String toString() {
        return "Params(horizontal=" + this.horizontal + ", vertical=" + this.vertical + ")";
    }
}
