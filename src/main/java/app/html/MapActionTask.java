package app.html;

import app.ui.RestoreConfirmDialogFragment;
import app.ui.TagSelectDialog;

import core.Unit;

import coroutines.CoroutineDispatchers;
import coroutines.CoroutineLauncher;
import coroutines.DefaultDispatcher;

import app.element.Element;

import functions.ValueSupplier;

import elrevo.gemmorg.MapEditActivity;
import elrevo.gemmorg.MapManageActivity;

import scheduling.CoroutineContextKey;
import scheduling.CoroutineDispatcher;

/**
 * Runs one of two actions chosen by taskId. The three arguments are positional and must match the
 * casts in that branch, or get() throws ClassCastException.
 */
public final class MapActionTask implements ValueSupplier {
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

                // Task 0 starts a coroutine with the activity, the map file name and the restore
                // dialog.
                MapTaskCoroutine coroutine = new MapTaskCoroutine(activity, mapFileName, fragment, null, task);
                CoroutineDispatcher dispatcher = CoroutineDispatchers.INSTANCE;
                CoroutineLauncher.launch(CoroutineLauncher.createScope(CoroutineContextKey.Key), null, coroutine, 3);
                return returnValue;

            // Every other taskId runs the tag-dialog coroutine, always with coroutine id 5.
            default:
                TagSelectDialog tagSelectDialog = (TagSelectDialog) param1;
                MapEditActivity activity2 = (MapEditActivity) param2;
                Element element = (Element) param3;

                int e_flags = MapEditActivity.DEFAULT_FLAGS;
                CoroutineDispatcher cpuDispatcher = CoroutineDispatchers.INSTANCE;
                MapTaskCoroutine task_Coroutine = new MapTaskCoroutine(tagSelectDialog, activity2, element, null, 5);
                CoroutineLauncher.launch(DefaultDispatcher.INSTANCE, cpuDispatcher, task_Coroutine, 2);
                return returnValue;

        }


    }
}
