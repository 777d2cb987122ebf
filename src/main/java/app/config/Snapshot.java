/*
 * Immutable record of a timestamp, a source, Flags, two scale factors and an index, set once by
 * the constructor.
 */
package app.config;

import source.SourceInfo;

public final class Snapshot {
    public final long timestamp;

    public final SourceInfo source;

    public final Flags flags;
    public final double scaleX;
    public final double scaleY;
    public final int index;

    /**
     * The sourceKey argument is stored in the field named source.
     */
    public Snapshot(long timestamp, SourceInfo sourceKey, Flags flags, double scaleX, double scaleY, int index) {
        this.timestamp = timestamp;
        this.source = sourceKey;
        this.flags = flags;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.index = index;
    }
}
