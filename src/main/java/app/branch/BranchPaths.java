package app.branch;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;

import app.element.BranchStyle;
import elrevo.gemmorg.lite.R;

/**
 * The label of a branch: its text drawn along a line (path) that Branch.refresh builds beside the
 * branch curve, plus the paints of the search highlight and of the marks.
 * The shown text is the branch text on one line; when it is wider than the label line it is cut
 * and ends with an ellipsis (then needsShrink() and hasTitle() are true).
 */
public final class BranchPaths {
    /**
     * The marks are shared by all labels and decoded on first use. The Resources of that first
     * call serve every later call.
     */
    private static Bitmap[] marks;

    private final Branch branch;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The path starts empty, so until Branch.refresh sets a line its length is 0. The methods
     * below then fall back to the whole text, textPosition or the label angle.
     */
    private Path path = new Path();
    private PointF textPosition = new PointF();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path segmentPath = new Path();
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arrowPaintA = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint arrowPaintB = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint arrowPaintC = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Path scaledTextPath = new Path();
    private final Paint scaledTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BranchPaths(Branch branch) {
        this.branch = branch;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setColor(0x80FFEB3B);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(5f);
        // Marks are 78% opaque, as in the SVG export.
        arrowPaintA.setAlpha(199);
        arrowPaintB.setAlpha(199);
        arrowPaintC.setAlpha(199);
    }

    public Branch getBranch() {
        return branch;
    }

    /** Paint of the label text; Branch keeps its size at the font size */
    public Paint getPaint() {
        return paint;
    }

    /** The line the text is drawn on */
    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    /** Point on the label line at the text, set by Branch.refresh */
    public PointF getTextPosition() {
        return textPosition;
    }

    public void setTextPosition(PointF textPosition) {
        this.textPosition = textPosition;
    }

    /** Stroke of the search highlight under the text */
    public Paint getLinePaint() {
        return linePaint;
    }

    /** Scratch path for the highlighted part of the label line */
    public Path getSegmentPath() {
        return segmentPath;
    }

    /** Stroke of the oval marks (CIRCLE_RED, CIRCLE_YELLOW, CIRCLE_BLUE) */
    public Paint getMarkPaint() {
        return markPaint;
    }

    /** Paints of the bitmap marks CHECK, DENIAL and ATTENTION */
    public Paint getArrowPaintA() {
        return arrowPaintA;
    }

    public Paint getArrowPaintB() {
        return arrowPaintB;
    }

    public Paint getArrowPaintC() {
        return arrowPaintC;
    }

    /** Scratch path and paint for drawing the text at the zoomed size */
    public Path getScaledTextPath() {
        return scaledTextPath;
    }

    public Paint getScaledTextPaint() {
        return scaledTextPaint;
    }

    /** Bitmaps of the marks CHECK, DENIAL and ATTENTION */
    public Bitmap getBitmapA() {
        return markBitmaps(branch.map.getResources())[0];
    }

    public Bitmap getBitmapB() {
        return markBitmaps(branch.map.getResources())[1];
    }

    public Bitmap getBitmapC() {
        return markBitmaps(branch.map.getResources())[2];
    }

    /** The three mark bitmaps, decoded once at their pixel size */
    private static Bitmap[] markBitmaps(Resources resources) {
        if (marks == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Without this, the bitmaps would be scaled to the screen density instead of keeping
            // their file size.
            options.inScaled = false;
            marks = new Bitmap[]{
                    BitmapFactory.decodeResource(resources, R.drawable.mark_check, options),
                    BitmapFactory.decodeResource(resources, R.drawable.mark_denial, options),
                    BitmapFactory.decodeResource(resources, R.drawable.mark_attention, options)};
        }
        return marks;
    }

    /** The branch text on one line */
    private String fullText() {
        // Each line break, with any whitespace around it, becomes one space; several breaks in a
        // row also give one space.
        return branch.getText().replaceAll("\\s*\\n\\s*", " ");
    }

    private float pathLength() {
        // The length is measured on every call, so a path replaced by setPath is always seen.
        return new PathMeasure(path, false).getLength();
    }

    /**
     * The text drawn on the label: the whole text on one line, or, when that is wider than the
     * label line, the longest start that fits followed by an ellipsis. Before the label line is
     * first built (length 0) the whole text is returned.
     */
    public String labelText() {
        String full = fullText();
        float available = pathLength();
        if (available <= 0f || paint.measureText(full) <= available) {
            return full;
        }
        String ellipsis = "\u2026";
        // Room for the ellipsis is kept first; if not even the ellipsis fits, it is shown alone.
        float room = available - paint.measureText(ellipsis);
        if (room <= 0f) {
            return ellipsis;
        }
        // count is the number of leading characters that fit in room. trim drops a space left
        // before the ellipsis, so "big map" cut after "big " shows "big…".
        int count = paint.breakText(full, true, room, null);
        return full.substring(0, count).trim() + ellipsis;
    }

    /** True when the text does not fit on the label line and is cut (false before it is built) */
    public boolean needsShrink() {
        float available = pathLength();
        // This is the same test as the cut in labelText, so it is true exactly when labelText does
        // not return the whole line.
        return available > 0f && paint.measureText(fullText()) > available;
    }

