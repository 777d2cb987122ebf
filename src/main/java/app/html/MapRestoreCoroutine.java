package app.html;

import android.widget.Toast;

import kotlin.coroutines.Continuation;

import kotlin.Unit;

import kotlinx.coroutines.CoroutineScope;

import kotlin.jvm.functions.Function2;

import elrevo.gemmorg.MapManageActivity;
import elrevo.gemmorg.lite.R;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.ResultKt;

/**
 * Two steps around a restore: taskId 0 turns the refresh indicator on, and any other id reloads
 * the maps and turns it off; 2 reports a failed restore instead of a finished one.
 */
public final class MapRestoreCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int taskId;
    public final MapManageActivity activity;

    public MapRestoreCoroutine(MapManageActivity activity, Continuation continuation, int taskId) {
        super(2, continuation);
        this.taskId = taskId;
        this.activity = activity;
    }

    /**
     * Runs the copied body at once and always reports Unit, whatever invokeSuspend returns.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        int task = this.taskId;
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        Continuation continuation = (Continuation) obj2;

        switch (task){

            case 0:
                MapRestoreCoroutine coroutine = (MapRestoreCoroutine) create(coroutineScope, continuation);
                coroutine.invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;

            default:
                MapRestoreCoroutine reloadCoroutine = (MapRestoreCoroutine) create(coroutineScope, continuation);
                reloadCoroutine.invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
        }
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        switch (taskId){
            case 0:
                return new MapRestoreCoroutine(activity, completion, 0);

            default:
                // Any non-zero id keeps its value, which still selects the reload step.
                return new MapRestoreCoroutine(activity, completion, taskId);
        }
    }

    /**
     * Runs the step at once on the calling thread, which must be the main thread.
     */
    public final Object run() {
        return invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int task = this.taskId;
        switch (task){

            case 0:
                // Shows the refresh indicator while the restore runs.
                ResultKt.throwOnFailure(result);
                activity.getRecyclerViewFragment().setSwipeRefreshing(true);
                break;

            default:
                // Reloads the maps after the restore and hides the indicator again.
                ResultKt.throwOnFailure(result);
                try {
                    // The list is reset before the toast and before the indicator is cleared. If
                    // reset throws, the indicator stays on and the error is only printed.
                    activity.reset();
                    Toast.makeText(activity, task == 2 ? R.string.restore_failed : R.string.restored, Toast.LENGTH_SHORT).show();
                    activity.getRecyclerViewFragment().setSwipeRefreshing(false);
                    // System.gc() is only a request; the runtime may ignore it.
                    System.gc();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
        }
        return Unit.INSTANCE;
    }
}
