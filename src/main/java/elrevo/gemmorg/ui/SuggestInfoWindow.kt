/*
 * Builds and shows the styled text of a popup window for a map element. The window shows the
 * element's text, a link span for its link, search-engine links, links for suggestions, links to
 * other map files with the same title, a bold More label and highlighted terms. Two methods build
 * HTML strings. The append steps each take a SpannableString and return a new one, so they can be
 * chained, while convertPlaceholderSpans and highlightMatches change a spannable in place. The
 * steps share the search-engine preference, the cached file list, the suggestions list and
 * searchUrls, which showElement clears before each display.
 */
package elrevo.gemmorg.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.preference.PreferenceManager
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.util.AttributeSet
import androidx.appcompat.app.AppCompatActivity
import app.html.ConnectionUtil
import app.html.MapFiles
import app.html.SuggestionEngine as PreferredSearchEngine
import app.html.TextUtil
import app.element.Element
import app.map.root.RootBranch
import app.ui.Canceller
import app.ui.ExternalLinkSpan
import app.ui.KeywordClickSpan
import app.ui.KeywordSpan
import app.ui.TextWindowLayout
import app.ui.TouchListener
import app.ui.loadSuggestInfo
import elrevo.gemmorg.lite.R
import elrevo.gemmorg.map.Map
import app.mapedit.element.CursorElement
import image.ImageElement
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.coroutineContext
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

