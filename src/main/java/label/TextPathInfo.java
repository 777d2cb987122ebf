package label;

import android.graphics.Paint;
import android.graphics.Path;

import arrow.Arrow;

/**
 * The label of an arrow: the text is drawn along path (built by the arrow beside its curve) with
 * paint. For zoomed drawing, the renderer puts a copy of the path transformed to screen scale into
 * the transformed path and draws it with the transformed paint.
 */
public final class TextPathInfo {

    public final Arrow owner;

    public final Paint paint;

    /**
     * Unlike the other fields, path can be reassigned, so a reference kept from an earlier read
     * may no longer be the one drawn.
     */
    public Path path;

    private final Path transformedPath;

    private final Paint transformedPaint;

    public TextPathInfo(Arrow owner) {
        this.owner = owner;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        this.paint = paint;
        this.path = new Path();
        this.transformedPath = new Path();
        // A second Paint object, so changing the transformed paint for zoomed drawing leaves paint
        // untouched.
        Paint transformed = new Paint();
        transformed.setAntiAlias(true);
        this.transformedPaint = transformed;
    }

    public Path getTransformedPath() {
        return this.transformedPath;
    }

    public Paint getTransformedPaint() {
        return this.transformedPaint;
    }

    /** Same as owner. */
    public Arrow getArrow() {
        return this.owner;
    }

    /** Same as paint. */
    public Paint getTextPaint() {
        return this.paint;
    }

    /** Same as path. */
    public Path getBasePath() {
        return this.path;
    }
}
