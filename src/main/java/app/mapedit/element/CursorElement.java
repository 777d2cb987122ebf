package app.mapedit.element;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.DisplayMetrics;

import elrevo.gemmorg.map.Map;

import image.ImageListener;

import java.util.UUID;

/**
 * Base for elements placed on the map. setUuid never stores a null or empty uuid, because it falls
 * back to a fresh random one.
 */
public abstract class CursorElement implements ImageListener {

    public String uuid;

    public String text;

    public String link;

    public String summary;

    protected PointF position;

    public PointF anchor;
    public int fontSize;
    public int textColor;

    public final HitTester hitTester;
    public int color;
    public int gradient;

    public Map map;

    public int rating;

    public int strokeWidth;

    public String styleName;

    public String fontStyle;

    public PointF headPosition;

    /**
     * resetUuid runs last, after the other fields are set. size is not routed through setSize
     * here, so it starts at 0 rather than the minimum of 5.
     */
    public CursorElement(Map map) {
        this.map = map;
        this.text = "";
        this.link = "";
        this.summary = "";
        this.position = new PointF();
        this.anchor = new PointF();
        this.headPosition = new PointF();
        this.styleName = "default";
        this.fontStyle = "";
        this.hitTester = new HitTester(this);
        resetUuid();
    }

    public final void resetUuid() {
        setUuid(UUID.randomUUID().toString());
    }

    public abstract void updateLayout();

    public final HitTester getHitTester() {
        return this.hitTester;
    }

    public PointF getPosition() {
        return this.position;
    }

    public float getRotation() {
        return 0.0f;
    }

    public String getText() {
        return this.text;
    }

    public int getSize() {
        return this.fontSize;
    }

    public int getFontSize() {
        return this.fontSize;
    }

    public String getSummary() {
        return this.summary;
    }

    public PointF getAnchor() {
        return this.anchor;
    }

    public boolean isSelectable() {
        return true;
    }

    /**
     * Converts the hit region's bounds to screen pixels relative to the graphic module's offset,
     * scaled by scale. It compares them with plus or minus half the display size, so the offset
     * point acts as the screen centre.
     */
    public final boolean isVisibleOnScreen() {
        DisplayMetrics displayMetrics = this.map.getMapEditActivity().displayMetrics;
        Rect bounds = getHitTester().region.getBounds();
        int offsetX = this.map.getGraphicModule().offset.x;
        int offsetY = this.map.getGraphicModule().offset.y;
        float scale = this.map.getGraphicModule().zoom;
        float left = (bounds.left - offsetX) * scale;
        float right = (bounds.right - offsetX) * scale;
        float minX = Math.min(Math.abs(left), Math.abs(right));
        float top = (bounds.top - offsetY) * scale;
        float bottom = (bounds.bottom - offsetY) * scale;
        float minY = Math.min(Math.abs(top), Math.abs(bottom));
        int halfWidth = displayMetrics.widthPixels / 2;
        // The halving is integer division, done before the 10% margin: heightPixels 1920 gives 960
        // * 1.1 = 1056.
        float halfHeight = (displayMetrics.heightPixels / 2) * 1.1f;
        // Visible when the bounds straddle the screen horizontally with the nearest vertical edge
        // in range, or straddle it vertically with the nearest horizontal edge in range, or cover
        // it entirely, or have both nearest edges inside.
        if ((left <= -halfWidth && right >= halfWidth && minY < halfHeight) || ((top <= (-halfHeight) && bottom >= halfHeight && minX < halfWidth) || ((left <= -halfWidth && right >= halfWidth && top <= (-halfHeight) && bottom >= halfHeight) || (minX < halfWidth && minY < halfHeight)))) {
            return true;
        }
        return false;
    }

    public void setPosition(PointF pointF) {
        this.position = pointF;
    }

    public final void setUuid(String uuid) {
        if (uuid == null || uuid.length() == 0) {
            resetUuid();
        } else {
            this.uuid = uuid;
        }
    }

    public final void setHint(String hint) {
        this.link = hint;
    }

    public final void setLink(String link) {
        this.link = link;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Sizes below 5 are raised to 5, e.g. setSize(2) stores 5.
     */
    public void setSize(int size) {
        this.fontSize = Math.max(size, 5);
    }

    /** The font size; same as setSize(size). */
    public void setFontSize(int size) {
        setSize(size);
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setAnchor(PointF pointF) {
        this.anchor = pointF;
    }

    /** The element's id (uuid). */
    public String getId() {
        return this.uuid;
    }

    /** Same as setUuid(id). */
    public final void setId(String id) {
        setUuid(id);
    }

    public String getLink() {
        return this.link;
    }

    public Map getMap() {
        return this.map;
    }

    public void setMap(Map map) {
        this.map = map;
    }

    public String getStyleName() {
        return this.styleName;
    }

    public void setStyleName(String styleName) {
        this.styleName = styleName;
    }

    /** "" draws the label in the normal typeface, anything else in bold. */
    public String getFontStyle() {
        return this.fontStyle;
    }

    public PointF getHeadPosition() {
        return this.headPosition;
    }

    public void setHeadPosition(PointF pointF) {
        this.headPosition = pointF;
    }

    /** The point an image or label is centred on; the position unless a subclass knows better. */
    public PointF getCenterPoint() {
        return getPosition();
    }

    /** Direction of the element in radians, used to turn a new arrow away from it. */
    public float cursorAngle() {
        return getRotation();
    }

    /** Whether the element has a place among its siblings (see order()). */
    public boolean hasOrder() {
        return false;
    }

    /** 1-based place among its siblings, 0 when it has none. */
    public int order() {
        return 0;
    }

    /** Whether the element can be dragged on its own. */
    public boolean isMovable() {
        return true;
    }

    /** Whether the element is shown (not folded away under a collapsed branch). */
    public boolean isActive() {
        return true;
    }

    /** The font size as a float, for paints. */
    public float getTextSize() {
        return this.fontSize;
    }

    /** Same as color. */
    public int getFillColor() {
        return this.color;
    }

    /** Same as gradient. */
    public int getAltFillColor() {
        return this.gradient;
    }

    /** Same as updateLayout(). */
    public void refresh() {
        updateLayout();
    }

    /** Same as getHitTester(). */
    public final HitTester clipHolder() {
        return getHitTester();
    }

    /** The hit region (same as getHitTester().region). */
    public Region bounds() {
        return getHitTester().region;
    }

    /** The point an arrow from this element starts at (its position). */
    public PointF anchorPoint() {
        return getPosition();
    }

    /** Same as setStyleName(name). */
    public void setTheme(String name) {
        setStyleName(name);
    }

    /** Makes this the map's selected element. */
    public void select() {
        this.map.setCursorElement(this);
    }

    /** Same as color. */
    public int getLineColor() {
        return this.color;
    }

    public void setLineColor(int color) {
        this.color = color;
    }

    public int getTextColor() {
        return this.textColor;
    }
}
