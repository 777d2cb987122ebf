/*
 * Bridges a no-argument callback to background coroutines: get() launches a MapTaskCoroutine and
 * returns at once without waiting for it. Id 0 hands it the manage activity, a map file name and
 * the restore confirm dialog, and runs it on the IO dispatcher. Any other id hands it the tag
 * dialog, the edit activity and the element, with id 5, on the Default dispatcher.
 */
package app.html;

import app.ui.RestoreConfirmDialogFragment;
import app.ui.TagSelectDialog;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import app.element.Element;

import kotlin.jvm.functions.Function0;

import elrevo.gemmorg.MapEditActivity;
import elrevo.gemmorg.MapManageActivity;

import kotlinx.coroutines.CoroutineDispatcher;

/**
 * Runs one of two actions chosen by taskId. The three arguments are positional and must match the
 * casts in that branch, or get() throws ClassCastException. As a Function0, invoke() runs get().
 */
public final class MapActionTask implements Function0<Unit> {
    public final int taskId;
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;

    public MapActionTask(Object first, Object second, Object third, int taskId) {
        this.taskId = taskId;
        this.firstArg = first;
        this.secondArg = second;
        this.thirdArg = third;
    }

    @Override
    public final Unit invoke() {
        get();
        return Unit.INSTANCE;
    }

    public final Object get() {
        int task = this.taskId;
        Unit returnValue = Unit.INSTANCE;
        Object param3 = this.thirdArg;
        Object param2 = this.secondArg;
        Object param1 = this.firstArg;
        switch (task){
            case 0:
                MapManageActivity activity = (MapManageActivity) param1;
                String mapFileName = (String) param2;
                RestoreConfirmDialogFragment fragment = (RestoreConfirmDialogFragment) param3;

                // Each launch makes a new scope with no parent job, so nothing here can cancel or
                // await the coroutine.
                MapTaskCoroutine coroutine = new MapTaskCoroutine(activity, mapFileName, fragment, null, task);
                CoroutineDispatcher dispatcher = Dispatchers.getIO();
                BuildersKt.launch(CoroutineScopeKt.CoroutineScope(dispatcher), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, coroutine);
                return returnValue;

            default:
                TagSelectDialog tagSelectDialog = (TagSelectDialog) param1;
                MapEditActivity editActivity = (MapEditActivity) param2;
                Element element = (Element) param3;

                CoroutineDispatcher cpuDispatcher = Dispatchers.getDefault();
                // The id given is 5 whatever this.taskId is, so every non-zero id starts the same
                // coroutine job.
                MapTaskCoroutine tagCoroutine = new MapTaskCoroutine(tagSelectDialog, editActivity, element, null, 5);
                BuildersKt.launch(CoroutineScopeKt.CoroutineScope(cpuDispatcher), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, tagCoroutine);
                return returnValue;

        }


    }
}
