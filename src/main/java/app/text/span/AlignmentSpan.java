/*
 * Declares four shared AlignmentSpan constants, all built with the same argument 12, so only
 * identity tells them apart.
 */
package app.text.span;

public final class AlignmentSpan extends CharSpanBase {

    public static final AlignmentSpan LEFT = new AlignmentSpan(12);

    public static final AlignmentSpan CENTER = new AlignmentSpan(12);

    public static final AlignmentSpan RIGHT = new AlignmentSpan(12);

    public static final AlignmentSpan JUSTIFY = new AlignmentSpan(12);

    public AlignmentSpan(int i) {
        super(i);
    }
}
