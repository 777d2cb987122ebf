/*
 * Builds a dialog for editing a tag name, with an edit field prefilled from the "tagName"
 * argument, mic and archive buttons, and Done and Cancel. The soft keyboard opens shortly after
 * the dialog is shown. A speech recognition result with request code 1 replaces the field's text.
 */
package app.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.speech.RecognizerIntent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import elrevo.gemmorg.lite.R

/** The rename-tag dialog is this dialog. */
typealias RenameTagDialog = VoiceInputDialogFragment

class VoiceInputDialogFragment : BaseDialogFragment() {
    val dialogView: View by lazy { layoutInflater.inflate(R.layout.edit_text_dialog, null) }
    /**
     * Built on first access, which is the requestFocus call in onCreateDialog. A missing argument
     * leaves hint and text empty, and the whole text is selected so typing replaces it.
     */
    val editText: EditText by lazy {
        val editText = dialogView.findViewById<EditText>(R.id.editText)!!
        val tagName = arguments?.getString("tagName") ?: ""
        editText.setTextColor(Color.DKGRAY)
        editText.setOnEditorActionListener(EditorActionHandler(1, this))
        editText.hint = tagName
        editText.setText(tagName)
        editText.setSelection(0, editText.length())
        editText
    }
    var cancelListener: () -> Unit = { }
    val dismissListener: () -> Unit = { }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialogSize = DialogSize.HORIZONTAL
        val builder = AlertDialog.Builder(requireActivity())
        builder.setView(dialogView)
        
        dialogView.findViewById<View>(R.id.buttonMic).setOnClickListener(InputButtonListener(this, 0))
        dialogView.findViewById<View>(R.id.buttonArchive).setOnClickListener(InputButtonListener(this, 1))
        
        builder.setPositiveButton(R.string.done, VoiceInputButtonListener(this, 0))
        builder.setNegativeButton(R.string.cancel, VoiceInputButtonListener(this, 1))
        
        // Open the soft keyboard once the dialog is shown
        Handler().postDelayed({
            val inputMethodManager = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(editText, 0)
        }, 250)
        // Focus is requested now, before the delayed task, so the field already has focus when
        // showSoftInput runs 250 ms later.
        editText.requestFocus()
        return builder.create()
    }

    override fun onCancel(dialog: DialogInterface) {
        dismissListener()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an OK result with data for request code 1 is taken, and the first entry of the
        // results list fills the field.
        if (data != null && resultCode == Activity.RESULT_OK && requestCode == 1) {
            val matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) as MutableList<String>
            dialogView.findViewById<EditText>(R.id.editText).setText(matches[0])
        }
    }
}
