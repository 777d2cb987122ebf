/*
 * Abstract ParcelWriter subtype that forwards its int argument to ParcelWriter's constructor.
 */
package app.text.span;

import parcel.ParcelWriter;

public abstract class CharSpanBase extends ParcelWriter {
    public CharSpanBase(int i) {
        super(i);
    }
}
