package app.branch.layout

/** Angular range [min, max] (radians, in [0, 2PI]) taken by a branch and its subtree; arc is the spread of its descendants. */
data class AngleRange(val min: Float, val max: Float, val arc: Float)
