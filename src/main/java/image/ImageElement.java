package image;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import app.branch.Branch;
import app.mapedit.element.CursorElement;
import app.mapedit.element.HitTester;

import elrevo.gemmorg.map.Map;

import imaging.ImageSource;

/**
 * A picture attached to a node (or to the map). Its centre sits relativeLength away from the
 * owner's image base position, in the direction baseAngle + relativeAngle, where baseAngle is the
 * owning branch's angle (0 for the root and the map); the picture is turned by angle (radians) and
 * scaled by scale.
 */
public class ImageElement extends CursorElement {

    public ImageListener owner;

    public final ImageSource source;

    public float relativeAngle;

    public float relativeLength;

    public float baseAngle;

    public float scale;

    public float angle;

    /** Alpha, 0 to 255. */
    public int opacity;

    public int options;

    /** Where a drag grabbed the image, relative to its position. */
    public PointF touchOffset;

    /** Bitmap space to map space. */
    public final Matrix matrix;

    /**
     * Starts full size and opaque; the angles and length stay 0 until set.
     */
    public ImageElement(Map map, ImageListener owner) {
        super(map);
        this.owner = owner;
        this.source = new ImageSource(this);
        this.touchOffset = new PointF();
        this.matrix = new Matrix();
        this.scale = 1f;
        this.opacity = 255;
    }

    /** Back to an unmoved, unturned, full-size, opaque picture at the base position. */
    public void initialize() {
        this.relativeAngle = 0f;
        this.relativeLength = 0f;
        this.angle = 0f;
        this.scale = 1f;
        this.opacity = 255;
        this.touchOffset = new PointF();
    }

    public ImageListener getOwner() {
        return this.owner;
    }

    /** The image file, e.g. "img/image_<uuid>.png". */
    public String getFileName() {
        return this.source.filePath;
    }

    /** The loaded picture (null while none could be loaded). */
    public Bitmap getBitmap() {
        return this.source.bitmap;
    }

    public ImageSource getImagePainter() {
        return this.source;
    }

    /** Drawn width in map units. */
    public float getWidth() {
        Bitmap bitmap = this.source.bitmap;
        // 0 with no bitmap; 400 px at scale 0.5 gives 200.
        return bitmap == null ? 0f : bitmap.getWidth() * this.scale;
    }

    /** Drawn height in map units. */
    public float getHeight() {
        Bitmap bitmap = this.source.bitmap;
        return bitmap == null ? 0f : bitmap.getHeight() * this.scale;
    }

    /** Same as angle (radians). */
    @Override
    public float getRotation() {
        return this.angle;
    }

    /** Same as setting angle (radians). */
    public void setRotation(float rotation) {
        this.angle = rotation;
    }

    @Override
    public float cursorAngle() {
        return this.angle;
    }

    @Override
    public boolean isActive() {
        // With a CursorElement owner the image is active only while the owner is; with any other
        // owner it is always active.
        return !(this.owner instanceof CursorElement) || ((CursorElement) this.owner).isActive();
    }

    /** Places the picture from its owner and rebuilds the matrix and the hit region. */
    @Override
    public void updateLayout() {
        ImageListener owner = this.owner;
        if (owner == null) {
            return;
        }
        // Only a Branch owner turns the offset; other owners use 0, so relativeAngle alone sets
        // the direction.
        this.baseAngle = owner instanceof Branch ? ((Branch) owner).angle : 0f;
        PointF base = owner.getImageBasePosition();
        // Base (100, 50), relativeLength 20 and direction π/2 give a centre of about (100, 70).
        double direction = this.baseAngle + this.relativeAngle;
        PointF center = new PointF(
                base.x + this.relativeLength * (float) Math.cos(direction),
                base.y + this.relativeLength * (float) Math.sin(direction));
        setPosition(center);
        setAnchor(center);

        Matrix matrix = this.matrix;
        matrix.reset();
        Bitmap bitmap = this.source.bitmap;
        // With no bitmap the size is 0, so the matrix only moves to the centre and the hit outline
        // is empty.
        float width = bitmap == null ? 0f : bitmap.getWidth();
        float height = bitmap == null ? 0f : bitmap.getHeight();
        // The order matters. The bitmap's centre goes to the origin first so that scaling and
        // rotation turn about it, then it moves to the centre. A 200x100 bitmap at scale 0.5
        // covers 100x50 around the centre.
        matrix.postTranslate(-width / 2f, -height / 2f);
        matrix.postScale(this.scale, this.scale);
        // Matrix rotates in degrees while angle is in radians.
        matrix.postRotate((float) Math.toDegrees(this.angle));
        matrix.postTranslate(center.x, center.y);

        Path outline = new Path();
        outline.addRect(new RectF(0f, 0f, width, height), Path.Direction.CW);
        outline.transform(matrix);
        HitTester hitTester = getHitTester();
        // The clip limits the region to 0 to 4000 on both axes; parts of the outline outside it
        // are never hit.
        hitTester.region.setPath(outline, new Region(new Rect(0, 0, 4000, 4000)));
        hitTester.path = outline;
    }

    /**
     * Pictures hold no pictures, so attaching and removing do nothing.
     */
    @Override
    public void addImage(ImageElement image) {
    }

    @Override
    public void onImageRemoved(ImageElement image) {
    }

    /** Images are not attached to images; this is the picture's own centre. */
    @Override
    public PointF getImageBasePosition() {
        return getPosition();
    }

    /** Same as getPosition(). */
    public PointF getOrigin() {
        return getPosition();
    }

    /** Same as getPosition(). */
    public PointF position() {
        return getPosition();
    }

    /** Same as getPosition(). */
    public PointF getPoint() {
        return getPosition();
    }

    /** Same as source. */
    public ImageSource getBitmapHolder() {
        return this.source;
    }

    /** Same as touchOffset. */
    public PointF getDragOffset() {
        return this.touchOffset;
    }

    /**
     * The given point is kept as it is, not copied.
     */
    public void setDragOffset(PointF offset) {
        this.touchOffset = offset;
    }

    /** Same as owner. */
    public ImageListener getParent() {
        return this.owner;
    }

    public void setParent(ImageListener owner) {
        this.owner = owner;
    }

    /** Same as relativeLength. */
    public float getBaseDistance() {
        return this.relativeLength;
    }

    public void setBaseDistance(float distance) {
        this.relativeLength = distance;
    }

    /** Same as updateLayout(). */
    public void update() {
        updateLayout();
    }

    /** The hit region (same as getHitTester().region). */
    public Region hitArea() {
        return getHitTester().region;
    }

    public void applyOptions(int options) {
        this.options = options;
    }
}
