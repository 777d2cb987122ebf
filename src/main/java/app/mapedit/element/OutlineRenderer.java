/*
 * Builds a filled shape for a CursorElement, plus a copy shifted 3 pixels right and down, and
 * keeps paints for both. updatePath runs the steps in a fixed order: it refreshes the fill paint
 * from the owner's color and gradient, asks the subclass to rebuild basePath, copies and offsets
 * it into outlinePath, then calls onOutlineReady. Subclasses supply computeBasePath and
 * onOutlineReady. outlinePath is replaced by a new Path on each update, so a reference kept from
 * before points at the old shape.
 */
package app.mapedit.element;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

public abstract class OutlineRenderer {

    public final CursorElement owner;

    public final Path basePath;

    public Path outlinePath;

    public final Paint fillPaint;

    public final Paint strokePaint;

    public final Matrix offsetMatrix;

    public OutlineRenderer(CursorElement owner) {
        this.owner = owner;
        this.basePath = new Path();
        this.outlinePath = new Path();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        this.fillPaint = paint;
        Paint paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setColor(-986896);
        this.strokePaint = paint2;
        Matrix matrix = new Matrix();
        // Offset of 3 in x and y, applied to the copy of basePath.
        matrix.preTranslate(3.0f, 3.0f);
        this.offsetMatrix = matrix;
    }

    public final void updatePath() {
        updatePaint();
        computeBasePath();
        // Copying before transforming leaves basePath unshifted for the fill.
        Path path = new Path(this.basePath);
        path.transform(this.offsetMatrix);
        this.outlinePath = path;
        onOutlineReady();
    }

    public void updatePaint() {
        Paint paint = this.fillPaint;
        paint.setColor(this.owner.color);
        try {
            // A gradient of 0 means none and clears the shader. Any other value gives a mirrored
            // radial gradient from color to gradient, centred at (2000, 2000) with radius 150.
            paint.setShader(this.owner.gradient == 0 ? null : new RadialGradient(2000.0f, 2000.0f, 150.0f, new int[]{this.owner.color, this.owner.gradient}, (float[]) null, Shader.TileMode.MIRROR));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract void computeBasePath();

    public abstract void onOutlineReady();

    /** Same as basePath. */
    public Path getFillPath() {
        return this.basePath;
    }

    /** Same as fillPaint. */
    public Paint getFillPaint() {
        return this.fillPaint;
    }

    /** Same as outlinePath. */
    public Path getOutlinePath() {
        return this.outlinePath;
    }

    /** Same as strokePaint. */
    public Paint getOutlinePaint() {
        return this.strokePaint;
    }

    /** Same as basePath. */
    public Path getPath() {
        return this.basePath;
    }

    /** Same as fillPaint. */
    public Paint getPaint() {
        return this.fillPaint;
    }

    /** Same as updatePath(). */
    public final void refreshShape() {
        updatePath();
    }
}
