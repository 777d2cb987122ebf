/*
 * Wraps an ActionMode as a no-argument Kotlin function that ends that action mode when invoked.
 * The stored mode selects a branch in invoke, but every branch does the same thing: it finishes
 * the action mode if one was given and then returns Unit.
 */
package app.ui;

import androidx.appcompat.view.ActionMode;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CallbackAction implements Function0 {
    public final ActionMode callback;
    public final int mode;

    /**
     * callback may be null, and then invoking only returns Unit; i is stored as mode without any
     * range check, and unknown values fall to the default branch.
     */
    public CallbackAction(ActionMode callback, int i) {
        this.mode = i;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                ActionMode callback = this.callback;
                if (callback != null) {
                    callback.finish();
                }
                return Unit.INSTANCE;
            case 1:
                ActionMode callback2 = this.callback;
                if (callback2 != null) {
                    callback2.finish();
                }
                return Unit.INSTANCE;
            case 2:
                ActionMode callback3 = this.callback;
                if (callback3 != null) {
                    callback3.finish();
                }
                return Unit.INSTANCE;
            default:
                ActionMode callback4 = this.callback;
                if (callback4 != null) {
                    callback4.finish();
                }
                return Unit.INSTANCE;
        }
    }
}
