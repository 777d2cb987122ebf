package app.ui

import app.ui.OptionCallback
import app.ui.TagSortDialog

/**
 * TagSortDialog's sort bar callback (the app role of MultiDispatcher kind 11): a new tag order
 * lists the dialog's tags again. [target] is the TagSortDialog.
 */
class TagSortOptionCallback(@JvmField val kind: Int, @JvmField var target: Any?) : OptionCallback {

    /**
     * target must be a non-null TagSortDialog whenever an option is selected, or the cast throws.
     */
    override fun onOptionSelected() {
        (target as TagSortDialog).applyOption()
    }
}
