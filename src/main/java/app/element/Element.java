package app.element;

import android.graphics.Color;
import android.graphics.PointF;

import app.mapedit.element.CursorElement;

import elrevo.gemmorg.map.Map;

import image.ImageElement;
import image.ImageListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the map tree: the root or a branch. Holds the children, the attached images and the
 * node's style (colours, mark, theme, collapsed state).
 */
public class Element extends CursorElement implements ImageListener {

    public Element parent;

    /**
     * order() and addChild work by the position in this list.
     */
    public List<Element> children;

    public List<ImageElement> images;

    /** Elements linked to this node; cleared when the root is reset. */
    public List<CursorElement> linkedElements;

    /** Index into the colour palette of a top branch. */
    public int styleIndex;

    /** The mark drawn on the label. */
    public BranchStyle style;

    public int options;

    public int layer;

    /** A collapsed node hides its descendants. */
    public boolean collapsed;

    /** Set by markChanged: the node changed since it was last laid out. */
    public boolean changed;

    /** Set between beginLayout and endLayout: the images are not laid out meanwhile. */
    public boolean layoutSuspended;

    public Element(Map map) {
        super(map);
        this.children = new ArrayList<>();
        this.images = new ArrayList<>();
        this.linkedElements = new ArrayList<>();
        this.style = BranchStyle.NONE;
    }

    /** Puts the node into its starting state: no children, images, mark or folding, black text. */
    public void initialize() {
        this.children.clear();
        this.images.clear();
        // options, layer and linkedElements are left as they are.
        this.style = BranchStyle.NONE;
        this.collapsed = false;
        this.textColor = Color.BLACK;
    }

    /**
     * All descendants, depth first, each node before its children. With visibleOnly, the
     * children of collapsed nodes are left out.
     */
    public List<Element> descendants(boolean visibleOnly) {
        List<Element> result = new ArrayList<>();
        collectDescendants(this, visibleOnly, result);
        return result;
    }

    public List<Element> descendants() {
        return descendants(false);
    }

    private static void collectDescendants(Element node, boolean visibleOnly, List<Element> result) {
        // A collapsed node was already added by its parent; only its children are left out. If the
        // start node itself is collapsed, the list is empty.
        if (visibleOnly && node.collapsed) {
            return;
        }
        // The start node is never in the list: a root with children A (which has child C) and B
        // gives A, C, B.
        for (Element child : node.children) {
            result.add(child);
            collectDescendants(child, visibleOnly, result);
        }
    }

    /** The parent, its parent, and so on up to the root. */
    public List<Element> ancestors() {
        List<Element> result = new ArrayList<>();
        for (Element p = this.parent; p != null; p = p.parent) {
            result.add(p);
        }
        return result;
    }

    /** True when some ancestor is collapsed, so the node is not shown. */
    public boolean getHidden() {
        // Only an ancestor's collapsed flag hides the node, never its own.
        for (Element p = this.parent; p != null; p = p.parent) {
            if (p.collapsed) {
                return true;
            }
        }
        return false;
    }

    /** A collapsed node that hides children is drawn dimmed. */
    public boolean getDimmed() {
        // A collapsed leaf is not dimmed.
        return this.collapsed && !this.children.isEmpty();
    }

    @Override
    public boolean isActive() {
        return !getHidden();
    }

    public BranchStyle getStyle() {
        return this.style;
    }

    public void setStyle(BranchStyle style) {
        this.style = style;
    }

    public List<ImageElement> getImages() {
        return this.images;
    }

    public void applyOptions(int options) {
        this.options = options;
    }

    /** Where children start. */
    public PointF getStartPoint() {
        return getOrigin();
    }

    /** Where the node itself starts. */
    public PointF getEndPoint() {
        return getHeadPosition();
    }

    /** The point a move mark is drawn on. */
    public PointF getAnchorPoint() {
        return getStartPoint();
    }

    public PointF getCenter() {
        return getPosition();
    }

    public PointF getOrigin() {
        return getPosition();
    }

    /** Direction of the label in radians. */
    public float getLabelAngle() {
        return 0f;
    }

    @Override
    public float cursorAngle() {
        return getLabelAngle();
    }

    @Override
    public PointF getImageBasePosition() {
        return getPosition();
    }

    /** Number of parent links up to the root. */
    public int getDepth() {
        // The root has depth 0 and its children depth 1.
        int depth = 0;
        for (Element p = this.parent; p != null; p = p.parent) {
            depth++;
        }
        return depth;
    }

    @Override
    public boolean hasOrder() {
        return this.parent != null;
    }

    @Override
    public int order() {
        // The order is 1-based and the root gets 0. A node missing from its parent's list also
        // gets 0, as indexOf returns -1.
        return this.parent == null ? 0 : this.parent.children.indexOf(this) + 1;
    }

    /** A child of the root. */
    public boolean isTrunk() {
        // A trunk is at depth 1; the root itself is not a trunk.
        return this.parent != null && this.parent.parent == null;
    }

    public boolean isChildless() {
        return this.children.isEmpty();
    }

