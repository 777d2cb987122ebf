/*
 * Edits the text of the element under the map cursor in an alert dialog and writes it back into
 * the map. onCreateDialog fills elementHistory from the cursor (one branch or arrow, or every
 * element of a cursor cloud), then loads its text and rating. It also shapes the mic and quote
 * buttons to suit that element kind. saveText, applyText and openEditor form the write-back path:
 * an undo snapshot is taken first, then the typed text becomes one or more branches, and the
 * result is selected and focused. Speech results arrive through onActivityResult with request code
 * 1 and replace the field's text.
 */
package app.ui

import android.app.Activity
import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import elrevo.gemmorg.MapEditActivity
import arrow.Arrow
import app.mapedit.element.CursorElement
import app.branch.Branch
import cloud.CloudElement as Cloud
import app.element.Element
import app.map.root.RootBranch
import elrevo.gemmorg.lite.R
import elrevo.gemmorg.map.Map
import app.html.TextUtil

class TextEntryDialog: BaseDialogFragment() {
    /**
     * Inflated once, on first access; throws if the fragment has no Activity, so it must not be
     * touched before attachment.
     */
    val dialogView: View by lazy{(activity as? Activity)?.layoutInflater?.inflate(R.layout.view_typer_dialog, null as ViewGroup?)!!}
    /**
     * Elements being edited: one branch or arrow, or every element of a cursor cloud; its first
     * entry decides how saveText and applyText write back.
     */
    val elementHistory = mutableListOf<CursorElement>()

    val textField: EditText by lazy{dialogView.findViewById<EditText>(R.id.editText)!!}

    /**
     * Rating of the first edited element, captured when the dialog opens and written back on save
     * so that editing the text keeps the rating.
     */
    var savedValue = 0

    /**
     * Cast to MapEditActivity on first use, so the dialog only works while hosted by that
     * activity.
     */
    val map: Map by lazy{
        (activity as MapEditActivity).map
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialogSize = DialogSize.HORIZONTAL
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)
        textField.setTextColor(Color.DKGRAY)
        textField.addTextChangedListener(TextChangeWatcher(0, this))

        // Setup depends on the cursor kind; if it is none of Element, Cloud or Arrow,
        // elementHistory stays empty and the first() calls below throw NoSuchElementException.
        if(map.cursorElement is Element) {
            elementHistory.add(map.cursorElement)

            textField.setText((elementHistory.first() as CursorElement).text)
            textField.setSelection(0, textField.length())

            if(map.cursorElement is RootBranch) {
                textField.setHint(R.string.topic)
                // The hint is copied to the TextInputLayout because that layout draws the visible
                // floating label.
                val textInputLayout = dialogView.findViewById<TextInputLayout>(R.id.textInputLayout)
                textInputLayout.hint = textField.hint
            }
        } else if(map.cursorElement is Cloud) {
            // A cloud has no text of its own, so the field and mic are hidden and the field's
            // container gets zero height, leaving only the dialog buttons.
            elementHistory.addAll((map.cursorElement as Cloud).target.getElements(false))

            textField.isEnabled = false
            textField.visibility = View.INVISIBLE

            val mic = dialogView.findViewById<MaterialButton>(R.id.buttonMic)
            mic.isEnabled = false
            mic.visibility = View.GONE

            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0
            )

