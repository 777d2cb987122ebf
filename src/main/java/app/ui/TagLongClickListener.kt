/*
 * Opens a VoiceInputDialogFragment for the long-pressed tag, tagged renameTagDialog, passing the
 * tag's query as the tagName argument and a SearchTaskAction with code 2 as its cancel listener.
 */
package app.ui

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import elrevo.gemmorg.ui.TagListViewFragment

class TagLongClickListener(val fragment: TagListViewFragment): AdapterView.OnItemLongClickListener {

    override fun onItemLongClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long): Boolean {
        try {
            val lv = parent as ListView
            val tagState = lv.getItemAtPosition(position) as CheckListItem

            val dialog: VoiceInputDialogFragment = VoiceInputDialogFragment()
            val args = Bundle()
            args.putString("tagName", tagState.query)

            val tagName = tagState.query
            // A tag whose query is exactly "Empty" opens no dialog.
            if(tagName != "Empty") {
                dialog.arguments = args
                dialog.cancelListener = SearchTaskAction(
                    dialog,
                    fragment,
                    tagName,
                    lv,
                    2
                )

                val manager = fragment.fragmentManager
                if(manager != null) dialog.show(manager, "renameTagDialog")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Returns true even when a cast throws, so every long press is consumed and no ordinary
        // item click follows it.
        return true
    }
}
