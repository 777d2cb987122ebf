/*
 * Abstract ParcelWriter subtype that forwards its int argument to ParcelWriter's constructor.
 */
package app.text.span;

import parcel.ParcelWriter;

public abstract class ParagraphSpanBase extends ParcelWriter {
    public ParagraphSpanBase(int i) {
        super(i);
    }
}
