/*
 * Applies one mark style to the branch under the map cursor when a mark button is tapped, then
 * closes the marks dialog. Each case checks that the cursor element is a Branch, records an undo
 * step, sets the style, invalidates the map, flags it as modified and dismisses the editor, in
 * that order. If the cursor is not on a Branch, nothing happens and the dialog stays open.
 */
package app.ui

import android.view.View
import app.branch.Branch
import app.element.BranchStyle
import app.branch.layout.UndoModule
import app.mapedit.element.CursorElement
import elrevo.gemmorg.map.Map

class BranchMarkClickListener(
    val editor: MarksDialogFragment,
    val markType: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        // markType 0 to 5 select CHECK, DENIAL, ATTENTION, CIRCLE_RED, CIRCLE_YELLOW and
        // CIRCLE_BLUE in turn. Any other value, such as 6 or -1, clears the mark with NONE.
        when (markType) {
            0 -> {
                // The cursor element comes from a function call, so Kotlin cannot smart-cast it
                // after the is check, and each case casts it explicitly.
                if (editor.getMap().getCursorElement() is Branch) {
                    val branch = editor.getMap().getCursorElement() as Branch
                    // The undo step is pushed before setStyle so it is taken while the branch
                    // still has its previous style.
                    editor.getMap().getUndoModule().pushUndo()
                    branch.setStyle(BranchStyle.CHECK)
                    editor.getMap().invalidate()
                    editor.getMap().setModified(true)
                    editor.dismiss()
                }
            }
            1 -> {
                if (editor.getMap().getCursorElement() is Branch) {
                    editor.getMap().getUndoModule().pushUndo()
                    (editor.getMap().getCursorElement() as Branch).setStyle(BranchStyle.DENIAL)
                    editor.getMap().invalidate()
                    editor.getMap().setModified(true)
                    editor.dismiss()
                }
            }
            2 -> {
                if (editor.getMap().getCursorElement() is Branch) {
                    editor.getMap().getUndoModule().pushUndo()
                    (editor.getMap().getCursorElement() as Branch).setStyle(BranchStyle.ATTENTION)
                    editor.getMap().invalidate()
                    editor.getMap().setModified(true)
                    editor.dismiss()
                }
            }
            3 -> {
                if (editor.getMap().getCursorElement() is Branch) {
                    editor.getMap().getUndoModule().pushUndo()
                    (editor.getMap().getCursorElement() as Branch).setStyle(BranchStyle.CIRCLE_RED)
                    editor.getMap().invalidate()
                    editor.getMap().setModified(true)
                    editor.dismiss()
                }
            }
            4 -> {
                if (editor.getMap().getCursorElement() is Branch) {
                    editor.getMap().getUndoModule().pushUndo()
                    (editor.getMap().getCursorElement() as Branch).setStyle(BranchStyle.CIRCLE_YELLOW)
                    editor.getMap().invalidate()
                    editor.getMap().setModified(true)
                    editor.dismiss()
                }
            }
            5 -> {
                if (editor.getMap().getCursorElement() is Branch) {
                    editor.getMap().getUndoModule().pushUndo()
                    (editor.getMap().getCursorElement() as Branch).setStyle(BranchStyle.CIRCLE_BLUE)
                    editor.getMap().invalidate()
                    editor.getMap().setModified(true)
                    editor.dismiss()
                }
            }
            else -> {
                // Reached for every markType outside 0 to 5. It still requires a Branch under the
                // cursor before clearing the mark.
                if (editor.getMap().getCursorElement() is Branch) {
                    editor.getMap().getUndoModule().pushUndo()
                    (editor.getMap().getCursorElement() as Branch).setStyle(BranchStyle.NONE)
                    editor.getMap().invalidate()
                    editor.getMap().setModified(true)
                    editor.dismiss()
                }
            }
        }
    }
}

// Map and dialog calls under the names this listener uses. Map is a Kotlin class, so Kotlin code
// cannot call its property accessors by their JVM names; these forward to the properties.
private fun Map.getCursorElement(): CursorElement = cursorElement
private fun Map.getUndoModule(): UndoModule = undoModule
/**
 * Sets the map's modified property, which each case above raises to true right after a style
 * change.
 */
private fun Map.setModified(value: Boolean) {
    modified = value
}
