package app.html;

/**
 * A point in a line's own frame (SuggestHelper.toLocalCoords): x runs along the line as a fraction
 * of its length (0 at the start, 1 at the end), y is the offset across it. Callers also read x as
 * ratio/position and y as offset/side.
 */
public final class LocalPoint {
    public float x;
    public float y;

    public LocalPoint() {
    }

    /** The argument is unused (the form the callers were written with). */
    public LocalPoint(int unused) {
    }

    /**
     * getRatio and getPosition both return x; getOffset and getSide both return y.
     */
    public float getRatio() {
        return x;
    }

    public float getPosition() {
        return x;
    }

    public float getOffset() {
        return y;
    }

    public float getSide() {
        return y;
    }
}
