/*
 * Recycler view layout choices; their declaration order fixes the ordinals the layout menu cycles
 * through.
 */
package app.mapedit;

public enum LayoutType {
    LOW,
    HIGH,
    QUILT,
    STAGGERED_HIGH,
    STAGGERED_LOW;
}
