package app.html;

import android.graphics.PointF;

import kotlin.jvm.internal.Intrinsics;

public final class Vector {
    public final float x;
    public final float y;
    
    public Vector() {
        this(0.0F, 0.0F);
    }
    
    public Vector(float x, float y) {
        this.x = x;
        this.y = y;
    }
    
    /**
     *  Vector from p0 to p1
     */
    public Vector(PointF p0, PointF p1) {
        this(p1.x - p0.x, p1.y - p0.y);
        Intrinsics.checkNotNullParameter(p0, "p0");
        Intrinsics.checkNotNullParameter(p1, "p1");
    }
    
    /**
     * Angle between vectors
     * @return angle in radians, 0 if it is undefined
     */
    public final float angleTo(Vector vector) {
        // A zero-length vector makes the cosine NaN, which is reported as 0; rounding past ±1 also
        // gives NaN and so 0.
        float angle = (float)Math.acos(this.dot(vector) / (this.length() * vector.length()));
        return Float.isNaN(angle)? 0.0F : angle;
    }
    
    /**
     * Dot product
     */
    public final float dot(Vector vector) {
        return this.x * vector.x + this.y * vector.y;
    }

    /**
     * Dot product (same as dot)
     */
    public final float dotProduct(Vector vector) {
        return this.dot(vector);
    }

    /**
     * Vector of length 1 in the same direction
     */
    public final Vector getUnitVector() {
        float len = this.length();
        return new Vector(this.x / len, this.y / len);
    }

    /**
     * The vector turned by 90 degrees: (x, y) gives (-y, x)
     */
    public final Vector perpendicular() {
        return new Vector(-this.y, this.x);
    }

    /**
     * Sum of two vectors (Kotlin operator +)
     */
    public final Vector plus(Vector vector) {
        return new Vector(this.x + vector.x, this.y + vector.y);
    }
    
    /**
     *  Length of vector
     */
    public final float length() {
        // Each square is cut to float before summing, e.g. (3,4) gives 5.
        return (float)Math.sqrt((float)Math.pow((double)this.x, (double)2) + (float)Math.pow((double)this.y, (double)2));
    }
}
