/*
 * Loads the preview bitmap of one stored map for a RecyclerImageView on a worker thread, then
 * posts the result to the main thread through BitmapDeliverTask. After a delay it may look in the
 * view's BitmapCache; otherwise it reads the map's .gmz file from the map directory. For staggered
 * grids it picks the largest embedded image, and for other layouts it takes the screenshot. call
 * always returns Unit: any exception is printed and then nothing is delivered.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.html.MapFiles;
import elrevo.gemmorg.ui.RecyclerImageView;

import java.io.File;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.jvm.internal.Ref;

public final class BitmapLoadTask implements Callable {
    public final long delayMs;
    public final boolean useCache;
    public final RecyclerImageView imageView;
    public final String key;
    public final Context context;
    public final RecyclerView.LayoutManager layoutManager;
    public final ViewFadeIn callback;

    public BitmapLoadTask(long delayMs, boolean useCache, RecyclerImageView recyclerImageView, String key, Activity activity, RecyclerView.LayoutManager layoutManager, ViewFadeIn viewFadeIn) {
        this.delayMs = delayMs;
        this.useCache = useCache;
        this.imageView = recyclerImageView;
        this.key = key;
        this.context = activity;
        this.layoutManager = layoutManager;
        this.callback = viewFadeIn;
    }

    @Override
    public final Object call() {
        Context context;
        RecyclerView.LayoutManager layoutManager;
        ViewFadeIn viewFadeIn;
        Bitmap readScreenshot;
        long delayMs = this.delayMs;
        context = this.context;
        layoutManager = this.layoutManager;
        viewFadeIn = this.callback;
        try {
            // An interrupt during this sleep lands in the outer catch, so nothing is read or
            // posted.
            Thread.sleep(delayMs);
            Ref.ObjectRef holder = new Ref.ObjectRef();
            boolean useCache = this.useCache;
            RecyclerImageView imageView = this.imageView;
            String key = this.key;
            try {
                // The cache is consulted only when useCache is false. With useCache true the file
                // is always read, because holder.element starts out null.
                if (!useCache) {
                    BitmapCache callback = imageView.callback;
                    holder.element = callback != null ? callback.getBitmap(key) : null;
                }
                if (holder.element == null) {
                    // The file name is the key plus .gmz, e.g. key "trip" reads trip.gmz in the
                    // map directory.
                    File file = new File(MapFiles.getMapDirectory(context), key + ".gmz");
                    if (layoutManager instanceof StaggeredGridLayoutManager) {
                        readScreenshot = MapFiles.readLargestImage(file);
                        // When a largest image exists, it is cropped by 8 pixels on each side
                        // starting at (8,8), e.g. 200x150 becomes 184x134. An image of 16 pixels
                        // or less in either dimension makes createBitmap throw; the inner catch
                        // swallows this, so nothing is posted. Without a largest image, the plain
                        // screenshot is used uncropped.
                        if (readScreenshot == null) {
                            readScreenshot = MapFiles.readScreenshot(file);
                        } else {
                            // Strip the 8 pixel border around the stored image
                            readScreenshot = Bitmap.createBitmap(readScreenshot, 8, 8, readScreenshot.getWidth() - 16, readScreenshot.getHeight() - 16);
                        }
                    } else {
                        readScreenshot = MapFiles.readScreenshot(file);
                    }
                    holder.element = readScreenshot;
                }
                // The holder is posted even when every read returned null, in which case
                // BitmapDeliverTask does nothing. The useCache flag is passed through as the
                // callback's success argument.
                new Handler(Looper.getMainLooper()).post(new BitmapDeliverTask(holder, imageView, key, viewFadeIn, useCache));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return Unit.INSTANCE;
    }
}
