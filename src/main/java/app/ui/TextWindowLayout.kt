/*
 * Shows rich text and an optional bitmap in a panel that fades in and out. showText prepares the
 * spans and picks the direction, then animateTextIn scales the bitmap and runs a fade whose
 * listener receives the content. fadeAnimator holds the latest fade so a new one can cancel it.
 */
package app.ui

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.preference.PreferenceManager
import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.RelativeSizeSpan
import android.text.style.URLSpan
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import elrevo.gemmorg.lite.R

abstract class TextWindowLayout(
    val mContext: Context,
    attrs: AttributeSet?
) : LinearLayout(mContext, attrs, 0) {

    var fadeAnimator: ObjectAnimator? = null

    /**
     * Inflating with this as root attaches the layout to this view and returns it, so mView is
     * this layout itself. The inflation happens on first access of any of these three properties.
     */
    val mView: View by lazy { View.inflate(mContext, R.layout.text_window, this) }
    val textView: TextView by lazy { mView.findViewById<TextView>(R.id.textView) }
    val imageView: ImageView by lazy { mView.findViewById<ImageView>(R.id.imageView) }

    fun showText(spannable: Spannable?, bitmap: Bitmap?, scaleToDensity: Boolean) {
        // A null spannable does nothing at all, not even a fade-out.
        if (spannable != null) {
            textView.movementMethod = LinkMovementMethod.getInstance()
            
            val prefs = PreferenceManager.getDefaultSharedPreferences(mContext)
            val useLargeFont = prefs.getBoolean("pref_use_large_font_for_text_window", false)

            // Replace every foreign link span by a plain URLSpan
            val spans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
            for (span in spans) {
                if (span !is ExternalLinkSpan) {
                    // Start, end and flags are read before removal and reused, so only the span's
                    // class changes.
                    val start = spannable.getSpanStart(span)
                    val end = spannable.getSpanEnd(span)
                    val flags = spannable.getSpanFlags(span)
                    spannable.removeSpan(span)
                    spannable.setSpan(URLSpan(span.getURL()), start, end, flags)
                }
            }

            if (useLargeFont) {
                val sizeSpan = RelativeSizeSpan(1.25f)
                spannable.setSpan(sizeSpan, 0, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            // Text or a bitmap fades the panel in. Empty text with no bitmap fades it out, but
            // only if the panel is not already fully transparent.
            if (spannable.length != 0 || bitmap != null) {
                animateTextIn(spannable, bitmap, true, scaleToDensity)
            } else if (this.alpha != 0f) {
                animateTextIn(spannable, null, false, scaleToDensity)
            }
        }
    }

    fun animateTextIn(spannable: Spannable?, bitmap: Bitmap?, fadeIn: Boolean, scaleToDensity: Boolean) {
        var scaledBitmap = bitmap
        if (bitmap != null) {
            if (scaleToDensity) {
                // With a density of 2.0, a 100 by 50 bitmap becomes 200 by 100, scaled without
                // filtering.
                val factor = resources.displayMetrics.density
                scaledBitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * factor).toInt(),
                    (bitmap.height * factor).toInt(),
                    false
                )
            }
        }

        val startAlpha = if (fadeIn) 0.0f else 1.0f
        val endAlpha = if (fadeIn) 1.0f else 0.0f

        // A running fade is cancelled so that two animators never drive alpha at once.
        fadeAnimator?.let {
            if (it.isRunning) it.cancel()
        }

        val animator = ObjectAnimator.ofFloat(this, "Alpha", startAlpha, endAlpha)
        animator.duration = 200L
        animator.addListener(TextImageSwitchListener(fadeIn, this, spannable, scaledBitmap))
        animator.start()
        fadeAnimator = animator
    }

    /**
     * layoutParams must be ConstraintLayout.LayoutParams, which holds only while this view sits
     * inside a ConstraintLayout.
     */
    fun setWindowPosition(top: Boolean) {
        val layoutParams = this.layoutParams as ConstraintLayout.LayoutParams
        // Sets the vertical bias of the constraint params to 0 for top and 1 for the other
        // position, then reassigns so the change is applied.
        layoutParams.verticalBias = if (top) 0.0f else 1.0f
        this.layoutParams = layoutParams
    }
}
