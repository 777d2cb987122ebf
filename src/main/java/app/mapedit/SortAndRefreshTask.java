/*
 * Repositions a branch through the map's sort module while holding the activity's sortLock. Every
 * UI step is posted to the main looper, so call is meant to run on a worker thread. Before
 * sorting, it can post snapshot mode on; afterwards, it can post the refresh task and always posts
 * the callback.
 */
package app.mapedit;

import android.os.Handler;
import android.os.Looper;

import app.branch.Branch;
import elrevo.gemmorg.MapEditActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Task that repositions a branch through the map's sort module under the sort lock
 * and then posts follow-up work, including the given callback, to the main thread.
 */
public final class SortAndRefreshTask implements Callable {
    public final boolean showProgress;
    public final MapEditActivity activity;
    public final boolean refreshOnDone;
    public final Branch node;
    public final int index;
    public final boolean resortIfNeeded;
    public final Function0<Unit> callback;

    public SortAndRefreshTask(boolean showProgress, MapEditActivity activity, boolean refreshOnDone, Branch node, int index, boolean resortIfNeeded, Function0<Unit> callback) {
        this.showProgress = showProgress;
        this.activity = activity;
        this.refreshOnDone = refreshOnDone;
        this.node = node;
        this.index = index;
        this.resortIfNeeded = resortIfNeeded;
        this.callback = callback;
    }

    @Override
    public Object call() {
        Branch nodeToSort = this.node;
        int newIndex = this.index;
        boolean _showProgress = this.showProgress;
        MapEditActivity mapActivity = this.activity;
        // Snapshot mode is turned on by a post rather than directly, so it may take effect after
        // sorting has begun.
        if (_showProgress) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new MapEditDelayedTask(mapActivity, 1));
        }
        ReentrantLock sortLock = mapActivity.sortLock;
        // The lock is taken before the try and released in finally, so an exception from
        // reposition still unlocks and then propagates out of call, skipping all the posts below.
        sortLock.lock();
        try {
            mapActivity.getMap().getSortModule().reposition(nodeToSort, newIndex);
            // balanceBranch is called only when resortIfNeeded is set; a true result repeats the
            // reposition with the same index.
            if (this.resortIfNeeded && MapEditActivity.balanceBranch(nodeToSort)) {
                mapActivity.getMap().getSortModule().reposition(nodeToSort, newIndex);
            }
        } finally {
            sortLock.unlock();
        }
        // Task 2 turns snapshot mode off and unlocks scrolling; it is posted only when
        // refreshOnDone is set, whatever showProgress was.
        if (this.refreshOnDone) {
            new Handler(Looper.getMainLooper()).post(new MapEditDelayedTask(mapActivity, 2));
        }
        // Posted after task 2 to the same looper queue, so it runs after task 2; a null callback
        // makes this post do nothing.
        new Handler(Looper.getMainLooper()).post(() -> { if (this.callback != null) this.callback.invoke(); });
        return Unit.INSTANCE;
    }
}