class SuggestInfoWindow(
    mContext: Context,
    attrs: AttributeSet?
)  : TextWindowLayout(mContext, attrs) {

    /**
     * This reads the layout's own mContext, which must be an AppCompatActivity; any other context
     * makes construction fail with ClassCastException.
     */
    val activity: AppCompatActivity = this.mContext as AppCompatActivity

    /**
     * Null until appendFileLinks gets a listing. A null listing leaves it null, so the next call
     * lists again. After that the cached list is reused, so this instance does not see files added
     * later.
     */
    var files: ArrayList<File>? = null
    /**
     * Keys are the localized labels (web, images and so on). Values are whole HTML fragments,
     * parentheses and trailing separator included, not bare URLs. Keys from an earlier engine stay
     * until showElement clears the map.
     */
    val searchUrls = HashMap<String, String>()
    /**
     * Three characters. Span ends are computed from its length, and appendMoreLink cuts exactly
     * this many characters off the end.
     */
    val separator = " / "
    companion object {
        /**
         * Serves both as span flags of 0 and as a start index of 0.
         */
        const val ZERO = 0
    }
    /** Tokens of the running suggestion loads; a touch on the map cancels them. */
    val cancellers = ArrayList<Canceller>()
    /** The same token list under its other name. */
    val requests: ArrayList<Canceller> get() = cancellers

    /** The element's link (callers' name). */
    private val CursorElement.url: String get() = link
    /**
     * If null, appendMoreLink and buildSuggestionHtml add nothing. An empty list makes
     * appendMoreLink drop the trailing separator instead of adding More.
     */
    var suggestions: List<String>? = null

    init {
        textView.setOnLongClickListener(TextLongClickListener(this, mContext))
        textView.setOnTouchListener(TouchListener(1, this))
    }


    /**
     * Returns srcSpannable followed by "(label)", plus the separator when flag is set, with the
     * span over the label only. Example: label Link with flag true gives "(Link) / " of length 9,
     * so the span runs from 1 to 9 - 4 = 5 and covers "Link". With no link, or when ConnectionUtil
     * reports offline, srcSpannable comes back as is.
     */
    fun appendLink(
        el: CursorElement,
        srcSpannable: SpannableString,
        flag: Boolean
    ): SpannableString {
        /** Add a link to the Spannable if an URL is specified. */
        if (el.url.isNotEmpty() && ConnectionUtil.isOnline(activity))
        {
            val sp = if (flag) separator else "" // separator is only added when flag is set
            var appSpannable = SpannableString(String.format("(%s)%s", activity.getString(R.string.link), sp))
            // A link that MapFiles rejects as a URL gets a KeywordSpan holding the link text
            // instead of a URLSpan.
            if (MapFiles.isValidUrl(el.url))
                // valid URL
                appSpannable.setSpan(URLSpan(el.url), 1, appSpannable.length - (sp.length + 1), ZERO)
            else
                // likely another mapID
                appSpannable.setSpan(KeywordSpan(activity, el.url), 1, appSpannable.length - (sp.length + 1), ZERO)
            return SpannableString(TextUtils.concat(srcSpannable, appSpannable))
        }
        return srcSpannable
    }

    /**
     * Generate the search links for the preferred search engine, append them to [str]
     * and record each link in [searchUrls].
     * @param pureTitle The word to be used for building the search links.
     */
    @Throws(UnsupportedEncodingException::class)
    fun buildSearchLinks(pureTitle: String, str: String): String {

        // Every branch removes quotes, pipes, apostrophes, parentheses and brackets from the title
        // and URL-encodes it as UTF-8. It then appends one "(<a href=...>label</a>) / " fragment
        // per search kind, web first. Example: "Rock (band)" becomes q=Rock+band.
        val engine = ConnectionUtil.getPreferredSearchEngine(activity)
        return when (engine) {
            PreferredSearchEngine.GOOGLE -> {
                /** URL search format when Google is preferred: WEB, IMAGES, VIDEOS, NEWS, BOOKS */
                val str2 = StringBuilder(str)
                val encodedTitle = URLEncoder.encode(pureTitle.replace("[\"|'()\\[\\]]".toRegex(), ""), "utf-8")
                // The first argument is the tbm parameter with its trailing ampersand, or empty
                // for plain web search, so q always follows it.
                val googleUrl = String.format("(<a href=\"https://www.google.com/search?%sq=%s\">%s</a>)" + separator, "tbm=bks&", encodedTitle, activity.getString(R.string.books))
                val googleUrl2 = String.format("(<a href=\"https://www.google.com/search?%sq=%s\">%s</a>)" + separator, "tbm=nws&", encodedTitle, activity.getString(R.string.news))
                val googleUrl3 = String.format("(<a href=\"https://www.google.com/search?%sq=%s\">%s</a>)" + separator, "tbm=vid&", encodedTitle, activity.getString(R.string.videos))
                val googleUrl4 = String.format("(<a href=\"https://www.google.com/search?%sq=%s\">%s</a>)" + separator, "tbm=isch&", encodedTitle, activity.getString(R.string.images))
                val googleUrl5 = String.format("(<a href=\"https://www.google.com/search?%sq=%s\">%s</a>)" + separator, "", encodedTitle, activity.getString(R.string.web))

                // The order is web, images, videos, news, books, which is the reverse of the
                // variable numbering.
                arrayOf(googleUrl5, googleUrl4, googleUrl3, googleUrl2, googleUrl).forEach {
                    str2.append(it)
                }

                searchUrls[activity.getString(R.string.web)] = googleUrl5
                searchUrls[activity.getString(R.string.images)] = googleUrl4
                searchUrls[activity.getString(R.string.videos)] = googleUrl3
                searchUrls[activity.getString(R.string.news)] = googleUrl2
                searchUrls[activity.getString(R.string.books)] = googleUrl
                str2.toString()
            }
            PreferredSearchEngine.BING -> {
                /** URL search format when Bing is preferred: WEB, IMAGES, VIDEOS, NEWS */
                val str2 = StringBuilder(str)
                val encodedTitle = URLEncoder.encode(pureTitle.replace("[\"|'()\\[\\]]".toRegex(), ""), "utf-8")
                // Bing picks the kind by path segment: /news, /videos, /images, or none for web.
                val bingUrl = String.format("(<a href=\"https://www.bing.com%s/search?q=%s\">%s</a>)" + separator, "/news", encodedTitle, activity.getString(R.string.news))
                val bingUrl2 = String.format("(<a href=\"https://www.bing.com%s/search?q=%s\">%s</a>)" + separator, "/videos", encodedTitle, activity.getString(R.string.videos))
                val bingUrl3 = String.format("(<a href=\"https://www.bing.com%s/search?q=%s\">%s</a>)" + separator, "/images", encodedTitle, activity.getString(R.string.images))
                val bingUrl4 = String.format("(<a href=\"https://www.bing.com%s/search?q=%s\">%s</a>)" + separator, "", encodedTitle, activity.getString(R.string.web))

                arrayOf(bingUrl4, bingUrl3, bingUrl2, bingUrl).forEach {
                    str2.append(it)
                }

                searchUrls[activity.getString(R.string.web)] = bingUrl4
                searchUrls[activity.getString(R.string.images)] = bingUrl3
                searchUrls[activity.getString(R.string.videos)] = bingUrl2
                searchUrls[activity.getString(R.string.news)] = bingUrl
                str2.toString()
            }
            PreferredSearchEngine.YAHOO -> {
                /** URL search format when Yahoo is preferred: Web, Images, Videos */
                val str2 = StringBuilder(str)
                val encodedTitle = URLEncoder.encode(pureTitle.replace("[\"|'()\\[\\]]".toRegex(), ""), "utf-8")
                val yahooUrl = String.format("(<a href=\"https://search.yahoo.com/search?q=%s\">%s</a>)" + separator, encodedTitle, activity.getString(R.string.web))
                // Images and videos use a subdomain and a path segment with the same word.
                val yahooUrl2 = String.format("(<a href=\"https://%s.search.yahoo.com/search/%s?q=%s\">%s</a>)" + separator, "images", "images", encodedTitle, activity.getString(R.string.images))
                val yahooUrl3 = String.format("(<a href=\"https://%s.search.yahoo.com/search/%s?q=%s\">%s</a>)" + separator, "video", "video", encodedTitle, activity.getString(R.string.videos))

                arrayOf(yahooUrl, yahooUrl2, yahooUrl3).forEach {
                    str2.append(it)
                }

                searchUrls[activity.getString(R.string.web)] = yahooUrl
                searchUrls[activity.getString(R.string.images)] = yahooUrl2
                searchUrls[activity.getString(R.string.videos)] = yahooUrl3
                str2.toString()
            }
            PreferredSearchEngine.WIKIPEDIA -> {
                /** URL search format when Wikipedia is preferred: WEB, IMAGES */
                val str2 = StringBuilder(str)
                val encodedTitle = URLEncoder.encode(pureTitle.replace("[\"|'()\\[\\]]".toRegex(), ""), "utf-8")
                // Both links are Google searches limited with site:wikipedia.org; the images link
                // adds tbm=isch.
                val wikiUrl = String.format("(<a href=\"https://www.google.com/search?%sq=%s+site:wikipedia.org\">%s</a>)" + separator, "", encodedTitle, activity.getString(R.string.web))
                val wikiUrl2 = String.format("(<a href=\"https://www.google.com/search?%sq=%s+site:wikipedia.org\">%s</a>)" + separator, "tbm=isch&", encodedTitle, activity.getString(R.string.images))

                arrayOf(wikiUrl, wikiUrl2).forEach {
                    str2.append(it)
                }

                // Only the web and images keys are written here, so other keys written by an
                // earlier call with another engine remain.
                searchUrls[activity.getString(R.string.web)] = wikiUrl
                searchUrls[activity.getString(R.string.images)] = wikiUrl2
                str2.toString()
            }
        }
    }

    /**
     * For each cached file whose title equals str, appends "(title) / " with a KeywordSpan
     * carrying that file's MAPID. Before comparing, quotes, apostrophes, parentheses and brackets
     * are removed from str, but unlike buildSearchLinks the pipe is kept. Both sides are
     * lowercased in the default locale. The file whose MAPID equals mapID is skipped, several
     * matches give several pieces, and no match returns the text unchanged.
     */
    fun appendFileLinks(str: String, srcSpannable: SpannableString, mapID: String): SpannableString {
        val context = activity
        // load the map file list on first use
        if (files == null) {
            // A null listing returns the text unchanged and leaves files null.
            files = MapFiles.listMapFiles(context) ?: return srcSpannable
        }
        // Quotes, parentheses and brackets are stripped from the title.
        val regex = "[\"'()\\[\\]]".toPattern()
        val matcher = regex.matcher(str)
        val pureTitle = matcher.replaceAll("")
        var appendSpannable = srcSpannable
        val pureTitleCompare = pureTitle.lowercase(Locale.getDefault())
        for (file in files!!) {
            val title = MapFiles.readTitle(file)
            val id = MapFiles.readEntryText(file, "MAPID", "")
            // skip the current map
            if (id == mapID) continue
            val titleCompare = title.lowercase(Locale.getDefault())
            if (pureTitleCompare == titleCompare) {
                // matching file found, create a clickable link to another map
                val urlStr = String.format("(%s)" + separator, pureTitle.lowercase(Locale.getDefault()))

                val fileLinkLinks = SpannableString(urlStr) // title only
                // Example: "(rome) / " has length 9, so the span runs from 1 to 9 - 4 = 5 and
                // covers only the word.
                fileLinkLinks.setSpan(KeywordSpan(context, id), 1, fileLinkLinks.length - (separator.length + 1), ZERO) // refer to this map ID
                appendSpannable = SpannableString(TextUtils.concat(appendSpannable, fileLinkLinks))
            }
        }
        return appendSpannable
    }

    /**
     * Expects mSpanStr to end with the separator left by the last suggestion or link.
     */
    fun appendMoreLink(mSpanStr: SpannableString, str: String): SpannableString {
        val context = activity
        var appSpannable = mSpanStr

        /** Add a "More..." link at the end of suggestion text view. */
        if (suggestions == null) return mSpanStr

        // No suggestions remain to continue, so the last three characters are cut on the
        // assumption that they are the separator.
        if (suggestions!!.isEmpty()) {
            /** truncate the trailing separator after the last suggestion. */
            appSpannable = SpannableString(mSpanStr.subSequence(0, mSpanStr.length - separator.length))
            return appSpannable
        }
        val moreLabel = context.getString(R.string.more)
        val moreHtml = String.format("<b>%s</b>", moreLabel)

        // Html.fromHtml turns the <b> tag into a bold span. The click span then covers the whole
        // label and carries str.
        val appendSpannable = SpannableString(Html.fromHtml(moreHtml, Html.FROM_HTML_MODE_LEGACY))
        appendSpannable.setSpan(KeywordClickSpan(context, str), 0, appendSpannable.length, ZERO)

        // In this case the trailing separator stays in front of the More label.
        appSpannable = SpannableString(TextUtils.concat(mSpanStr, appendSpannable))
        return appSpannable
    }

    /**
     * Appends one link per suggestion to bodyText, each followed by the separator. The template
     * depends on the engine and on the image-search preference, which defaults to false. The link
     * text is the suggestion with the leading search term removed, and the link searches for the
     * whole suggestion.
     */
    @Throws(UnsupportedEncodingException::class)
    fun buildSuggestionHtml(str: String, bodyText: String): String {
        val html = StringBuilder(bodyText)
        val context = activity
        var remainder: String

        val preferredEngine = ConnectionUtil.getPreferredSearchEngine(context)
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val imgDefault = sharedPrefs.getBoolean("pref_set_image_search_as_default_in_suggestion", false)
        val linkTemplate = when (preferredEngine) {
            PreferredSearchEngine.GOOGLE ->
                if (imgDefault) "<a href=\"https://www.google.com/search?q=%s&tbm=isch\">%s</a>"
                else "<a href=\"https://www.google.com/search?q=%s\">%s</a>"
            PreferredSearchEngine.BING ->
                if (imgDefault) "<a href=\"https://www.bing.com/images/search?q=%s\">%s</a>"
                else "<a href=\"https://www.bing.com/search?q=%s\">%s</a>"
            PreferredSearchEngine.YAHOO ->
                if (imgDefault) "<a href=\"https://images.search.yahoo.com/search/images?q=%s\">%s</a>"
                else "<a href=\"https://search.yahoo.com/search?q=%s\">%s</a>"
            PreferredSearchEngine.WIKIPEDIA ->
                if (imgDefault) "<a href=\"https://www.google.com/search?q=%s+site:wikipedia.org&tbm=isch\">%s</a>"
                else "<a href=\"https://www.google.com/search?q=%s+site:wikipedia.org\">%s</a>"
        }
        // A null list adds nothing and returns bodyText as given.
        val list = suggestions
        if (list != null) {
            for (suggestion in list) {
                // remove the leading search term from each suggestion, ignoring quotes
                val regex1 = "\"".toPattern()
                val matcher1 = regex1.matcher(str.lowercase(Locale.getDefault()))
                val suggestionTemp = matcher1.replaceAll("")
                // The lowercased, quote-free term is quoted into the pattern, so regex characters in
                // it match literally. Only a leading term followed by whitespace is stripped.
                val regex2 = String.format("^(%s)\\s", Regex.escape(suggestionTemp)).toPattern()
                val matcher2 = regex2.matcher(suggestion)
                // Example: str "Apple" with suggestion "apple pie" gives the term apple and the
                // remainder pie, so the link shows pie and searches q=apple+pie. The term is
                // lowercased but the pattern is case-sensitive, so a suggestion starting with
                // "Apple pie" keeps its whole text.
                remainder = matcher2.replaceFirst("")
                // A suggestion equal to the term has no following whitespace, so it stays
                // unchanged, equals lowercased str and is skipped. This comparison uses str with
                // its quotes still in it.
                if (str.lowercase(Locale.getDefault()) != remainder) {
                    // link the remaining text to a search for the whole suggestion
                    val encodedSuggestion = URLEncoder.encode(suggestion, "utf-8")
                    html.append(String.format(linkTemplate, encodedSuggestion, remainder))

                    // separator
                    html.append(separator)
                }
            }
        }

        return html.toString()
    }

    /**
     * Changes mSpanStr in place. A URLSpan is replaced by an ExternalLinkSpan with the same URL,
     * range and flags only if its text, together with one character on each side, reads "(" + str
     * + ")". Example: in "(Images) / " a span from 1 to 7 reads "(Images)" when str is Images.
     */
    fun convertPlaceholderSpans(mSpanStr: SpannableString, str: String) {
        val context = activity
        val preferredEngine = ConnectionUtil.getPreferredSearchEngine(context)

        /**
         * Replace each URL span whose text reads "(str)" with an ExternalLinkSpan
         * bound to the activity.
         */
        when (preferredEngine) {
            // All four engines take the same branch.
            PreferredSearchEngine.GOOGLE,
            PreferredSearchEngine.BING,
            PreferredSearchEngine.YAHOO,
            PreferredSearchEngine.WIKIPEDIA -> {
                for (span in mSpanStr.getSpans(ZERO, mSpanStr.length, URLSpan::class.java)) {
                    val start = mSpanStr.getSpanStart(span)
                    val end = mSpanStr.getSpanEnd(span)
                    val flags = mSpanStr.getSpanFlags(span)

                    // Sized for the span text plus one character on each side.
                    val SpannableRef = CharArray(end - start + 2)
                    // Spans touching either end of the text have no room for the parentheses and
                    // are skipped.
                    if (start < 1 || end > mSpanStr.length - 1) continue

                    mSpanStr.getChars(start - 1, end + 1, SpannableRef, 0)
                    val SpannableStr = String(SpannableRef)
                    if (SpannableStr == "(" + str + ')') {
                        // matching spans, perform replacement
                        mSpanStr.removeSpan(span)
                        val url = span.url

                        val urlSpan = ExternalLinkSpan(url)
                        urlSpan.activity = context
                        urlSpan.url = url
                        mSpanStr.setSpan(urlSpan, start, end, flags)
                    }
                }
            }
        }
    }

    /**
     * Marks every match of every suggestion with a bold span and a ForegroundColorSpan. Matches
     * are found in a copy lowercased with the US locale, and their indices are applied to
     * mSpanStr. A null list changes nothing.
     */
    fun highlightMatches(suggestionList: List<String>?, mSpanStr: SpannableString) {
        val what = mSpanStr.toString()

        if (suggestionList == null) return

        // for each suggestion ... find out which match
        for (suggestion in suggestionList) {
            val whatLower = what.lowercase(Locale.US)
            var startIndex = ZERO
            while (true) {
                val result: MatchResult?
                val quotedPattern = "\".+\"".toPattern()  // quoted suggestion
                // A suggestion wrapped in double quotes is searched for with its quotes removed.
                val matchesPattern = quotedPattern.matcher(suggestion).matches()
                if (matchesPattern) {
                    val pattern = "\\s"
                    val matcherSpace = pattern.toPattern().matcher(suggestion)
                    // Quoted text that contains whitespace is searched for as a literal phrase.
                    if (matcherSpace.find()) {
                        // suggestion has more than one word separated by spaces
                        val regex = "\"".toPattern()
                        val matcher2 = regex.matcher(suggestion)
                        val targetNoQuotes = matcher2.replaceAll("")
                        result = Regex.escape(targetNoQuotes.lowercase(Locale.US)).toRegex()
                            .find(whatLower, startIndex)
                    }
                    else {
                        // suggestion has only one word
                        val regex = "\"".toPattern()
                        val matcher2 = regex.matcher(suggestion)
                        val targetNoQuotes = matcher2.replaceAll("")
                        // A quoted single word must have whitespace, an apostrophe or a double
                        // quote before it, and one of those or a period or comma after it. The
                        // match, and so the highlight, includes both neighbours. Example: "cat" in
                        // "a cat." matches " cat." from 1 to 5. A word at the very start or end of
                        // the text has no neighbour there and is not matched.
                        result = ("[\\s'\"]" + Regex.escape(targetNoQuotes.lowercase(Locale.US)) + "[\\.\\,\\s'\"]").toRegex()
                            .find(whatLower, startIndex)
                    }
                }
                else {
                    val searchTerm = suggestion.lowercase(Locale.US)
                    // An empty term would match everywhere without advancing.
                    if (searchTerm.isEmpty()) break
                    result = Regex.escape(searchTerm).toRegex()
                        .find(whatLower, startIndex)
                }
                // Once no further match is found, the loop moves on to the next suggestion.
                if (result == null) break
                val startFound = result.range.first
                val endFound = result.range.last
                val sBold = StyleSpan(Typeface.BOLD)
                val sColor = ForegroundColorSpan(0xffff41ba.toInt())
                mSpanStr.setSpan(sBold, startFound, endFound + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                mSpanStr.setSpan(sColor, startFound, endFound + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The next search starts after this match, so each match gets one pair of spans.
                startIndex = endFound + 1
            }
        }
    }

    /**
     * Loads the suggestions for [element] (call off the main thread) and shows them with its text,
     * links and image; [highlightList] holds the search terms to highlight.
     */
    suspend fun showRelatedEntity(element: CursorElement, highlightList: List<String>?, map: Map) {
        // A null highlight list is passed on as an empty list. The loader gets a scope built from
        // the caller's coroutine context.
        loadSuggestInfo(CoroutineScope(coroutineContext), this, element, highlightList ?: listOf(), map)
    }

    /**
     * The text-only form (no suggestions): [order] and the element's text, its link and image,
     * with [highlightList] highlighted. Main thread.
     */
    fun showElement(element: CursorElement, order: String, highlightList: List<String>?) {
        // Cleared first so search links from an earlier element do not carry over.
        searchUrls.clear()
        var bitmap: Bitmap? = null
        // An image element shows only its link, with no separator, and its bitmap. It returns
        // before text building and highlighting.
        if (element is ImageElement) {
            bitmap = element.bitmap
            showText(appendLink(element, SpannableString(""), false), bitmap, true)
            return
        }
        if (element is Element && element.images.isNotEmpty()) {
            // Of several images, only the first one's bitmap is shown.
            bitmap = element.images.first().bitmap
        }
        val str = element.text
        // Empty text shows nothing. Otherwise order comes first, followed by the wrapped text only
        // for selectable elements or the root branch, so other elements show just order.
        val formattedStr = if (str.isEmpty()) "" else order + (if (element.isSelectable() || element is RootBranch) TextUtil.wrapText(str) else "")
        // With a link, two line breaks separate the text from it. The breaks stay even when
        // appendLink adds nothing, as when offline.
        val spannable = if (element.link.isNotEmpty()) {
            appendLink(element, SpannableString("$formattedStr\n\n"), false)
        } else {
            SpannableString(formattedStr)
        }
        highlightMatches(highlightList, spannable)
        showText(spannable, bitmap, false)
    }

    /** appendLink under its other name. */
    fun createImageText(el: CursorElement, srcSpannable: SpannableString, flag: Boolean): SpannableString =
        appendLink(el, srcSpannable, flag)

    /** highlightMatches under its other name. */
    fun highlight(suggestionList: List<String>?, mSpanStr: SpannableString) = highlightMatches(suggestionList, mSpanStr)
}
