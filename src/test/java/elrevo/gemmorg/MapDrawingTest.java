package elrevo.gemmorg;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import app.branch.Branch;
import app.mapedit.element.CursorElement;
import arrow.Arrow;
import cloud.CloudElement;
import elrevo.gemmorg.lite.R;
import elrevo.gemmorg.map.Map;
import image.ImageElement;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Issue 3: a map with root, branches, an arrow, a cloud and an image draws; a tap selects the element under it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapDrawingTest {

    private MapEditActivity activity;
    private Map map;
    private Branch arrowBranch;
    private Branch cloudBranch;
    private Arrow arrow;
    private CloudElement cloud;
    private ImageElement image;

    /** The editor on a new map: the root and four empty branches. */
    private void openNewMap() {
        activity = TestSupport.openNewMap().get();
        map = activity.getMap();
        waitForLayout();
    }

    /** Waits until background layout work (sorting shows a frozen snapshot and locks the map) is over. */
    private void waitForLayout() {
        TestSupport.settle(300);
        // Both flags must clear: a snapshot or scroll lock left on means sorting is still running,
        // and elements are not yet at their final positions. The settle before gives the layout
        // work time to start; the settle after lets the last redraw land.
        TestSupport.idleUntil(() -> !map.getGraphicModule().snapshotEnabled && !map.getGraphicModule().getScrollLocked(), 20000);
        TestSupport.settle(200);
    }

    /** The map view drawn the way the window draws it (scrolled). */
    private Bitmap drawFrame() {
        Bitmap frame = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        // View.draw does not apply the view's own scroll; the parent does, so the frame is shifted
        // by the negative scroll to match what the window shows.
        canvas.translate(-map.getScrollX(), -map.getScrollY());
        map.draw(canvas);
        return frame;
    }

    /** A new map with an arrow, a cloud and an image added through the editor. */
    private void buildMap() {
        openNewMap();

        arrowBranch = (Branch) map.getRoot().children.get(0);
        cloudBranch = (Branch) map.getRoot().children.get(1);
        Branch imageBranch = (Branch) map.getRoot().children.get(3);

        // Selecting the branch first lets the arrow button act on it. Slack keeps the tap out of a
        // neighbour's hit test.
        tap(exclusivePoint(arrowBranch, others(arrowBranch), true));
        activity.findViewById(R.id.buttonArrow).performClick();
        // A new map has no arrows, so index 0 is the one just added.
        arrow = map.getArrowList().get(0);

        tap(exclusivePoint(cloudBranch, others(cloudBranch), true));
        activity.findViewById(R.id.buttonCloud).performClick();
        cloud = map.getCloudList().get(0);

        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        image = activity.insertImage(picture, imageBranch, true, true);
        assertNotNull(image);
        waitForLayout();
    }

    private List<CursorElement> all() {
        List<CursorElement> list = new ArrayList<>();
        list.add(map.getRoot());
        list.addAll(map.getRoot().descendants(false));
        list.addAll(map.getArrowList());
        list.addAll(map.getCloudList());
        list.add(image);
        // Removes one null, which is the image field when buildMap has not run.
        list.remove(null);
        return list;
    }

    private List<CursorElement> others(CursorElement element) {
        List<CursorElement> list = all();
        list.remove(element);
        return list;
    }

    /**
     * A map point inside the element's hit region and outside the others' regions; with slack, also
     * out of reach of the others' hit tests (which accept points up to 30 px off).
     */
    private Point exclusivePoint(CursorElement element, List<CursorElement> others, boolean slack) {
        Rect bounds = element.getHitTester().region.getBounds();
        // Bounds are scanned inclusively and row by row, so the first fitting point from the top
        // left wins. The contains check is needed because the region need not fill its bounding
        // box.
        for (int y = bounds.top; y <= bounds.bottom; y++) {
            for (int x = bounds.left; x <= bounds.right; x++) {
                if (!element.getHitTester().region.contains(x, y) || !onScreen(x, y)) {
                    continue;
                }
                boolean alone = true;
                for (CursorElement other : others) {
                    // With slack, the others' full hit tests are used, which also accept nearby
                    // points; without slack, only their exact regions count.
                    if (slack ? other.getHitTester().hitTest(x, y) : other.getHitTester().region.contains(x, y)) {
                        alone = false;
                        break;
                    }
                }
                if (alone) {
                    return new Point(x, y);
                }
            }
        }
        throw new AssertionError("no point of its own for " + element + " in " + bounds);
    }

    /**
     * A map point a tap would select the element at: inside its hit region, and of all elements whose
     * hit test accepts the point the element's position is the nearest (the map tries them nearest
     * first).
     */
    private Point tapPoint(CursorElement element) {
        Rect bounds = element.getHitTester().region.getBounds();
        for (int y = bounds.top; y <= bounds.bottom; y++) {
            for (int x = bounds.left; x <= bounds.right; x++) {
                if (!element.getHitTester().region.contains(x, y) || !onScreen(x, y)) {
                    continue;
                }
                double own = Math.hypot(element.getPosition().x - x, element.getPosition().y - y);
                boolean nearest = true;
                for (CursorElement other : others(element)) {
                    if (other.getHitTester().hitTest(x, y)
                            && Math.hypot(other.getPosition().x - x, other.getPosition().y - y) <= own) {
                        nearest = false;
                        break;
                    }
                }
                if (nearest) {
                    return new Point(x, y);
                }
            }
        }
        throw new AssertionError("no tap point for " + element + " in " + bounds);
    }

    private int background() {
        return TestSupport.background(map);
    }

    private boolean onScreen(int x, int y) {
        Point v = toView(new Point(x, y));
        // 10 px clear of the view's edges
        return v.x >= 10 && v.y >= 10 && v.x < map.getWidth() - 10 && v.y < map.getHeight() - 10;
    }

    private Point toView(Point p) {
        return TestSupport.toView(map, p);
    }

    /** A finger put down on the map point, through the drawer layout's touch listener like a real touch. */
    private void tap(Point mapPoint) {
        Point v = toView(mapPoint);
        int[] location = new int[2];
        map.getLocationInWindow(location);
        long now = SystemClock.uptimeMillis();
        // Raw event coordinates are window coordinates, so the map's location in the window is
        // added to the view point. The up comes 50 ms later at the same spot, which makes it a tap
        // rather than a drag.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, v.x + location[0], v.y + location[1], 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, v.x + location[0], v.y + location[1], 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(down);
        activity.getWindow().getDecorView().dispatchTouchEvent(up);
        // Lets the tap's handling finish before the caller checks the selection.
        TestSupport.settle(100);
    }

    @Test
    public void mapWithAllElementKindsDraws() {
        buildMap();
        Bitmap frame = drawFrame();

        List<CursorElement> shown = new ArrayList<>();
        shown.add(map.getRoot());
        // The third branch gets no arrow, cloud or image, so it stands for a plain branch.
        shown.add(map.getRoot().children.get(2));
        shown.add(arrow);
        shown.add(cloud);
        for (CursorElement element : shown) {
            // No slack here: the point only has to lie outside the others' regions, so its pixel
            // belongs to this element's drawing.
            Point v = toView(exclusivePoint(element, others(element), false));
            int pixel = frame.getPixel(v.x, v.y);
            assertTrue(element.getClass().getSimpleName() + " not drawn at " + v, pixel != background());
        }
        // The colour bounds leave room for scaling and blending of the pure green picture.
        Point center = toView(new Point(Math.round(image.getPosition().x), Math.round(image.getPosition().y)));
        int pixel = frame.getPixel(center.x, center.y);
        assertTrue("image shows its picture: " + Integer.toHexString(pixel),
                Color.green(pixel) > 200 && Color.red(pixel) < 60 && Color.blue(pixel) < 60);
    }

    @Test
    public void tapSelectsTheElementUnderIt() {
        buildMap();
        for (CursorElement element : new CursorElement[]{arrowBranch, arrow, cloud, image}) {
            tap(exclusivePoint(element, others(element), true));
            assertSame(element, map.getCursorElement());
        }
    }

    /** A collapsed branch hides its subtree: a cloud on a child is then neither drawn nor hit by a tap. */
    @Test
    public void collapsedBranchHidesTheCloudBelowIt() {
        openNewMap();
        Branch parent = (Branch) map.getRoot().children.get(0);
        tap(exclusivePoint(parent, others(parent), true));
        activity.addTextElement("child", null, true);
        waitForLayout();
        Branch child = (Branch) parent.children.get(0);
        tap(exclusivePoint(child, others(child), true));
        activity.findViewById(R.id.buttonCloud).performClick();
        CloudElement childCloud = map.getCloudList().get(0);
        // Taken before collapsing, while the cloud still has its hit region.
        Point cloudPoint = exclusivePoint(childCloud, others(childCloud), true);

        // tapPoint, not exclusivePoint: the parent's point may lie inside another hit test, as
        // long as the parent's position is the nearest.
        tap(tapPoint(parent));
        assertSame(parent, map.getCursorElement());
        activity.mNavigationView.getMenu().performIdentifierAction(R.id.item_collapse_expand, 0);
        waitForLayout();
        assertTrue(parent.collapsed);

        Bitmap frame = drawFrame();
        Point v = toView(cloudPoint);
        assertTrue("hidden cloud drawn", frame.getPixel(v.x, v.y) == background());
        tap(cloudPoint);
        // Neither the cloud nor its branch may take the tap.
        assertTrue("hidden element selected: " + map.getCursorElement(),
                map.getCursorElement() != childCloud && map.getCursorElement() != child);
    }

    /**
     * Inserting a branch after one that holds an image hands the image to the new branch, and the
     * image is then laid out at the new branch's image base (further out), not left at the old one.
     */
    @Test
    public void insertedBranchTakesTheImageAlong() {
        openNewMap();
        Branch branch = (Branch) map.getRoot().children.get(0);
        Bitmap picture = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        image = activity.insertImage(picture, branch, true, true);
        waitForLayout();
        // Coordinates kept to show later that the image moved more than 10 px.
        PointF before = new PointF(image.getPosition().x, image.getPosition().y);
        tap(tapPoint(branch));
        assertSame(branch, map.getCursorElement());

        activity.mNavigationView.getMenu().performIdentifierAction(R.id.item_insert, 0);
        waitForLayout();

        // The branch had no children, so the inserted branch is the only one.
        Branch inserted = (Branch) branch.children.get(0);
        assertTrue(branch.images.isEmpty());
        assertSame(image, inserted.images.get(0));
        assertSame(inserted, image.owner);
        PointF base = inserted.getImageBasePosition();
        assertTrue("image at " + image.getPosition() + ", base " + base,
                Math.abs(image.getPosition().x - base.x) < 0.5f && Math.abs(image.getPosition().y - base.y) < 0.5f);
        assertTrue("image did not move from " + before,
                Math.hypot(image.getPosition().x - before.x, image.getPosition().y - before.y) > 10);
        // The hit region follows the image to its new base.
        assertTrue(image.getHitTester().region.contains(Math.round(base.x), Math.round(base.y)));
    }
}
