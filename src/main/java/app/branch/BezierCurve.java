package app.branch;

import android.graphics.Path;
import android.graphics.PointF;

import app.html.SuggestHelper;

import kotlin.Pair;

/**
 * Cubic Bezier curve through p0 and p3 with control points p1 and p2. A curve made with only a
 * sample count starts with all four points at (0, 0).
 */
public final class BezierCurve {

    /** Number of straight pieces used to measure the arc length. */
    public final int samples;

    public final PointF p0;
    public final PointF p1;
    public final PointF p2;
    public final PointF p3;

    public BezierCurve(int samples) {
        // There is always at least one piece, so r() never divides by zero; a count of 0 or below
        // becomes 1.
        this.samples = Math.max(samples, 1);
        this.p0 = new PointF();
        this.p1 = new PointF();
        this.p2 = new PointF();
        this.p3 = new PointF();
    }

    public BezierCurve(PointF p0, PointF p1, PointF p2, PointF p3) {
        this.samples = 8;
        // The points are copied, so later changes to the caller's points do not move the curve.
        this.p0 = new PointF(p0.x, p0.y);
        this.p1 = new PointF(p1.x, p1.y);
        this.p2 = new PointF(p2.x, p2.y);
        this.p3 = new PointF(p3.x, p3.y);
    }

    /** Point at parameter t (0 = p0, 1 = p3). */
    public PointF n(float t) {
        // These are the cubic weights; at t = 0.5 they are 1/8, 3/8, 3/8 and 1/8.
        float u = 1f - t;
        float a = u * u * u;
        float b = 3f * u * u * t;
        float c = 3f * u * t * t;
        float d = t * t * t;
        return new PointF(a * p0.x + b * p1.x + c * p2.x + d * p3.x,
                a * p0.y + b * p1.y + c * p2.y + d * p3.y);
    }

    /** Direction of the tangent at t in radians (atan2 of the derivative). */
    public float m(float t) {
        float u = 1f - t;
        float a = 3f * u * u;
        float b = 6f * u * t;
        float c = 3f * t * t;
        float dx = a * (p1.x - p0.x) + b * (p2.x - p1.x) + c * (p3.x - p2.x);
        float dy = a * (p1.y - p0.y) + b * (p2.y - p1.y) + c * (p3.y - p2.y);
        if (dx == 0f && dy == 0f) {
            // Degenerate end (control point on the end point): use the chord instead.
            dx = p3.x - p0.x;
            dy = p3.y - p0.y;
        }
        // When p0 also equals p3, this is atan2(0, 0), which gives 0.
        return (float) Math.atan2(dy, dx);
    }

    /** Arc length, summed over the sample pieces. */
    public float r() {
        float length = 0f;
        PointF last = n(0f);
        for (int i = 1; i <= samples; i++) {
            // With 8 samples the chords join t = 0, 0.125, ..., 1. A sum of chords is never longer
            // than the true arc.
            PointF p = n(i / (float) samples);
            length += (float) Math.hypot(p.x - last.x, p.y - last.y);
            last = p;
        }
        return length;
    }

    /**
     * Appends to path a line that follows the curve from t0 to t1 (from t1 back to t0 when flip is
     * set), shifted sideways by offStart at t = 0 changing linearly to offEnd at t = 1. Returns the
     * path and the point where it starts.
     */
    public Pair<Path, PointF> d(Path path, float offStart, float offEnd, float t0, float t1, boolean flip) {
        // This always uses 20 pieces (21 points), whatever samples is.
        int steps = 20;
        PointF first = null;
        for (int i = 0; i <= steps; i++) {
            float s = i / (float) steps;
            float t = flip ? t1 - s * (t1 - t0) : t0 + s * (t1 - t0);
            // The offset follows t, not the step s, so it stays tied to the curve even with flip.
            // With t0 = 0, t1 = 0.5 and flip set, offStart 10 and offEnd 20 give a first offset of
            // 15.
            float offset = offStart - (offStart - offEnd) * t;
            PointF point = SuggestHelper.offsetByVector(n(t), m(t), 0f, offset);
            if (first == null) {
                first = point;
                path.moveTo(point.x, point.y);
            } else {
                path.lineTo(point.x, point.y);
            }
        }
        // first is the point at t0, or the point at t1 when flip is set.
        return new Pair<>(path, first);
    }

    /** Same as n(t). */
    public PointF pointAt(float t) {
        return n(t);
    }

    /** Same as m(t). */
    public float angleAt(float t) {
        return m(t);
    }
}
