package app.html;

import elrevo.gemmorg.map.Map;
import elrevo.gemmorg.ui.ProgressBar;

/**
 * What MapXmlHandler reports to while it reads a map file: the map being filled, the progress bar
 * that counts the nodes and whether that bar is used at all.
 */
public final class ParseState {
    public final boolean showProgress;
    public final Map map;
    public final ProgressBar progressBar;

    public ParseState(Map map, ProgressBar progressBar, boolean showProgress) {
        // Without a bar, showProgress is always false, so finish never touches a null progressBar.
        this.showProgress = showProgress && progressBar != null;
        this.map = map;
        this.progressBar = progressBar;
    }

    /**
     * Called once the whole file is parsed: the bar shows the parse as done.
     */
    public void finish() {
        if (showProgress) {
            // The bar jumps to its max even when fewer nodes were counted.
            progressBar.setProgressOverride(progressBar.getMax());
        }
    }
}
