/*
 * Handles clicks on two buttons of a SearchDialog, chosen by variant: 0 starts a background job on
 * the default dispatcher, and any other value launches the platform speech recogniser. The dialog
 * is held only to hand it to the job or to start the recognition activity from it.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.background.StatsExportJob;
import elrevo.gemmorg.lite.R;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class ClickHandler implements View.OnClickListener {
    public final int variant;
    public final SearchDialog dialog;

    /**
     * variant picks the branch in onClick; only 0 is special, and every other value means speech
     * input.
     */
    public ClickHandler(SearchDialog searchDialog, int variant) {
        this.variant = variant;
        this.dialog = searchDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int variant = this.variant;
        SearchDialog searchDialog = this.dialog;
        switch (variant) {
            // Each click builds a new scope that is not stored anywhere, so nothing here cancels
            // the job if the dialog closes first.
            case 0:
                // Case 2 of the job picks a random keyword of the saved maps for the text field.
                BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StatsExportJob(2, searchDialog));
                return;
            default:
                // getClass() acts only as a null check: it throws NullPointerException if the
                // dialog is null, before the intent is built.
                searchDialog.getClass();
                // If no speech recogniser is available, the start request throws; that is logged
                // and the user is told.
                try {
                    Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                    intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                    // The recogniser's answer returns to the dialog's onActivityResult under
                    // request code 0.
                    searchDialog.startActivityForResult(intent, 0);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    // The toast uses the clicked view's context.
                    Toast.makeText(view.getContext(), R.string.speech_unavailable, Toast.LENGTH_SHORT).show();
                    return;
                }
        }
    }
}
