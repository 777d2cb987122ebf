package app.element;

/**
 * The mark drawn on a node's label. The order is fixed: renderers switch on the ordinal (1 to 6).
 */
public enum BranchStyle {
    /**
     * NONE is ordinal 0 and draws no mark; moving any constant changes what renderers draw.
     */
    NONE,
    CHECK,
    DENIAL,
    ATTENTION,
    CIRCLE_RED,
    CIRCLE_YELLOW,
    CIRCLE_BLUE
}
