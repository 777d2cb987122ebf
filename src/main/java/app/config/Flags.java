/*
 * Immutable triple of booleans, set once in the constructor and read through public fields.
 */
package app.config;

public final class Flags {
    public final boolean enabled;
    public final boolean visible;
    public final boolean locked;

    public Flags(boolean enabled, boolean visible, boolean locked) {
        this.enabled = enabled;
        this.visible = visible;
        this.locked = locked;
    }
}
