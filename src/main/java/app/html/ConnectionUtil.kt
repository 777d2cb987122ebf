/*
 * Collects stateless Android helpers. They keep a recent-history list as one comma-joined string
 * in the default shared preferences, read the preferred suggestion engine from the same
 * preferences, check the network, toggle fullscreen and play a fade-in-and-out animation. The
 * object holds no mutable state, and its fields are only compiled regular expressions. The
 * one-line methods at the end forward to these helpers under other names, so changing a helper
 * changes every alias too.
 */
package app.html

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.preference.PreferenceManager
import android.view.View
import android.view.Window
import android.view.WindowManager
import java.util.regex.Pattern

object ConnectionUtil {

	/**
	 * Matches http or https followed by every non-whitespace character, so trailing punctuation
	 * such as a closing bracket stays part of the match.
	 */
	@JvmField public val URL_PATTERN: Pattern = Pattern.compile("(http|https)://[^\\s]*")

	/**
	 * Group 1 holds the hex digits of a character reference wrapped in a CDATA section; the star
	 * also admits an empty group, so a caller converting it must handle that case.
	 */
	@JvmField public val CDATA_CHAR_REF_PATTERN: Pattern = Pattern.compile("<!\\[CDATA\\[&#x([a-fA-F0-9]*)]]>")

	// Characters outside the range U+0000..U+FFEF
	@JvmField public val UNSUPPORTED_CHAR_PATTERN: Pattern =
		Pattern.compile("[^\\u0000-\\uFFEF]", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)

	@JvmStatic public fun addToRecentHistory(activity: Activity, key: String?, value: String) {
		// History stores the hash code of each value, not the value itself, so two strings with
		// equal hash codes share one entry and entries cannot be turned back into values.
		val idValue: String = value.hashCode().toString()
		try {
			val spref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
			val history: String = spref.getString(key, "")!!
			// Splitting an empty stored string yields one empty element, which dropLastWhile
			// removes, so a new key starts from an empty list.
			val historyItems: List<String> = Regex(",").split(history, 0).dropLastWhile { it.isEmpty() }
			val hashCodes: Array<String> = historyItems.toTypedArray()

			val oldItems: ArrayList<String> = arrayListOf(*hashCodes)

			if (oldItems.size > 0) {
				// Removing an existing copy before inserting at the front moves a repeated value
				// to the head instead of adding it twice; remove drops only the first match.
				oldItems.remove(idValue)
			}

			oldItems.add(0, idValue)
			// Keep at most 256 entries, newest first
			if (oldItems.size > 256) {
				// For example, 257 entries after the insertion give an excess of 1, so only the
				// last and oldest entry is dropped.
				val excess: Int = oldItems.size - 256
				for (i in 0 until excess) {
					oldItems.removeAt(oldItems.size - 1)
				}
			}

			val hashList = StringBuilder()
			for (hashCode: String in oldItems) {
				hashList.append(hashCode).append(',')
			}

			// Drops the trailing comma left by the loop above.
			if (hashList.length > 0) {
				hashList.deleteCharAt(hashList.length - 1)
			}
			val editor: SharedPreferences.Editor = spref.edit()
			editor.putString(key, hashList.toString())
			// apply writes asynchronously; a failure anywhere above is printed and the stored
			// history is left as it was.
			editor.apply()
		} catch (exc: Exception) {
			exc.printStackTrace()
		}
	}

	/**
	 * Reads the engine name stored under pref_suggest_engine, falling back to GOOGLE; valueOf
	 * throws IllegalArgumentException when the stored text names no constant, and nothing here
	 * catches it.
	 */
	@JvmStatic public fun getSuggestEngine(activity: Activity): SuggestionEngine = SuggestionEngine.valueOf(PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_suggest_engine", "GOOGLE") ?: "GOOGLE")

	@JvmStatic public fun isNetworkConnected(context: Context): Boolean {
		val connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
		val activeNetwork: NetworkInfo? = connectivityManager.getActiveNetworkInfo()
		// getActiveNetworkInfo returns null when no network is active, which counts as offline.
		return activeNetwork != null && activeNetwork.isConnected
	}

	@JvmStatic public fun setFullscreen(window: Window, fullscreen: Boolean) {
		if (fullscreen) {
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
			return
		}
		// The mask limits the change to the fullscreen bit, which is cleared here.
		window.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
	}

	@JvmStatic public fun playFadeAnimation(view: View) {
		// Runs only on a fully transparent view, so a second call while the fade is showing does
		// nothing; once the fade ends alpha is 0 again and the next call replays it.
		if (view.getAlpha() == 0f) {
			val runner: AnimatorSet = AnimatorSet()
			var chainer: ArrayList<Animator> = ArrayList()
			var anim1: ObjectAnimator = ObjectAnimator.ofFloat(view, "alpha", 0f, 0.9f).apply {
				duration = 200L
			}

			chainer.add(anim1)
			var anim2: ObjectAnimator = ObjectAnimator.ofFloat(view, "alpha", 0.9f, 0.9f).apply {
				duration = 1400L
			}

			chainer.add(anim2)
			var anim3: ObjectAnimator = ObjectAnimator.ofFloat(view, "alpha", 0.9f, 0f).apply {
				duration = 400L
			}

			chainer.add(anim3)
			// Fades in over 200 ms, holds at 0.9 for 1400 ms and fades out over 400 ms, 2000 ms in
			// total.
			runner.playSequentially(chainer)
			runner.start()
			// The elevation change runs alongside the alpha sequence for the same 2000 ms.
			var depth: ObjectAnimator = ObjectAnimator.ofFloat(view, "translationZ", 0.2f, 0.1f).apply {
				duration = 2000L
			}

			depth.start()
		}
	}

	// The names other parts of the app call these helpers by.

	@JvmField public val PATTERN: Pattern = URL_PATTERN

	@JvmField public val pattern: Pattern = URL_PATTERN

	/**
	 * This method and those below only forward their arguments to the helpers above.
	 */
	@JvmStatic public fun isOnline(context: Context): Boolean = isNetworkConnected(context)

	@JvmStatic public fun isConnected(context: Context): Boolean = isNetworkConnected(context)

	@JvmStatic public fun getPreferredSearchEngine(activity: Activity): SuggestionEngine = getSuggestEngine(activity)

	@JvmStatic public fun getSearchEngine(activity: Activity): SuggestionEngine = getSuggestEngine(activity)

	@JvmStatic public fun connectionState(activity: Activity): SuggestionEngine = getSuggestEngine(activity)

	@JvmStatic public fun setStatusBarHidden(window: Window, fullscreen: Boolean) = setFullscreen(window, fullscreen)

	@JvmStatic public fun applyStatusBar(window: Window, fullscreen: Boolean) = setFullscreen(window, fullscreen)

	@JvmStatic public fun showTooltip(view: View) = playFadeAnimation(view)

	@JvmStatic public fun addRecent(activity: Activity, key: String?, value: String) = addToRecentHistory(activity, key, value)

	@JvmStatic public fun addToList(activity: Activity, key: String?, value: String) = addToRecentHistory(activity, key, value)

	@JvmStatic public fun recordRecentTag(activity: Activity, key: String?, value: String) = addToRecentHistory(activity, key, value)

	@JvmStatic public fun addToHistory(activity: Activity, key: String?, value: String) = addToRecentHistory(activity, key, value)
}
