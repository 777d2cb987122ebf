package app.animation;

import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.widget.Scroller;

import elrevo.gemmorg.MapEditActivity;

/**
 * Update step of the editor's map animators. Kind 1 is the double-tap zoom: the animated value is
 * the new zoom, applied around the tapped map point. Kind 2 is the fling: each frame moves the map
 * to the scroller's current position.
 */
public final class ZoomUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final MapEditActivity activity;
    public final PointF focal;
    public final int kind;

    /**
     * Only kind 1 uses focal; the fling reads activity.mScroller instead.
     */
    public ZoomUpdateListener(MapEditActivity activity, PointF focal, int kind) {
        this.activity = activity;
        this.focal = focal;
        this.kind = kind;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        MapEditActivity mapActivity = this.activity;
        switch (this.kind) {
            case 1: {
                // The animator must produce Float values; any other value type fails this cast.
                float newZoom = (Float) animation.getAnimatedValue();
                float zoom = mapActivity.getMap().getGraphicModule().zoom;
                // The scroll uses the zoom from before the change, so the tapped point stays put.
                MapEditActivity.zoomAroundPoint(mapActivity, this.focal, zoom, newZoom);
                mapActivity.getMap().getGraphicModule().zoom = newZoom;
                mapActivity.setRapidTextMode(true);
                break;
            }
            // Every kind other than 1 runs as the fling.
            default: {
                Scroller scroller = mapActivity.mScroller;
                // computeScrollOffset returns false once the fling is over. The animator is then
                // cancelled, so it stops even if its own duration has not run out.
                if (scroller.computeScrollOffset()) {
                    mapActivity.setRapidTextMode(true);
                    mapActivity.getMap().scrollTo(scroller.getCurrX(), scroller.getCurrY());
                    mapActivity.getMap().getGraphicModule().updateCenter();
                } else {
                    animation.cancel();
                }
                break;
            }
        }
        // The map is redrawn on every frame, including the frame that cancels the fling.
        mapActivity.getMap().invalidate();
    }
}
