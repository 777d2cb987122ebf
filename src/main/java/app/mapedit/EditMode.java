package app.mapedit;

/**
 * MoveButton sets every mode except MAP, and ends a move by returning to MAP.
 */
public enum EditMode {
    /**
     * Top branch selection mode.
     */
    TOP_BRANCH,

    /**
     * Root selection mode. Pinch gestures scale the root.
     */
    ROOT,

    /**
     * Image selection mode. Pinch gestures scale the selected image.
     */
    IMAGE,

    /**
     * Arrow selection mode.
     */
    ARROW,

    /**
     * Map editing mode. Pinch gestures zoom the map.
     */
    MAP,

    /**
     * Selection mode for a branch that has siblings.
     */
    NORMAL_BRANCH
}
