package app.branch

import android.graphics.PointF
import app.html.SuggestHelper
import app.html.TextUtil

/** Point [along] in direction [angle] from this point and [across] to its side (SuggestHelper.offsetByVector) */
fun PointF.offsetByVector(angle: Float, along: Float, across: Float): PointF =
    SuggestHelper.offsetByVector(this, angle, along, across)

/** The text with its whitespace runs collapsed (TextUtil.collapseWhitespace) */
fun String.collapseWhitespace(): String = TextUtil.collapseWhitespace(this)
