/*
 * Abstract ParcelWriter subtype whose only constructor always passes 0 to ParcelWriter.
 */
package app.text.span;

import parcel.ParcelWriter;

public abstract class TextSpanBase extends ParcelWriter {
    protected TextSpanBase() {
        super(0);
    }
}
