/*
 * Shows a full-screen, title-less dialog that lists suggestions for the "keyword" argument. The
 * list starts with an empty SuggestionAdapter and a spinning progress bar. A coroutine in the
 * fragment's lifecycleScope then runs suggestLoadMore, which fills the adapter and hides the bar.
 * The coroutine is cancelled if the fragment is destroyed first.
 */
package app.ui

import android.app.Dialog
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Window
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import elrevo.gemmorg.MapEditActivity
import elrevo.gemmorg.lite.R
import kotlinx.coroutines.launch

class MoreSuggestionsDialog : BaseDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialogSize = DialogSize.FULL
        val keyword: String? = arguments?.getString("keyword")
        // The host must be a MapEditActivity; any other host makes this cast throw.
        val activity = activity as MapEditActivity
        val dialog = Dialog(activity)
        val window = dialog.getWindow()
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.more_suggestions_dialog)
        val recyclerView = dialog.findViewById<RecyclerView>(R.id.listView)
        recyclerView?.layoutManager = LinearLayoutManager(activity)
        val adapter = SuggestionAdapter(activity)
        recyclerView?.adapter = adapter
        // The launch returns at once, so the dialog is returned and shown while suggestions load
        // in the background.
        lifecycleScope.launch {
            suggestLoadMore(
                adapter,
                dialog,
                activity,
                keyword
            )
        }
        val progressBar = dialog.findViewById<ProgressBar>(R.id.progressBar)
        progressBar?.indeterminateDrawable?.setColorFilter(
            activity.getColor(R.color.secondary),
            PorterDuff.Mode.SRC_IN
        )
        return dialog
    }
}
