/*
 * Shows a one-line search prompt in an alert dialog, reusing the typer layout's text field, mic
 * button and random-keyword button. onCreateDialog hands this dialog and a numeric action code to
 * a handler object for each of these: the field's editor action, the two buttons, and Done and
 * Cancel. It then opens the soft keyboard after a short delay. A speech result returned with
 * request code 0 replaces the field's text, and showRandomKeyword fills the field from a supplied
 * string.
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
import android.speech.RecognizerIntent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import elrevo.gemmorg.lite.R

class SearchDialog : BaseDialogFragment() {

    /**
     * Inflated once, on first access, from the hosting Activity; textField and onCreateDialog both
     * depend on it, so the fragment must be attached before either is used.
     */
    val dialogView: View by lazy { (activity as Activity).layoutInflater.inflate(R.layout.view_typer_dialog, null) }
    val textField: EditText by lazy { dialogView.findViewById<EditText>(R.id.editText)!! }
    var searchText: String = ""

    var callback: () -> Unit = {}

    /**
     * Runs when the search is confirmed (Done or the keyboard action), after searchText is set.
     */
    var pendingSelection: () -> Unit = {}

    /**
     * Puts a random keyword from the saved maps into the text field; an empty one changes nothing.
     */
    fun showRandomKeyword(s: String) {
        if (s.isNotEmpty()) {
            textField.setText(s)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        dialogSize = DialogSize.HORIZONTAL
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        builder.setView(dialogView)

        textField.setTextColor(Color.DKGRAY)
        textField.setOnEditorActionListener(EditorActionHandler(0, this))
        // Selects the whole current text so the first keystroke replaces it instead of appending.
        textField.setSelection(0, textField.length())
        dialogView.findViewById<View>(R.id.buttonMic)?.setOnClickListener(ClickHandler(this, 1))
        dialogView.findViewById<View>(R.id.buttonRandom)?.setOnClickListener(ClickHandler(this, 0))

        builder.setPositiveButton(R.string.done, ConfirmClickListener(this, 0))
        builder.setNegativeButton(R.string.cancel, ConfirmClickListener(this, 1))

        // The keyboard request waits 250 ms so the field is attached and focused by then; focus is
        // requested at once, but the keyboard only opens after the delay.
        Handler().postDelayed({
            val imm = textField.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(textField, 0)
        }, 250)
        textField.requestFocus()

        return builder.create()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data != null) {
            if (resultCode == RESULT_OK) {
                when (requestCode) {
                    // speech recognition result
                    0 -> {
                        val result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) as MutableList<String>
                        textField.setText(result[0])
                    }
                }
            }
        }
    }

    val defaultCallback: () -> Unit = {}
}
