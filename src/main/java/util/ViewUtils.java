package util;

import android.view.View;

import app.html.ConnectionUtil;

import java.util.regex.Pattern;

/**
 * View helpers of the editor toolbar under the name its listeners use; the work is done by
 * ConnectionUtil.
 */
public final class ViewUtils {
    /** The URL pattern (ConnectionUtil.URL_PATTERN). */
    public static final Pattern PATTERN = ConnectionUtil.URL_PATTERN;

    /**
     * Not instantiable; static helpers only.
     */
    private ViewUtils() {
    }

    /** Fades the tooltip view in, holds it and fades it out (ConnectionUtil.playFadeAnimation). */
    public static void showTooltip(View view) {
        ConnectionUtil.playFadeAnimation(view);
    }
}
