/*
 * A suspend lambda whose index picks the step it runs. Indexes 0 and 1 both turn swipe-refresh on,
 * and any other index refreshes the fragment's list. The refresh redraws all items without
 * animation, fixes column width, fades the RecyclerView in through animateFade and turns
 * swipe-refresh off. It prints any exception instead of rethrowing. invoke builds a fresh copy
 * through create and runs its invokeSuspend directly.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import kotlinx.coroutines.CoroutineScope;
import elrevo.gemmorg.ui.RecyclerViewFragment;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * Refresh items
 */
public final class RecyclerRefreshCoroutine extends SuspendLambda implements Function2 {

    public final RecyclerViewFragment fragment;

    /**
     * Passed to every copy made by create, so a copy runs the same branch as its source.
     */
    public final int index;

    public RecyclerRefreshCoroutine(RecyclerViewFragment fragment, Continuation completion, int i) {
        super(2, completion);
        index = i;
        this.fragment = fragment;
    }

    @Override
    public Object invoke(Object object, Object object2) {
        CoroutineScope coroutineScope = (CoroutineScope)object;
        Continuation continuation = (Continuation)object2;

        // Each branch builds a copy with the same index and runs it at once; no step suspends, so
        // Unit is returned right away.
        Unit result = switch (index) {
            case 0 -> {
                RecyclerRefreshCoroutine result2 = (RecyclerRefreshCoroutine) create(coroutineScope, continuation);
                Unit isCurrent = Unit.INSTANCE;
                result2.invokeSuspend(isCurrent);
                yield isCurrent;
            }
            case 1 -> {
                RecyclerRefreshCoroutine result3 = (RecyclerRefreshCoroutine) create(coroutineScope, continuation);
                Unit isCurrent2 = Unit.INSTANCE;
                result3.invokeSuspend(isCurrent2);
                yield isCurrent2;
            }
            default -> {
                RecyclerRefreshCoroutine result4 = (RecyclerRefreshCoroutine) create(coroutineScope, continuation);
                Unit isCurrent3 = Unit.INSTANCE;
                result4.invokeSuspend(isCurrent3);
                yield isCurrent3;
            }
        };

        return result;
    }

    @Override
    public Continuation create(Object value, Continuation completion) {
        // The scope value is ignored; only the fragment, completion and index go into the new
        // instance.
        return switch (index) {
            case 0 -> new RecyclerRefreshCoroutine(fragment, completion, 0);
            case 1 -> new RecyclerRefreshCoroutine(fragment, completion, 1);
            default -> new RecyclerRefreshCoroutine(fragment, completion, 2);
        };
    }

    @Override
    public Object invokeSuspend(Object result) {
        RecyclerViewFragment fragment = this.fragment;
        Unit isCurrent = Unit.INSTANCE;
        int index = this.index;

        switch (index) {
            case 0 -> {
                // Rethrows when the resume value carries a failure, before any UI work.
                ResultKt.throwOnFailure(result);
                fragment.setSwipeRefreshing(true);
                return isCurrent;
            }
            case 1 -> {
                ResultKt.throwOnFailure(result);
                fragment.setSwipeRefreshing(true);
                return isCurrent;
            }
            default -> {
                ResultKt.throwOnFailure(result);

                // Any exception here, including the uninitialized-property ones below, is caught
                // and printed. A failure before setSwipeRefreshing(false) therefore leaves the
                // refresh indicator as it was.
                try {
                    MapListAdapter adapter = fragment.mAdapter;
                    if (adapter == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                    }

                    adapter.notifyDataSetChangedWithNoAnimation();
                    fragment.setFixedColumnWidth(true);

                    RecyclerView recyclerView = fragment.mRecyclerView;
                    if (recyclerView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
                    }

                    RecyclerViewFragment.animateFade(600, recyclerView, true);
                    fragment.setSwipeRefreshing(false);
                } catch (Exception error) {
                    error.printStackTrace();
                }

                return isCurrent;
            }
        }
    }
}
