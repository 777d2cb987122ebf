/*
 * Holds an element's hit region, a path and a highlight paint, and decides whether a touch point
 * falls on the element. hitTest first checks the region itself, then widens the search by probing
 * straight left, right, up and down, up to 30 pixels away. This lets thin shapes be tapped. A new
 * Region is empty, so every test misses until other code fills the region.
 */
package app.mapedit.element;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;

public final class HitTester {

    public final Region region;

    public Path path;

    public final Paint paint;

    public final CursorElement owner;

    public HitTester(CursorElement owner) {
        this.owner = owner;
        this.region = new Region();
        this.path = new Path();
        Paint paint = new Paint();
        this.paint = paint;
        paint.setAntiAlias(true);
        // Translucent stroke paint with alpha 100 of 255 and round joins and caps.
        paint.setARGB(100, 255, 175, 0);
        paint.setStrokeWidth(6.0f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
    }

    public final boolean hitTest(int x, int y) {
        Region region = this.region;
        try {
            if (region.contains(x, y)) {
                return true;
            }
            // probe up to 30 pixels away in each direction
            for (int offset = 1; offset <= 30; offset++) {
                // Only the four axis directions are probed. A region that lies only 20 pixels
                // diagonally from the touch, and nowhere on its row or column within 30 pixels, is
                // missed.
                if (region.contains(x - offset, y) || region.contains(offset + x, y) || region.contains(x, y - offset) || region.contains(x, offset + y)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public Path getPath() {
        return this.path;
    }

    public Paint getPaint() {
        return this.paint;
    }

    /** Same as owner. */
    public CursorElement getElement() {
        return this.owner;
    }

    /** Same as path. */
    public Path getBoundary() {
        return this.path;
    }

    /** Same as setting path. */
    public void setBoundary(Path path) {
        this.path = path;
    }
}
