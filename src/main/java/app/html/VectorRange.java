/*
 * Holds two vectors and an angle, all zero at construction, with toString, hashCode and equals
 * built from the three fields. Vector overrides neither equals nor hashCode, so ranges match only
 * when they hold the very same Vector objects. Float.compare makes NaN equal NaN but 0.0 differ
 * from -0.0. The fields are public, so reassigning them changes the hash.
 */
package app.html;

import kotlin.jvm.internal.Intrinsics;

public final class VectorRange {
    public Vector minVector;
    public Vector maxVector;
    public float angle;
    
    public VectorRange() {
        Vector min = new Vector();
        Vector max = new Vector();
        this.minVector = min;
        this.maxVector = max;
        this.angle = 0.0F;
    }
    
    @Override
    public final String toString() {
        return "VectorRange(minVector=" + this.minVector + ", maxVector=" + this.maxVector + ", angle=" + this.angle + ")";
    }
    
    @Override
    public final int hashCode() {
        int result = this.minVector.hashCode();
        result = result * 31 + this.maxVector.hashCode();
        result = result * 31 + Float.hashCode(this.angle);
        return result;
    }
    
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof VectorRange)) {
            return false;
        } else {
            VectorRange other = (VectorRange)o;
            if (!Intrinsics.areEqual(this.minVector, other.minVector)) {
                return false;
            } else if (!Intrinsics.areEqual(this.maxVector, other.maxVector)) {
                return false;
            } else {
                return Float.compare(this.angle, other.angle) == 0;
            }
        }
    }
}
