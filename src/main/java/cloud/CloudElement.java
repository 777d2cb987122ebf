package cloud;

import android.graphics.PointF;
import android.graphics.RectF;

import app.branch.Branch;
import app.mapedit.element.CursorElement;

import elrevo.gemmorg.map.Map;

import image.ImageElement;

import shape.ElementShape;
import shape.ElementShapeKt;

/**
 * A cloud drawn around a branch and its subtree: overlapping circles of radius along every curve,
 * growing to enclose the clouds of the branches below it.
 */
public class CloudElement extends CursorElement {

    /** The branch whose subtree the cloud encloses. */
    public Branch parent;

    /** Circle radius, set by the shape when it is laid out. */
    public float radius;

    public final ElementShape shape;

    public CloudElement(Map map, Branch parent) {
        super(map);
        this.parent = parent;
        // The shape must exist before updateLayout below reads it.
        this.shape = new ElementShape(this, ElementShapeKt.CLOUD);
        // Laid out at once, like an arrow, so a new cloud is shown and can be hit before the next
        // map-wide cloud layout.
        updateLayout();
    }

    /** Rebuilds the circles and the hit region; the position becomes the centre of the cloud. */
    @Override
    public void updateLayout() {
        this.shape.updatePath();
        RectF bounds = new RectF();
        // With exact set to true, the bounds follow the drawn curves rather than only their
        // control points, so the centre matches what is drawn.
        this.shape.basePath.computeBounds(bounds, true);
        // Set last, so the position reflects the path that updatePath just rebuilt.
        setPosition(new PointF(bounds.centerX(), bounds.centerY()));
    }

    @Override
    public boolean isActive() {
        // A cloud with no parent branch counts as active.
        return this.parent == null || this.parent.isActive();
    }

    @Override
    public void addImage(ImageElement image) {
    }

    @Override
    public void onImageRemoved(ImageElement image) {
    }

    @Override
    public PointF getImageBasePosition() {
        // Images are anchored at the cloud's centre, the position that updateLayout sets.
        return getPosition();
    }

    /** Same as parent. */
    public Branch getBranch() {
        return this.parent;
    }

    /** Same as map. */
    public Map getOwnerMap() {
        return this.map;
    }

    /** Same as updateLayout(). */
    public void layout() {
        updateLayout();
    }

    /** Same as parent. */
    public Branch getTarget() {
        return this.parent;
    }

    /** Same as parent. */
    public Branch getGroup() {
        return this.parent;
    }

    /** Same as updateLayout(). */
    public void updateGeometry() {
        updateLayout();
    }
}
