package app.mapedit;

import e8.u_2;
import elrevo.gemmorg.MapEditActivity;
import i7.k_2;
import l7.c_2;
import n7.h_2;
import u7.p_2;
import y4.b_2;

/**
 * Coroutine bodies run for {@link MapEditActivity}.
 */
public final class MapEditCoroutine extends h_2 implements p_2 {
    /**
     * 0 adds an empty text element, 1 and 2 refresh the undo module, 3 and 4 turn snapshot mode on
     * and off, and any other value redraws the map.
     */
    public final int index;
    public final MapEditActivity activity;

    public MapEditCoroutine(MapEditActivity activity, c_2 completion, int index) {
        super(2, completion);
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final Object h(Object scope, Object completion) {
        u_2 coroutineScope = (u_2) scope;
        c_2 continuation = (c_2) completion;
        switch (this.index) {
            case 0: {
                MapEditCoroutine coroutine = (MapEditCoroutine) k(coroutineScope, continuation);
                k_2 unit = k_2.a;
                coroutine.n(unit);
                return unit;
            }
            case 1: {
                MapEditCoroutine coroutine = (MapEditCoroutine) k(coroutineScope, continuation);
                k_2 unit = k_2.a;
                coroutine.n(unit);
                return unit;
            }
            case 2: {
                MapEditCoroutine coroutine = (MapEditCoroutine) k(coroutineScope, continuation);
                k_2 unit = k_2.a;
                coroutine.n(unit);
                return unit;
            }
            case 3: {
                MapEditCoroutine coroutine = (MapEditCoroutine) k(coroutineScope, continuation);
                k_2 unit = k_2.a;
                coroutine.n(unit);
                return unit;
            }
            case 4: {
                MapEditCoroutine coroutine = (MapEditCoroutine) k(coroutineScope, continuation);
                k_2 unit = k_2.a;
                coroutine.n(unit);
                return unit;
            }
            default: {
                MapEditCoroutine coroutine = (MapEditCoroutine) k(coroutineScope, continuation);
                k_2 unit = k_2.a;
                coroutine.n(unit);
                return unit;
            }
        }
    }

    @Override
    public final c_2 k(Object value, c_2 completion) {
        // Indexes above 4 are normalised to 5; any of them still runs the redraw branch.
        switch (this.index) {
            case 0:
                return new MapEditCoroutine(this.activity, completion, 0);
            case 1:
                return new MapEditCoroutine(this.activity, completion, 1);
            case 2:
                return new MapEditCoroutine(this.activity, completion, 2);
            case 3:
                return new MapEditCoroutine(this.activity, completion, 3);
            case 4:
                return new MapEditCoroutine(this.activity, completion, 4);
            default:
                return new MapEditCoroutine(this.activity, completion, 5);
        }
    }

    @Override
    public final Object n(Object result) {
        switch (this.index) {
            case 0:
                // b_2.A is called on the incoming result before any work in every branch.
                b_2.A(result);
                int flags = MapEditActivity.DEFAULT_FLAGS;
                // Adds an empty text element with no extra data, using false for the last flag.
                this.activity.addTextElement("", null, false);
                return k_2.a;
            case 1:
                b_2.A(result);
                // Cases 1 and 2 have the same body.
                this.activity.getMap().getUndoModule().refresh(true);
                return k_2.a;
            case 2:
                b_2.A(result);
                this.activity.getMap().getUndoModule().refresh(true);
                return k_2.a;
            case 3:
                b_2.A(result);
                this.activity.getMap().getGraphicModule().setSnapshotMode(true);
                return k_2.a;
            case 4:
                b_2.A(result);
                this.activity.getMap().getGraphicModule().setSnapshotMode(false);
                return k_2.a;
            default:
                b_2.A(result);
                this.activity.getMap().invalidate();
                return k_2.a;
        }
    }
}
