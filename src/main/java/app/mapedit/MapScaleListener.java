/*
 * Applies each pinch step to whatever the activity's edit mode targets: ROOT scales the root
 * branch, IMAGE the selected image, and MAP the map zoom around the gesture focus. Other modes
 * change nothing but still redraw. Each step multiplies the current value by the detector's factor
 * for that step and clamps the result to a range that depends on the mode.
 */
package app.mapedit;

import android.graphics.PointF;
import android.view.ScaleGestureDetector;

import app.branch.layout.MapRenderer;
import app.map.root.RootBranch;
import app.mapedit.element.CursorElement;
import elrevo.gemmorg.MapEditActivity;
import image.ImageElement;
import kotlin.jvm.internal.Intrinsics;

/**
 * Scales map, images, and root branch based on pinch gestures.
 */
public final class MapScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final MapEditActivity activity;

    public MapScaleListener(MapEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        Intrinsics.checkNotNullParameter(detector, "detector");
        MapEditActivity mapActivity = this.activity;
        switch (mapActivity.editMode) {
            case ROOT: {
                RootBranch root = mapActivity.getMap().getRoot();
                float scale = mapActivity.getMap().getRoot().scale;
                // The lower bound is applied first, then the upper, so the root scale stays in
                // [0.25, 5]; for example, 4.0 × 1.5 = 6.0 is stored as 5.0.
                root.scale = Math.max(detector.getScaleFactor() * scale, 0.25F);
                RootBranch root1 = mapActivity.getMap().getRoot();
                float scale1 = mapActivity.getMap().getRoot().scale;
                root1.scale = Math.min(scale1, 5.0F);
                mapActivity.getMap().getRoot().updateLayout();
                break;
            }
            case IMAGE: {
                CursorElement cursorElement = mapActivity.getMap().getCursorElement();
                ImageElement image;
                if (cursorElement instanceof ImageElement) {
                    image = (ImageElement) cursorElement;
                } else {
                    image = null;
                }
                if (image == null) {
                    // Returning true with no image selected still consumes the step but skips the
                    // redraw.
                    return true;
                }
                float scale = image.scale;
                // The image scale stays in [0.5, 5]; for example, 0.6 × 0.5 = 0.3 is stored as
                // 0.5.
                float clamped = image.scale = Math.max(detector.getScaleFactor() * scale, 0.5F);
                image.scale = Math.min(clamped, 5.0F);
                image.updateLayout();
                break;
            }
            case MAP: {
                PointF focus = mapActivity.screenToMapPoint(detector.getFocusX(), detector.getFocusY());
                float zoom = mapActivity.getMap().getGraphicModule().zoom;
                // Scrolling goes from the zoom before the change to the clamped new zoom, so the
                // focus point stays under the fingers.
                MapEditActivity.zoomAroundPoint(mapActivity, focus, zoom, Math.max(0.2F, Math.min(detector.getScaleFactor() * zoom, 8.0F)));
                MapRenderer graphicModule = mapActivity.getMap().getGraphicModule();
                float zoom2 = mapActivity.getMap().getGraphicModule().zoom;
                // The zoom is then set with the same factor and range [0.2, 8] as the target
                // passed above; for example, 6.0 × 2 = 12 is stored as 8.
                graphicModule.zoom = detector.getScaleFactor() * zoom2;
                mapActivity.getMap().getGraphicModule().zoom = Math.max(0.2F, Math.min(mapActivity.getMap().getGraphicModule().zoom, 8.0F));
                // Set on every map step; MapEditAnimatorListener turns it off again when an
                // animation ends.
                mapActivity.setRapidTextMode(true);
                break;
            }
            default:
                break;
        }
        mapActivity.getMap().invalidate();
        mapActivity.isDragging = false;
        // Returning true marks the step as handled, so the detector measures the next factor from
        // this step instead of accumulating it.
        return true;
    }
}
