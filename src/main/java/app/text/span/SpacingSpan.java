/*
 * Two shared SpacingSpan constants, both built with 12, so only identity tells them apart.
 */
package app.text.span;

import parcel.ParcelWriter;

public final class SpacingSpan extends ParcelWriter {

    public static final SpacingSpan SMALL = new SpacingSpan(12);

    public static final SpacingSpan LARGE = new SpacingSpan(12);

    public SpacingSpan(int i) {
        super(i);
    }
}
