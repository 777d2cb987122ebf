/*
 * Routes a tap on a list row by position: 0 picks a colour, 1 toggles a tag in the tag-sort
 * dialog, and any other value toggles a tag filter on the tag list. Both tag paths flip the row's
 * mode, redraw the list, bring the owner's tag collections in line and record the tag as recently
 * viewed.
 */
package app.ui

import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.fragment.app.Fragment
import app.html.ConnectionUtil
import elrevo.gemmorg.ui.TagListViewFragment

class ListItemClickListener(
    val position: Int,
    val target: Fragment
) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, index: Int, id: Long) {
        val on = ToggleState.ON
        val off = ToggleState.OFF
        
        when (position) {
            0 -> {
                val fragment = target as ColorPickerDialogFragment
                fragment.colorIndex = index
                fragment.colorsSupplier.invoke()
                fragment.dismiss()
            }
            1 -> {
                val fragment = target as TagSortDialog
                val removed = fragment.removedTags
                val added = fragment.addedTags
                try {
                    val item = (parent as ListView).getItemAtPosition(index) as CheckListItem
                    // ON and HALF both go to OFF, and OFF goes to ON, so after a tap the mode is
                    // never HALF. A half-checked tag is cleared, not set.
                    if (item.mode == on) {
                        item.mode = off
                    } else if (item.mode == off) {
                        item.mode = on
                    } else if (item.mode == ToggleState.HALF) {
                        item.mode = off
                    }
                    parent.invalidateViews()
                    
                    val tag = item.query
                    // Example: a tag that was ON becomes OFF. It is taken out of tags if present,
                    // dropped from added and put in removed. The contains check keeps tags from
                    // holding a tag twice.
                    when (item.mode) {
                        ToggleState.ON -> {
                            if (!fragment.tags.contains(tag)) fragment.tags.add(tag)
                            removed.remove(tag)
                            added.add(tag)
                        }
                        ToggleState.OFF -> {
                            if (fragment.tags.contains(tag)) fragment.tags.remove(tag)
                            added.remove(tag)
                            removed.add(tag)
                        }
                        ToggleState.HALF -> {}
                    }
                    
                    ConnectionUtil.recordRecentTag(fragment.requireActivity(), 
                        "recently_viewed_tag", 
                        item.query)
                } catch (e: Exception) {
                    // Any failure in the toggle, including a bad cast, is only printed, and
                    // isSaving below is still set.
                    e.printStackTrace()
                }
                fragment.isSaving = true
            }
            else -> {
                val fragment = target as TagListViewFragment
                val item = (parent as ListView).getItemAtPosition(index) as CheckListItem
                // Unlike position 1, HALF is left unchanged here. It then falls to the removal
                // branch, so tapping a HALF row drops its tag from mSelectedTags.
                if (item.mode == on) {
                    item.mode = off
                } else if (item.mode == off) {
                    item.mode = on
                }
                parent.invalidateViews()
                
                if (item.mode == on) {
                    if (!fragment.mActivity.mSelectedTags.contains(item.query)) {
                        fragment.mActivity.mSelectedTags.add(item.query)
                    }
                } else {
                    if (fragment.mActivity.mSelectedTags.contains(item.query)) {
                        fragment.mActivity.mSelectedTags.remove(item.query)
                    }
                }
                
                fragment.mActivity.refreshMapList()
                fragment.isLoaded = true
                
                ConnectionUtil.recordRecentTag(fragment.mActivity, 
                    "recently_viewed_tag", 
                    item.query)
            }
        }
    }
}
