/*
 * Shows a dialog of checkable chips, built from the text of the element under the map cursor and
 * its related elements plus fixed reserved terms, and turns the checked ones into a web search.
 * onCreateDialog fills the lazily inflated chip view and restores each chip's checked state from
 * companion storage, which is reset when the map id changes. searchSelectedChips reads the checked
 * chips, puts reserved modifiers before names, and passes them to launchSearch. launchSearch
 * builds an engine-specific query URL and opens it with an ACTION_VIEW intent.
 */
package app.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import cloud.CloudElement
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import app.element.Element
import elrevo.gemmorg.MapEditActivity
import elrevo.gemmorg.lite.R
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class SearchDialogFragment : BaseDialogFragment() {

    /**
     * Inflated once per fragment instance and shared by onCreateDialog, which adds chips to it,
     * and searchSelectedChips, which reads them back.
     */
    val chipGroup: View by lazy { activity!!.layoutInflater.inflate(R.layout.fragment_search_dialog, null)!! }
    private val reservedTerms by lazy { resources.getStringArray(R.array.chip_reserved_terms).map { it as String } }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = activity as MapEditActivity
        val map = ctx.map
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val skipDialog = prefs.getBoolean("pref_skip_search_dialog", false)

        // Saved chip states only apply to the map they were recorded for, so a different map id
        // starts with an empty state map.
        if (map.mapId != lastMapId)
            checkedChips = HashMap()
        lastMapId = map.mapId

        var filtered: List<Element> = ArrayList()

        // Get list of elements related to cursor
        if (map.cursorElement is Element) {
            val c = map.cursorElement as Element
            // The cursor element comes first, followed by its descendants. If the cursor is
            // neither kind of element, the list stays empty and only reserved terms get chips.
            filtered = c.descendants().toMutableList().apply { add(0, c) }
        }
        if (map.cursorElement is CloudElement)
            filtered = (map.cursorElement as CloudElement).group.nodes(false).toMutableList()

        // Filter out elements with empty names, as they would create empty search chips
        val filteredNamed = ArrayList<Element>()
        for (e in filtered)
            if (e.text().isNotEmpty()) filteredNamed.add(e)

        // Make chips
        val filteredNames = filteredNamed.map { it.text() }
        // Name chips are added before reserved-term chips. A repeated name gives several chips
        // that share one entry in checkedChips.
        for (s in filteredNames + reservedTerms) {
            val chip = Chip(chipGroup.findViewById<ChipGroup>(R.id.chipGroup).context, null)
            chip.text = s
            chip.isCheckable = true

            // Add new chips to checkedChips map
            if (filteredNames.contains(s) && !checkedChips.containsKey(s))
                checkedChips[s] = true

            // Set saved checked state (or default) and listener
            chip.isChecked = checkedChips[s] ?: false
            chip.setOnCheckedChangeListener(SearchFilterCheckListener())
            chipGroup.findViewById<ChipGroup>(R.id.chipGroup).addView(chip)
        }

        // When the search is skipped, it runs straight away with the default OR setting. The
        // dialog is still built and returned afterwards.
        if (skipDialog)
            searchSelectedChips(prefs.getBoolean("pref_set_or_search_as_default", false))

        return AlertDialog.Builder(ctx)
                .setView(chipGroup)
                .setPositiveButton(R.string.search, MapActionClickListener(ctx, this, 1))
                .setNegativeButton(R.string.cancel, MultiClickListener(this, 3))
                .create()
    }

    fun searchSelectedChips(isOrSearch: Boolean) {
        // Collects the labels of the checked chips in view order.
        val chips =
            chipGroup.findViewById<ViewGroup>(R.id.chipGroup).run { children}
                .filter { it is Chip }
                .filter { (it as Chip).isChecked }
                .map { (it as Chip).text.toString() }
                .toList()

        if (chips.isNotEmpty()) {
            try {
                // The reserved OR chip is left out of the terms. Whether terms are joined by OR
                // comes only from isOrSearch.
                val modifiers = chips.filter { it in reservedTerms }.filter { it != requireContext().getString(R.string.chip_or) }
                val names = chips.filter { it !in reservedTerms }
                val terms = modifiers + names

                val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
                val engine = prefs.getString("pref_search_engine", "GOOGLE")
                // A stored engine name that does not match an enum constant, or a null that
                // becomes an empty name, makes valueOf throw. The catch below only prints that
                // error.
                launchSearch(ArrayList(terms), isOrSearch, SearchEngine.valueOf(engine ?: ""))
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Runs whether or not anything was checked and even after a failure.
        dismiss()
    }

    @Throws(UnsupportedEncodingException::class)
    fun launchSearch(terms: ArrayList<String>, isOrSearch: Boolean, searchEngine: SearchEngine) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val isImgSearch = prefs.getBoolean("pref_set_image_search_as_default", false)

        val baseLink: String = when(searchEngine) {
            SearchEngine.GOOGLE -> if (isImgSearch) "https://www.google.com/search?tbm=isch&q=" else "https://www.google.com/search?q="
            SearchEngine.BING -> if (isImgSearch) "https://www.bing.com/images/search?q=" else "https://www.bing.com/search?q="
            SearchEngine.YAHOO -> if (isImgSearch) "https://images.search.yahoo.com/search/images?q=" else "https://search.yahoo.com/search?q="
        }

        val sb = StringBuilder(baseLink)
        // Terms are URL-encoded, so spaces inside a term also become "+". For example, ["red
        // car","blue"] without OR gives "red+car+blue".
        val orStr = if (isOrSearch) "+OR+" else "+"
        terms.forEach { sb.append(URLEncoder.encode(it, "utf-8")).append(orStr) }
        // Drops the separator appended after the last term, e.g. terms "a","b" with OR give
        // "a+OR+b+OR+", trimmed to "a+OR+b". An empty list has no separator, so the base link
        // stays whole.
        val sb3 = StringBuilder(sb.substring(0, maxOf(baseLink.length, sb.length - orStr.length)))
        val uri = Uri.parse(sb3.toString())
        // If no app can handle the URI, the thrown exception reaches the catch in
        // searchSelectedChips.
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    /**
     * These fields live at class level, so they are shared by every instance of the dialog for as
     * long as the process runs.
     */
    companion object {
        //var for holding checkedState of chips. This allows the state to persist between recreating the dialog
        @JvmField
        var checkedChips: HashMap<String, Boolean> = HashMap()

        //Hold information about whether the map has changed since last chip display
        @JvmField
        var lastMapId = ""
    }
}
