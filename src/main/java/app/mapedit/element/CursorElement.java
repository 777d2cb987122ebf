package app.mapedit.element;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import androidx.activity.e_2;

import elrevo.gemmorg.map.Map;

import image.ImageListener;

import java.util.UUID;

import lazy.LazyHolder;

/**
 * Base for elements placed on the map. setUuid never stores a null or empty uuid, because it falls
 * back to a fresh random one.
 */
public abstract class CursorElement implements ImageListener {

    public String uuid;

    public String label;

    public String hint;

    public String summary;

    public PointF position;

    public PointF anchor;
    public int size;
    public int zOrder;

    public final LazyHolder hitTester;
    public int color;
    public int secondaryColor;

    public Map map;

    /**
     * resetUuid runs last, after the other fields are set. size is not routed through setSize
     * here, so it starts at 0 rather than the minimum of 5.
     */
    public CursorElement(Map map) {
        this.map = map;
        this.label = "";
        this.hint = "";
        this.summary = "";
        this.position = new PointF();
        this.anchor = new PointF();
        this.hitTester = new LazyHolder(new e_2(9, this));
        resetUuid();
    }

    public final void resetUuid() {
        setUuid(UUID.randomUUID().toString());
    }

    public abstract void refresh();

    public final HitTester getHitTester() {
        return (HitTester) this.hitTester.getValue();
    }

    public PointF getPosition() {
        return this.position;
    }

    public float getRotation() {
        return 0.0f;
    }

    public String getLabel() {
        return this.label;
    }

    public int getSize() {
        return this.size;
    }

    public String getSummary() {
        return this.summary;
    }

    public PointF getAnchor() {
        return this.anchor;
    }

    public abstract boolean isInteractive();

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
        float scale = this.map.getGraphicModule().scale;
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
        this.hint = hint;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Sizes below 5 are raised to 5, e.g. setSize(2) stores 5.
     */
    public void setSize(int size) {
        this.size = Math.max(size, 5);
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setAnchor(PointF pointF) {
        this.anchor = pointF;
    }
}
