package app.ui

import android.view.View
import android.widget.AdapterView
import android.widget.ListView

class CheckItemClickListener : AdapterView.OnItemClickListener{
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val lv = parent as ListView
        val tagState = lv.getItemAtPosition(position) as CheckListItem

        // Cycles between OFF and ON; HALF is only a starting state and is never re-entered by a
        // click.
        tagState.mode = when(tagState.mode) {
            ToggleState.HALF -> ToggleState.OFF
            ToggleState.OFF -> ToggleState.ON
            ToggleState.ON -> ToggleState.OFF
        }

        // Redraws the visible rows so the new state shows without changing the adapter.
        lv.invalidateViews()
    }
}
