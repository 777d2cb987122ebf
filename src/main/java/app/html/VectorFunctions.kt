/*
 * Top-level Kotlin wrappers that forward each call unchanged to SuggestHelper's static geometry.
 */
package app.html

import android.graphics.PointF

// Kotlin forms of the SuggestHelper geometry that TreeLayout calls.

fun angleDifference(angle1: Float, angle2: Float): Float = SuggestHelper.angleDifference(angle1, angle2)

fun offsetByVector(originPoint: PointF, angle: Float, widthBy2: Float, heightBy2: Float): PointF =
    SuggestHelper.offsetByVector(originPoint, angle, widthBy2, heightBy2)

/**
 * Copies the receiver list into a new ArrayList before the call.
 */
fun List<Vector>.computeArcBounds(startVector: Vector): VectorRange =
    SuggestHelper.computeArcBounds(ArrayList(this), startVector)
