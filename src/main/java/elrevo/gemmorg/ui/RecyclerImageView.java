/*
 * An image view for list rows that holds the Future of its thumbnail load, the path it shows and
 * an adapter reference, and that takes its bitmap cache from the hosting context when that context
 * implements one.
 */
package elrevo.gemmorg.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.ui.BitmapCache;
import app.ui.MapListAdapter;

import java.util.concurrent.Future;

import kotlin.jvm.internal.Intrinsics;

public final class RecyclerImageView extends AppCompatImageView {
    public final BitmapCache callback;

    public String currentPath;

    public Future loadFuture;

    public MapListAdapter mAdapter;


    public RecyclerImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs, 0);
        Intrinsics.checkNotNullParameter(context, "context");

        // callback is null whenever the context is not a BitmapCache, so code using it must check
        // for null.
        callback = context instanceof BitmapCache ? (BitmapCache) context : null;
    }

    /**
     * True while a thumbnail load started for this view has not finished yet.
     */
    public boolean isFileLoading() {
        return loadFuture != null && !loadFuture.isDone();
    }
}
