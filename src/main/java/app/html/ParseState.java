package app.html;

import elrevo.gemmorg.map.Map;
import elrevo.gemmorg.ui.ProgressBar;

/**
 * What MapXmlHandler reports to while it reads a map file: the map being filled (b), the progress
 * bar that counts the nodes (c) and whether that bar is used at all (a).
 */
public final class ParseState {
    public final boolean a;
    public final Map b;
    public final ProgressBar c;

    public ParseState(Map map, ProgressBar progressBar, boolean showProgress) {
        this.a = showProgress && progressBar != null;
        this.b = map;
        this.c = progressBar;
    }

    /**
     * Called once the whole file is parsed: the bar shows the parse as done.
     */
    public void e() {
        if (a) {
            c.setProgressOverride(c.getMax());
        }
    }
}
