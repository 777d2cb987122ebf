package app.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.TextView
import elrevo.gemmorg.lite.R

/**
 * Restore confirmation where the user picks overwrite or merge; selectedMode stays null until a
 * radio is clicked.
 */
class RestoreConfirmDialogFragment : BaseDialogFragment() {
    var selectedMode: String? = null
    val pendingSelections: () -> Unit = { }
    var resultListener: () -> Unit = { }

    /** The chosen mode under the name the restore job reads it by. */
    val restoreMode: String? get() = selectedMode

    /** The OK action under the name the restore starter sets it by. */
    var onConfirmed: () -> Unit
        get() = resultListener
        set(value) {
            resultListener = value
        }

    /**
     * Runs after super so the disabled state is applied once the dialog buttons exist, and a mode
     * must be picked before OK.
     */
    override fun onStart() {
        super.onStart()
        // The positive button stays disabled until a restore mode is chosen
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        val dialogView = requireActivity().getLayoutInflater().inflate(R.layout.restore_confirm_dialog, null)
        
        builder.setView(dialogView)
        builder.setPositiveButton(R.string.ok, RestoreConfirmButtonListener(this, 0))
        builder.setNegativeButton(R.string.cancel, RestoreConfirmButtonListener(this, 1))
        
        val explanationView = dialogView.findViewById<TextView>(R.id.textViewExplanation)!!
        // Each radio gets its own listener carrying its mode number and the shared explanation
        // view.
        dialogView.findViewById<TextView>(R.id.radioButtonOverwrite)!!.setOnClickListener(ModeRadioClickListener(this, explanationView, 0))
        dialogView.findViewById<TextView>(R.id.radioButtonMerge)!!.setOnClickListener(ModeRadioClickListener(this, explanationView, 1))
        
        return builder.create()
    }
}
