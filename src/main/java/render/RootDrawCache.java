package render;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import app.map.root.RootBranch;

import java.util.Collections;
import java.util.List;

/**
 * Paths, paints and scratch data of the map's root (RootBranch.drawCache): the root circle
 * (path), the rotated and scaled text box (clipPath) and the root text split into lines.
 * RootBranch creates the objects and fills them in updateLayout; the renderers read them.
 */
public final class RootDrawCache {
    /**
     * Several getters below are second names for the same fields, so a setter call shows through
     * both names.
     */
    private RootBranch owner;
    private Path path;
    private Path clipPath;
    private Paint textPaint;
    private Paint haloPaint;
    private Paint boxPaint;
    private Paint borderPaint;
    /**
     * Shared scratch object: each use has to set it fully, since it keeps whatever the previous
     * use left in it.
     */
    private Matrix matrix;
    /**
     * Matrix.mapPoints reads these as x, y pairs, so the length has to be even.
     */
    private float[] coords;
    private float[] tmpCoords;
    /**
     * Starts as an empty list rather than null, so readers can iterate it before the first layout
     * fills it.
     */
    private List<String> lines = Collections.emptyList();
    /**
     * Only this paint is created by the cache and is final; the other paints and paths stay null
     * until their setters are called.
     */
    private final Paint scaledTextPaint;

    public RootDrawCache() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // With centre alignment, the x passed when drawing is the middle of each line, not its
        // left edge.
        paint.setTextAlign(Paint.Align.CENTER);
        this.scaledTextPaint = paint;
    }

    /** The root this cache belongs to */
    public RootBranch getOwner() {
        return owner;
    }

    public void setOwner(RootBranch owner) {
        this.owner = owner;
    }

    /** Circle of the root around its origin */
    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    /** Rounded text box, rotated and scaled like the root text */
    public Path getClipPath() {
        return clipPath;
    }

    public void setClipPath(Path clipPath) {
        this.clipPath = clipPath;
    }

    /** Paint of the root text */
    public Paint getTextPaint() {
        return textPaint;
    }

    public void setTextPaint(Paint textPaint) {
        this.textPaint = textPaint;
    }

    /** Paint of a halo behind the root text */
    public Paint getHaloPaint() {
        return haloPaint;
    }

    public void setHaloPaint(Paint haloPaint) {
        this.haloPaint = haloPaint;
    }

    /** Fill of the text box */
    public Paint getBoxPaint() {
        return boxPaint;
    }

    public void setBoxPaint(Paint boxPaint) {
        this.boxPaint = boxPaint;
    }

    /** Paint of the root circle */
    public Paint getBorderPaint() {
        return borderPaint;
    }

    public void setBorderPaint(Paint borderPaint) {
        this.borderPaint = borderPaint;
    }

    /** Scratch matrix for the text box and the zoomed text */
    public Matrix getMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    /** Source point (x, y) mapped by the matrix */
    public float[] getCoords() {
        return coords;
    }

    public void setCoords(float[] coords) {
        this.coords = coords;
    }

    /** Destination of the mapped point */
    public float[] getTmpCoords() {
        return tmpCoords;
    }

    public void setTmpCoords(float[] tmpCoords) {
        this.tmpCoords = tmpCoords;
    }

    /** Root text, one entry per line */
    public List<String> getLines() {
        return lines;
    }

    public void setLines(List<String> lines) {
        this.lines = lines;
    }

    /** Text paint used with the zoomed font size when text is drawn precisely */
    public Paint getScaledTextPaint() {
        return scaledTextPaint;
    }

    /** Same as getOwner() */
    public RootBranch getRoot() {
        return owner;
    }

    /** Same as getPath() */
    public Path getShapePath() {
        return path;
    }

    /** Same as getClipPath() */
    public Path getOutline() {
        return clipPath;
    }

    /** Same as getTextPaint() */
    public Paint getPaint() {
        return textPaint;
    }

    /** Same as getBoxPaint() */
    public Paint getBackgroundPaint() {
        return boxPaint;
    }

    /** Same as getBorderPaint() */
    public Paint getCirclePaint() {
        return borderPaint;
    }

    /** Same as getCoords() */
    public float[] getSrcPoints() {
        return coords;
    }

    /** Same as getTmpCoords() */
    public float[] getDstPoints() {
        return tmpCoords;
    }

    /** Same as getLines() */
    public List<String> labels() {
        return lines;
    }
}
