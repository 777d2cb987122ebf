/*
 * A coroutine body that refreshes each listed map id in the fragment once maps have changed. It
 * then updates the host activity's toolbar title, redraws the adapter without animation, stops the
 * swipe refresh, and finishes the action mode if one was given. The branch value selects between
 * two variants that differ only in the order of the last two steps. invoke builds a fresh copy
 * bound to the given continuation and runs it at once. The body has no suspension point, so it
 * completes synchronously and returns Unit.
 */
package app.ui;

import androidx.appcompat.view.ActionMode;

import elrevo.gemmorg.MapManageActivity;
import elrevo.gemmorg.ui.RecyclerViewFragment;

import java.util.Iterator;
import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

public final class RemoveMapsContinuation extends SuspendLambda implements Function2 {
    /**
     * Runs a new instance made by create rather than this one. Unit is returned whatever
     * invokeSuspend produces.
     */
    @Override
    public final Object invoke(Object scope, Object o) {
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        RemoveMapsContinuation continuation = (RemoveMapsContinuation) create(coroutineScope, (Continuation) o);
        Unit unit = Unit.INSTANCE;
        continuation.invokeSuspend(unit);
        return unit;
    }

    /**
     * 0 selects the first variant. create maps every other value to 1.
     */
    public final int branch;
    public final List mapIds;
    public final RecyclerViewFragment recyclerFragment;
    /**
     * May be null, in which case no action mode is finished.
     */
    public final ActionMode onDone;

    public RemoveMapsContinuation(List list, RecyclerViewFragment fragment,
                                  ActionMode selectionMode, Continuation continuation, int i1) {
        // Arity 2 matches the Function2 call shape of a scope plus a continuation.
        super(2, continuation);
        this.branch = i1;
        this.mapIds = list;
        this.recyclerFragment = fragment;
        this.onDone = selectionMode;
    }

    @Override
    public final Continuation create(Object o, Continuation continuation) {
        ActionMode onDone = this.onDone;

        // The copy keeps the ids, the fragment, the action mode and the variant. Only the
        // continuation differs.
        switch (this.branch) {
            case 0: {
                RemoveMapsContinuation copy = new RemoveMapsContinuation(this.mapIds, this.recyclerFragment,
                        onDone, continuation, 0);
                return copy;
            }
            default: {
                RemoveMapsContinuation copy = new RemoveMapsContinuation(this.mapIds, this.recyclerFragment,
                        onDone, continuation, 1);
                return copy;
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object o) {
        switch (this.branch) {
            case 0:
                // Rethrows if the resumed result is a failure. It sits outside the try, so that
                // error propagates instead of being printed.
                ResultKt.throwOnFailure(o);
                try {
                    Iterator it = this.mapIds.iterator();
                    while (it.hasNext()) {
                        // All items are updated before the adapter is notified, so a single redraw
                        // reflects every change.
                        this.recyclerFragment.updateItem((String)it.next());
                    }
                    MapManageCallback callback = this.recyclerFragment.mCallback;
                    // A missing callback throws UninitializedPropertyAccessException. The catch
                    // below prints it and skips every later step.
                    if (callback == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mCallback");
                        throw null;
                    }

                    ((MapManageActivity) callback).refreshToolbarTitle();
                    MapListAdapter adapter = this.recyclerFragment.mAdapter;
                    if (adapter == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                        throw null;
                    }

                    adapter.notifyDataSetChangedWithNoAnimation();
                    // Variant 0 stops the refresh indicator before finishing the action mode.
                    this.recyclerFragment.setSwipeRefreshing(false);
                    if (this.onDone != null) {
                        this.onDone.finish();
                    }
                } catch (Exception ex) {
                    // Any exception stops the remaining steps, so a later step such as stopping
                    // the refresh is skipped.
                    ex.printStackTrace();
                }

                return Unit.INSTANCE;
            default:
                ResultKt.throwOnFailure(o);
                try {
                    Iterator it = this.mapIds.iterator();
                    while (it.hasNext())
                        this.recyclerFragment.updateItem((String)it.next());
                    MapManageCallback callback = this.recyclerFragment.mCallback;
                    if (callback == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mCallback");
                        throw null;
                    }

                    ((MapManageActivity) callback).refreshToolbarTitle();
                    MapListAdapter adapter = this.recyclerFragment.mAdapter;
                    if (adapter == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                        throw null;
                    }

                    adapter.notifyDataSetChangedWithNoAnimation();
                    // Variant 1 finishes the action mode before stopping the refresh indicator.
                    if (this.onDone != null) {
                        this.onDone.finish();
                    }

                    this.recyclerFragment.setSwipeRefreshing(false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return Unit.INSTANCE;
        }
    }
}
