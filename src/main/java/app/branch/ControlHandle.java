package app.branch;

import android.graphics.PointF;

import app.mapedit.element.CursorElement;

/**
 * A control point of a curve, kept relative to the chord from startPoint to endPoint: ratio is
 * the fraction along the chord, angleLength the distance across it (positive to the right of the
 * chord's direction on screen). update() places point from these; set() does the reverse.
 */
public final class ControlHandle {

    public final CursorElement owner;

    public PointF point;

    public PointF startPoint;

    public PointF endPoint;

    public float ratio;

    public float angleLength;

    public ControlHandle(CursorElement owner, float ratio) {
        this.owner = owner;
        this.ratio = ratio;
        this.point = new PointF();
        this.startPoint = new PointF();
        this.endPoint = new PointF();
    }

    public ControlHandle(CursorElement owner) {
        this(owner, 0f);
    }

    /**
     * The given points are kept, not copied, so moving them and calling update() moves the handle.
     */
    public ControlHandle(CursorElement owner, PointF startPoint, PointF endPoint, float ratio, float angleLength) {
        this(owner, ratio);
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.angleLength = angleLength;
        update();
    }

    /** Recomputes point from the chord, ratio and angleLength. */
    public void update() {
        float dx = endPoint.x - startPoint.x;
        float dy = endPoint.y - startPoint.y;
        float length = (float) Math.hypot(dx, dy);
        float nx = 0f;
        float ny = 0f;
        // A zero-length chord has no normal; point is then startPoint whatever ratio and
        // angleLength are.
        if (length > 0f) {
            // The unit normal is (-dy, dx) / length. For a chord along +x it points along +y,
            // which is down on screen and to the right of the chord's direction.
            nx = -dy / length;
            ny = dx / length;
        }
        // Chord (0,0) to (10,0) with ratio 0.5 and angleLength 3 gives (5, 3).
        point = new PointF(startPoint.x + ratio * dx + angleLength * nx,
                startPoint.y + ratio * dy + angleLength * ny);
    }

    /** Moves the handle to (x, y) and keeps that place relative to the chord. */
    public void set(float x, float y) {
        point = new PointF(x, y);
        float dx = endPoint.x - startPoint.x;
        float dy = endPoint.y - startPoint.y;
        float lengthSquared = dx * dx + dy * dy;
        // With start and end equal, ratio and angleLength keep their old values; only point moves.
        if (lengthSquared == 0f) {
            return;
        }
        float px = x - startPoint.x;
        float py = y - startPoint.y;
        // This is the projection onto the chord; values below 0 or above 1 lie beyond its ends.
        // The point (5, 3) on the chord above gives ratio 0.5 and angleLength 3.
        ratio = (px * dx + py * dy) / lengthSquared;
        angleLength = (px * -dy + py * dx) / (float) Math.sqrt(lengthSquared);
    }

    /** Same as ratio. */
    public float getOffset() {
        return this.ratio;
    }

    public void setOffset(float offset) {
        this.ratio = offset;
    }

    /** Same as angleLength. */
    public float getStrength() {
        return this.angleLength;
    }

    public void setStrength(float strength) {
        this.angleLength = strength;
    }
}
