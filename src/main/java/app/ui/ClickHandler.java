package app.ui;

import android.content.Intent;
import android.view.View;

import app.background.StatsExportJob;

import async.CoroutineDispatchers;
import async.CoroutineLauncher;

/**
 * Variant 0 starts the export job in the background; any other variant starts speech recognition.
 */
public final class ClickHandler implements View.OnClickListener {
    public final int variant;
    public final SearchDialog dialog;

    public ClickHandler(SearchDialog searchDialog, int variant) {
        this.variant = variant;
        this.dialog = searchDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int variant = this.variant;
        SearchDialog searchDialog = this.dialog;
        switch (variant) {
            case 0:
                // The final 3 is passed through to CoroutineLauncher.launch unexplained.
                CoroutineLauncher.launch(CoroutineLauncher.scopeOf(CoroutineDispatchers.dispatcher), null, new StatsExportJob(searchDialog, null, 2), 3);
                return;
            default:
                searchDialog.getClass();
                // If no speech recogniser is available, the start request throws; that is logged
                // and the click is ignored.
                try {
                    Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                    intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                    searchDialog.T(0, intent);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
        }
    }
}
