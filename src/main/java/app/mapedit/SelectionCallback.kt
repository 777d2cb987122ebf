package app.mapedit

import app.ui.SearchDialog
import elrevo.gemmorg.MapManageActivity

/**
 * Run when the auto-mapping dialog is confirmed: starts a new map built automatically from the
 * entered text, tagged with the tags selected in the list.
 */
class SelectionCallback(
    private val dialog: SearchDialog,
    private val kind: Int,
    private val activity: MapManageActivity
) : () -> Unit {

    override fun invoke() {
        val text = dialog.searchText
        // An empty or whitespace-only entry starts no map; any other text is passed on untrimmed.
        if (text.isBlank()) return
        activity.recyclerViewFragment.newMap(text = text, autoMapping = true, tagList = activity.mSelectedTags)
    }
}
