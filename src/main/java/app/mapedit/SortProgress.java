package app.mapedit;

import elrevo.gemmorg.MapEditActivity;
import elrevo.gemmorg.ui.ProgressBar;

/**
 * Progress of the auto mapping: the worker thread and the number of steps (one per node it adds).
 * Only the worker's own steps move the activity's progress bar.
 */
public final class SortProgress {
    public final MapEditActivity activity;
    public Thread worker;
    public int totalSteps;
    public int doneSteps;

    public SortProgress(MapEditActivity activity) {
        this.activity = activity;
    }

    /** Shows the bar with totalSteps as its maximum (main thread). */
    public final void begin() {
        // begin resets the count, so totalSteps has to be set before it; it becomes the bar
        // maximum.
        doneSteps = 0;
        ProgressBar bar = activity.getProgressBar();
        bar.setIndeterminate(false);
        bar.setMax(totalSteps);
        bar.setProgress(0);
        bar.show();
    }

    /** One step done; called from the thread that adds the node. */
    public final void advance() {
        // Steps from any other thread, or before worker is set, are ignored.
        if (worker == null || worker != Thread.currentThread()) {
            return;
        }
        // The count is copied to a final local so the posted update shows this step's value.
        final int done = ++doneSteps;
        activity.runOnUiThread(() -> activity.getProgressBar().setProgress(done));
    }

    /** Hides the bar (main thread). */
    public final void end() {
        activity.getProgressBar().hide();
    }
}