    /** A text of more than one line. */
    public boolean hasLongKeyword() {
        // Any line break counts, even a trailing one.
        return this.text.indexOf('\n') >= 0;
    }

    public String longKeyword() {
        return hasLongKeyword() ? this.text : "";
    }

    /** Flags the node as changed and the map as modified; with relayout, lays it out again. */
    public void markChanged(boolean relayout) {
        this.changed = true;
        // The map may be null; then only the node's own flag is set.
        if (this.map != null) {
            this.map.setModified(true);
        }
        if (relayout) {
            updateLayout();
        }
    }

    /** Called when the node should bring itself up to date; lays it out again. */
    public void onUpdate() {
        updateLayout();
    }

    /** Lays out the attached images. Subclasses lay out their own shape first. */
    @Override
    public void updateLayout() {
        // While suspended, the call is dropped, not queued; endLayout makes up for it with one
        // call.
        if (this.layoutSuspended) {
            return;
        }
        for (ImageElement image : this.images) {
            image.updateLayout();
        }
    }

    /** Adds a child with the text; angle null lets the node choose. Returns the new child. */
    public Element addBranch(String text, Float angle) {
        return null;
    }

    /** Takes the node out of its parent's children and lays the parent out again. */
    public void removeFromParent() {
        // The parent field stays set; only the parent's list changes.
        Element p = this.parent;
        if (p != null) {
            p.children.remove(this);
            p.updateLayout();
        }
    }

    public void moveTo(PointF pointF) {
        // The point is copied, so the caller can reuse its PointF afterwards.
        setPosition(new PointF(pointF.x, pointF.y));
    }

    public void setStartPosition(PointF pointF) {
        setHeadPosition(new PointF(pointF.x, pointF.y));
    }

    /** Stops the layout of the node's images until endLayout. */
    public void beginLayout() {
        this.layoutSuspended = true;
    }

    /** Ends beginLayout and lays the node out once. */
    public void endLayout() {
        // The flag is cleared first, otherwise updateLayout would return at once.
        this.layoutSuspended = false;
        updateLayout();
    }

    public int childSize() {
        return this.children.size();
    }

    @Override
    public void addImage(ImageElement image) {
        // The image is laid out at once, even between beginLayout and endLayout.
        image.owner = this;
        this.images.add(image);
        image.updateLayout();
    }

    @Override
    public void onImageRemoved(ImageElement image) {
        // Only the list changes; the image's owner field is left as it is.
        this.images.remove(image);
    }

    /** Same as descendants(visibleOnly). */
    public List<Element> getDescendants(boolean visibleOnly) {
        return descendants(visibleOnly);
    }

    /** Same as descendants(visibleOnly). */
    public List<Element> getChildren(boolean visibleOnly) {
        return descendants(visibleOnly);
    }

    /** Same as descendants(visibleOnly). */
    public List<Element> getBranchChildren(boolean visibleOnly) {
        return descendants(visibleOnly);
    }

    /** Same as style. */
    public BranchStyle getDecoration() {
        return this.style;
    }

    /** Same as removeFromParent(). */
    public void detach() {
        removeFromParent();
    }

    /** Same as onImageRemoved(image): takes it out of images. */
    public void releaseImage(ImageElement image) {
        onImageRemoved(image);
    }

    /** Same as getAnchorPoint(). */
    public PointF attachPoint() {
        return getAnchorPoint();
    }

    /** Adds a child with the text (as addBranch(text, null)) and puts it at index among the children. */
    public Element addChild(String text, int index) {
        Element child = addBranch(text, null);
        // The child moves only when index is an existing slot and the child is in children. The
        // size is read before removal, so with 3 children (the new one included), index 2 is the
        // last.
        if (child != null && index >= 0 && index < this.children.size() && this.children.remove(child)) {
            this.children.add(index, child);
        }
        return child;
    }

    /** Same as descendants(visibleOnly). */
    public List<Element> getElements(boolean visibleOnly) {
        return descendants(visibleOnly);
    }

    /** Same as descendants(visibleOnly). */
    public List<Element> getChildElements(boolean visibleOnly) {
        return descendants(visibleOnly);
    }

    /** Same as descendants(visibleOnly). */
    public List<Element> collectDescendants(boolean visibleOnly) {
        return descendants(visibleOnly);
    }

    /** Same as descendants(visibleOnly). */
    public List<Element> getSubElements(boolean visibleOnly) {
        return descendants(visibleOnly);
    }

    /** Same as descendants(visibleOnly). */
    public List<Element> nodes(boolean visibleOnly) {
        return descendants(visibleOnly);
    }

    /** Same as children. */
    public List<Element> getChildList() {
        return this.children;
    }

    /** Same as getText(). */
    public String text() {
        return getText();
    }

    /** Same as addBranch(text, null). */
    public Element addChild(String text) {
        return addBranch(text, null);
    }

    /** Same as layer. */
    public int getLevel() {
        return this.layer;
    }

    public void setLevel(int level) {
        this.layer = level;
    }
}
