/*
 * Timer task that advances a progress bar by one per run and wraps it to 0 once it reaches its
 * maximum.
 */
package app.ui;

import elrevo.gemmorg.ui.ProgressBar;

import java.util.TimerTask;

public final class ProgressTimerTask extends TimerTask {
    public final ProgressBar bar;

    public ProgressTimerTask(ProgressBar progressBar) {
        this.bar = progressBar;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public final void run() {
        ProgressBar progressBar = this.bar;
        // With max 100, a run at 99 sets 100 and the next run resets to 0, so the bar cycles.
        if (progressBar.getProgress() < progressBar.getMax()) {
            progressBar.setProgressOverride(progressBar.getProgress() + 1);
        } else {
            progressBar.setProgress(0);
        }
    }
}