            dialogView.findViewById<ConstraintLayout>(R.id.constraintLayout).layoutParams = layoutParams
        } else if (map.cursorElement is Arrow){
            elementHistory.add(map.cursorElement)
            textField.setText((elementHistory.first() as CursorElement).text)
            textField.setSelection(0, textField.length())
        }

        savedValue = (elementHistory.first() as CursorElement).rating

        dialogView.findViewById<MaterialButton>(R.id.buttonMic).setOnClickListener(TextEntryClickListener(this, 0))
        // The quote button's action depends on the kind: a root branch turns it into a new-line
        // button with code 1, an arrow hides it, and any other element uses code 2.
        if(map.cursorElement is RootBranch) {
            val quote = dialogView.findViewById<MaterialButton>(R.id.buttonQuote)
            quote.setIconResource(R.drawable.ic_wrap_text_black_24dp)
            quote.text = requireContext().getText(R.string.new_line)
            quote.setOnClickListener(TextEntryClickListener(this, 1))
        } else if(map.cursorElement is Arrow) {
            val quote = dialogView.findViewById<MaterialButton>(R.id.buttonQuote)
            quote.isEnabled = false
            quote.visibility = View.GONE
        } else {
            dialogView.findViewById<MaterialButton>(R.id.buttonQuote).setOnClickListener(TextEntryClickListener(this, 2))
        }

        // The layout is shared with the search dialog; its random-keyword button has no use here.
        dialogView.findViewById<View>(R.id.buttonRandom)!!.visibility = View.GONE

        builder.setPositiveButton(R.string.done, MultiClickListener(this, 1))
        builder.setNegativeButton(R.string.cancel, DismissClickListener())

        textField.requestFocus()
        Handler().postDelayed({
            val imm = textField.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(textField, 0)
        }, 250)

        return builder.create()
    }

    /**
     * Writes escaped text and savedValue to the given branch, which may differ from the history
     * entry; does nothing unless the first history entry is a Branch.
     */
    public fun applyText(branch: Branch, text: String) {
        if (elementHistory.first() is Branch) {
            branch.text = TextUtil.escapeText(text)
            branch.rating = savedValue
        }
    }

    fun saveText() {
        // The undo snapshot is taken before any change, so a single undo reverts the whole edit,
        // including branches added below.
        map.undoModule.saveState()

        if(map.cursorElement is Element) {
            if(elementHistory.first() is Branch) {
                val clean_string = TextUtil.normalize(textField.text.toString())
                val target = elementHistory.first() as Branch

                // With pref_multiple_keywords on, the whole normalized text goes into the one
                // branch; otherwise it is split into keywords and the cases below depend on how
                // many there are.
                if(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_multiple_keywords", false)) {
                    applyText(target, clean_string)
                } else {
                    val keywords = TextUtil.extractKeywords(clean_string)
                    // With no keywords, topicText is empty and the branch's text is cleared.
                    val topicText = if (keywords.isNotEmpty()) keywords.first() else ""
                    val string = TextUtil.unescapeQuote(topicText) // turns &quot; back into quote marks

                    map.graphicModule.update(true)
                    when (keywords.size) {
                        0 -> {
                            applyText(target, "")
                            openEditor(target)
                        }
                        1 -> {
                            // A single keyword that starts with a quote mark is kept whole, commas
                            // included.
                            if (target.parent is Branch && string[0] == '\"') {
                                applyText(target, string)
                                openEditor(target)
                            } else if (target.parent is Branch) {
                                // split on ASCII, ideographic and fullwidth commas
                                val textFieldList = Regex("[,\u3001\uff0c]").split(string, 0).dropLastWhile { it.isEmpty() }.toTypedArray()

                                // Trailing empty pieces are dropped, so "a,b," gives two pieces,
                                // while a lone "a," gives one and is applied unchanged, comma
                                // included.
                                when(textFieldList.size) {
                                    0, 1 -> {
                                        applyText(target, string)
                                        openEditor(target)
                                    }
                                    else -> {
                                        // Example with target text "x" and "a,b,c": "a" equals the
                                        // first piece, so the target becomes "a", then "b" and "c"
                                        // are added under the parent as siblings; empty pieces,
                                        // and any piece equal to the target's current text, are
                                        // skipped.
                                        for (topic in textFieldList) {
                                            if(topic.isNotEmpty()) {
                                                if(target.text.isEmpty()) {
                                                    target.text = topic
                                                } else if (topic != target.text) {
                                                    if(topic == textFieldList[0]){
                                                        target.text = topic
                                                    } else {
                                                        (target.parent as Branch).addChild(topic)
                                                    }
                                                }
                                            }
                                        }
                                        // The parent is opened rather than the target so that the
                                        // new siblings come into view.
                                        openEditor(target.parent as Branch)
                                    }
                                }
                            } else {
                                applyText(target, string)
                                openEditor(target)
                            }
                        }
                        else -> {
                            applyText(target, string)

                            // each remaining keyword becomes a child of the previously added one
                            var current: Element = target
                            // The sequence is lazy, so current.text is read as the loop advances:
                            // keywords a, b, b, c give the chain a, b, c, with the repeated b
                            // skipped because it matches the child just added.
                            for (i in (1 until keywords.size).asSequence().filterNot { keywords[it] == current.text }) {
                                current = current.addChild(keywords[i] as String)
                            }
                            openEditor(target)
                        }
                    }
                }
            }
            else if(elementHistory.first() is RootBranch) {
                // The root's text is escaped and then normalized, its rating restored, and its
                // layout recomputed for the new text.
                map.root.text = TextUtil.normalize(TextUtil.escapeText(textField.text.toString()))
                map.root.rating = savedValue
                map.root.updateLayout()
            }
        }
        else if (map.cursorElement is Arrow){
            // An arrow's label is written the same way as the root's.
            map.cursorElement.text = TextUtil.normalize(TextUtil.escapeText(textField.text.toString()))
            map.cursorElement.rating = savedValue
            map.cursorElement.updateLayout()
        }

        // Every path ends here, so the map is flagged as changed and redrawn even when nothing was
        // written.
        map.isModified = true
        map.invalidate()
    }

    fun openEditor(parent:Branch){
        // Branches that are not selectable skip the unfold, selection and refresh, but are still
        // focused below.
        if(parent.isSelectable()) {
            // The branch is unfolded, so its new children are in view, and selected before arrows
            // and clouds are laid out again, so those layouts use the new structure.
            parent.collapsed = false

            parent.select()
            map.refreshAllArrows()
            map.layoutClouds()

            parent.refresh(true)
        }

        // Runs whether or not the branch was selectable, moving the activity's focus to it.
        MapEditActivity.focusElement(activity as MapEditActivity, parent, 60)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data != null) {
            if (resultCode == RESULT_OK) {
                when (requestCode) {
                    // speech recognition result
                    1 -> {
                        // Listening ends only when an OK result with data arrives; a cancelled or
                        // empty result leaves isListening as it was, and otherwise the top
                        // recognition candidate replaces the text.
                        isListening = false
                        val result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) as MutableList<String>
                        dialogView.findViewById<EditText>(R.id.editText).setText(result[0])
                    }
                }
            }
        }
    }

    var isListening = false
}
