package modules;

import android.graphics.PointF;

import app.mapedit.element.CursorElement;

import java.util.Comparator;

/**
 * Orders map elements for hit testing. Kind 0 puts the element whose position lies nearest to the
 * given point first.
 */
public final class NearestElementComparator implements Comparator<CursorElement> {
    public final int kind;
    public final PointF point;

    public NearestElementComparator(int kind, PointF point) {
        this.kind = kind;
        this.point = point;
    }

    @Override
    public int compare(CursorElement a, CursorElement b) {
        // Squared distances give the same order as true distances without a square root.
        return Float.compare(distanceSq(a), distanceSq(b));
    }

    /**
     * For example, an element at (3, 4) and a point at (0, 0) give 25.
     */
    private float distanceSq(CursorElement element) {
        PointF p = element.getPosition();
        float dx = p.x - this.point.x;
        float dy = p.y - this.point.y;
        return dx * dx + dy * dy;
    }
}
