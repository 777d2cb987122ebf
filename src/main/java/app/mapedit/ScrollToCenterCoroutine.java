package app.mapedit;

import android.graphics.Rect;

import e8.u_2;
import elrevo.gemmorg.MapEditActivity;
import i7.k_2;
import l7.c_2;
import n7.h_2;
import u7.p_2;
import y4.b_2;

/**
 * Coroutine body that waits for the map view to be laid out and then scrolls it
 * so that map coordinate 2000 lies in the middle of the visible area.
 */
public final class ScrollToCenterCoroutine extends h_2 implements p_2 {
    /**
     * Milliseconds to wait before polling the map's visible size.
     */
    public final long delay;
    public final MapEditActivity activity;

    public ScrollToCenterCoroutine(long delay, MapEditActivity activity, c_2 completion) {
        super(2, completion);
        this.delay = delay;
        this.activity = activity;
    }

    @Override
    public final Object h(Object scope, Object completion) {
        ScrollToCenterCoroutine coroutine = (ScrollToCenterCoroutine) k((u_2) scope, (c_2) completion);
        k_2 unit = k_2.a;
        coroutine.n(unit);
        return unit;
    }

    @Override
    public final c_2 k(Object value, c_2 completion) {
        return new ScrollToCenterCoroutine(this.delay, this.activity, completion);
    }

    @Override
    public final Object n(Object result) {
        try {
            b_2.A(result);
            Rect rect = new Rect();
            Thread.sleep(this.delay);
            // Polls every 10 ms until the map has a nonzero width and height; this blocks the
            // thread and never ends if the map is never laid out.
            do {
                this.activity.getMap().getLocalVisibleRect(rect);
                Thread.sleep(10L);
            } while (rect.width() == 0 || rect.height() == 0);
            // For example a 1080 by 1920 visible area scrolls to 1460, 1040, placing map point
            // 2000, 2000 in the middle.
            int x = (int) (2000.0F - rect.width() / 2);
            int y = (int) (2000.0F - rect.height() / 2);
            this.activity.getMap().scrollTo(x, y);
            this.activity.getMap().getGraphicModule().updateCenter();
            return k_2.a;
        } catch (Throwable thrown) {
            // Any failure, including an interrupted sleep, is rethrown as is.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as InterruptedException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
