package b1;

/**
 * A point in a line's own frame (SuggestHelper.toLocalCoords): x runs along the line as a fraction
 * of its length (0 at the start, 1 at the end), y is the offset across it.
 */
public final class LocalPoint {
    public float x;
    public float y;
}
