/*
 * A link span that opens url through an ACTION_VIEW intent started from activity. When no app can
 * handle the intent, it shows a short toast instead.
 */
package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

/**
 * User has clicked link
 */
public final class ExternalLinkSpan extends URLSpan {

    /**
     * onClick parses this field, so it must hold the link to open.
     */
    public String url;

    /**
     * Must be set before any click, because onClick starts the intent from it.
     */
    public Activity activity;

    public void onClick(View widget) {
        Activity activity = this.activity;
        Intrinsics.checkNotNullParameter(widget, "widget");
        try {
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(this.url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No browser found to open the link", Toast.LENGTH_SHORT).show();
        }
    }

    public ExternalLinkSpan(String str) {
        super(str);
    }
}
