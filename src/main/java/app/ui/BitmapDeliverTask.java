/*
 * Posted to the main thread by BitmapLoadTask to hand a loaded bitmap to a RecyclerImageView. The
 * bitmap arrives in a shared Ref.ObjectRef holder. When it is present, the task shows it, stores
 * it in the view's cache if the view has one, and calls the fade-in callback with the success
 * flag.
 */
package app.ui;

import android.graphics.Bitmap;

import elrevo.gemmorg.ui.RecyclerImageView;

import kotlin.jvm.internal.Ref;

public final class BitmapDeliverTask implements Runnable {
    public final Ref.ObjectRef result;
    public final RecyclerImageView imageView;
    public final String key;
    public final ViewFadeIn callback;
    public final boolean success;

    public BitmapDeliverTask(Ref.ObjectRef resultHolder, RecyclerImageView recyclerImageView, String key, ViewFadeIn viewFadeIn, boolean success) {
        this.result = resultHolder;
        this.imageView = recyclerImageView;
        this.key = key;
        this.callback = viewFadeIn;
        this.success = success;
    }

    @Override
    public final void run() {
        Bitmap bitmap;
        bitmap = (Bitmap) this.result.element;
        // A null bitmap means loading produced nothing, so the view, the cache and the callback
        // are all left untouched.
        if (bitmap != null) {
            RecyclerImageView recyclerImageView = this.imageView;
            recyclerImageView.setImageBitmap(bitmap);
            BitmapCache callback = recyclerImageView.callback;
            if (callback != null) {
                callback.putBitmap(this.key, bitmap);
            }
            this.callback.invoke(this.success);
        }
    }
}
