/*
 * Clickable text span that, when tapped, asks its host MapEditActivity to open the map named by
 * its keyword, passing an empty string as the second argument. If the host is any other activity
 * type, the click does nothing.
 */
package app.ui;

import android.app.Activity;
import android.text.style.ClickableSpan;
import android.view.View;

import elrevo.gemmorg.MapEditActivity;

import kotlin.jvm.internal.Intrinsics;

public final class KeywordSpan extends ClickableSpan {
    public final Activity activity;
    public final String keyword;

    public KeywordSpan(Activity mActivity, String keyword) {
        // Both arguments must be non-null; Intrinsics throws at construction otherwise.
        Intrinsics.checkNotNullParameter(mActivity, "mActivity");
        Intrinsics.checkNotNullParameter(keyword, "keyword");
        this.activity = mActivity;
        this.keyword = keyword;
    }

    @Override
    public final void onClick(View view) {
        Intrinsics.checkNotNullParameter(view, "widget");
        Activity activity = this.activity;
        MapEditActivity mapEditActivity;
        if (activity instanceof MapEditActivity) {
            mapEditActivity = (MapEditActivity) activity;
        } else {
            mapEditActivity = null;
        }
        if (mapEditActivity != null) {
            mapEditActivity.openMap(this.keyword, "");
        }
    }
}