    /** True when the label shows less than the branch text, which then goes into a tooltip */
    public boolean hasTitle() {
        // The comparison is with the raw text, so a multi-line text that fits is also true here,
        // since its line breaks were replaced.
        return !labelText().equals(branch.getText());
    }

    /** Width of the shown text (shown = true) or of the whole text on one line (false) */
    public float measureText(boolean shown) {
        return paint.measureText(shown ? labelText() : fullText());
    }

    /** Length the text takes along the label line, shown text or whole text as in measureText */
    public float lineOffset(boolean shown) {
        return measureText(shown);
    }

    /** Height of one text line */
    public float measureHeight() {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative (above the baseline), so ascent -30 and descent 8 give a height of
        // 38.
        return fm.descent - fm.ascent;
    }

    /** Height of the text above its baseline */
    public float ascent() {
        return -paint.getFontMetrics().ascent;
    }

    public float width() {
        return measureText(true);
    }

    public float height() {
        return measureHeight();
    }

    /** Half the text size: the half height of the oval marks is 1.5 times this */
    public float strokeWidth() {
        return paint.getTextSize() / 2f;
    }

    /**
     * Horizontal offset of the text on the label line (drawTextOnPath hOffset): 5% of the line
     * length for centred text; 0 for a crossing branch, whose text sits at one end of the line.
     */
    public float getLabelLength() {
        // For example, a 200 px line gives an offset of 10.
        return branch.isCrossing() ? 0f : pathLength() * 0.05f;
    }

    /** Distance along the label line of the middle of the drawn text */
    private float textMiddle(float length) {
        float w = measureText(true);
        float d;
        if (branch.isCrossing()) {
            // A crossing branch's text sits at the line's start when facing left, else at its end.
            // With length 100 and width 40, the middle is at 20 or 80.
            d = branch.isFacingLeft() ? w / 2f : length - w / 2f;
        } else {
            // Centred text is pushed on by getLabelLength(), so length 100 gives 50 + 5 = 55.
            d = length / 2f + getLabelLength();
        }
        // The distance is clamped to [0, length]. For a crossing branch facing right, text wider
        // than the line would otherwise give a negative distance.
        return Math.max(0f, Math.min(d, length));
    }

    /** Middle of the drawn text on its baseline; marks are placed and turned about it */
    public PointF getCenter() {
        PathMeasure measure = new PathMeasure(path, false);
        float length = measure.getLength();
        if (length <= 0f) {
            // This is the stored textPosition itself, not a copy, so changing the result changes
            // it.
            return textPosition;
        }
        float[] pos = new float[2];
        measure.getPosTan(textMiddle(length), pos, null);
        return new PointF(pos[0], pos[1]);
    }

    /** Direction of the text at its middle, in radians */
    public float rotation() {
        PathMeasure measure = new PathMeasure(path, false);
        float length = measure.getLength();
        if (length <= 0f) {
            return branch.getLabelAngle();
        }
        float[] tan = new float[2];
        measure.getPosTan(textMiddle(length), null, tan);
        return (float) Math.atan2(tan[1], tan[0]);
    }

    /** Same as getPaint() */
    public Paint getTextPaint() {
        return paint;
    }

    /** Same as getPath() */
    public Path getTextPath() {
        return path;
    }

    /** Same as rotation() */
    public float getAngle() {
        return rotation();
    }

    /** Same as getCenter() */
    public PointF getRotationCenter() {
        return getCenter();
    }

    /** Same as getBitmapA/B/C() */
    public Bitmap getArrowBitmapA() {
        return getBitmapA();
    }

    public Bitmap getArrowBitmapB() {
        return getBitmapB();
    }

    public Bitmap getArrowBitmapC() {
        return getBitmapC();
    }

    /** Same as strokeWidth() */
    public float getHeadSize() {
        return strokeWidth();
    }

    /** Same as labelText() */
    public String getLabel() {
        return labelText();
    }

    /** Same as measureText(shown) */
    public float textLength(boolean shown) {
        return measureText(shown);
    }

    public float measureWidth(boolean shown) {
        return measureText(shown);
    }

    /** Same as positionFor(style) */
    public PointF getPointFor(BranchStyle style) {
        return positionFor(style);
    }

    /**
     * Where the mark of a style goes, in the text's frame (before turning by rotation() about
     * getCenter()): a bitmap mark's top-left corner just after the end of the text, an oval
     * mark's centre in the middle of the text. Null for NONE.
     */
    public PointF positionFor(BranchStyle style) {
        // NONE draws no mark, so callers must handle the null.
        if (style == BranchStyle.NONE) {
            return null;
        }
        PointF c = getCenter();
        // c.y is the baseline; this moves up to the middle of the text box. With ascent 30 and
        // descent 8, the middle is 11 above the baseline.
        float middleY = c.y - (ascent() - paint.getFontMetrics().descent) / 2f;
        switch (style) {
            case CHECK:
            case DENIAL:
            case ATTENTION:
                // The mark starts half a text size past the end of the text. Text 100 wide at size
                // 20 gives c.x + 60.
                return new PointF(c.x + measureText(true) / 2f + strokeWidth(),
                        middleY - getBitmapC().getHeight() / 2f);
            default:
                return new PointF(c.x, middleY);
        }
    }
}
