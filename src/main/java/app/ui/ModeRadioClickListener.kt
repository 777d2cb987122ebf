/*
 * Handles a tap on a restore mode choice: mode 0 stores "overwrite" with its explanation, and any
 * other value stores "merge".
 */
package app.ui

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import elrevo.gemmorg.lite.R

class ModeRadioClickListener(
    val owner: RestoreConfirmDialogFragment,
    val explanationView: TextView,
    val mode: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Either case enables the positive button (-1 is BUTTON_POSITIVE), which the restore
        // dialog disables in onStart until a mode is picked.
        when (mode) {
            0 -> {
                owner.selectedMode = "overwrite"
                explanationView.setText(R.string.overwrite_mode)
                (owner.dialog as AlertDialog).getButton(-1).setEnabled(true)
            }
            else -> {
                owner.selectedMode = "merge"
                explanationView.setText(R.string.merge_mode)
                (owner.dialog as AlertDialog).getButton(-1).setEnabled(true)
            }
        }
    }
}
