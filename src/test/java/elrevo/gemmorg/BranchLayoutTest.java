package elrevo.gemmorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.branch.Branch;
import app.branch.layout.BranchAdjuster;
import app.branch.layout.BranchBounds;
import app.element.Element;
import app.html.ColorUtil;
import app.html.SuggestHelper;
import elrevo.gemmorg.lite.R;
import elrevo.gemmorg.map.Map;
import java.util.concurrent.Future;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Issue 3: adding a branch lays the top branch out again; arranging the whole map fans crowded branches apart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BranchLayoutTest {

    private MapEditActivity activity;
    private Map map;

    /** A new map: the root and its four empty top branches. */
    private Branch openNewMapAndTakeTopBranch() {
        activity = TestSupport.openNewMap().get();
        map = activity.getMap();
        // The first of the four top branches.
        return (Branch) map.getRoot().children.get(0);
    }

    /** Selects the branch and presses the editor's add button; waits for the background layout. */
    private void addChildTo(Element branch, int expectedChildren) {
        map.setCursorElement(branch);
        activity.findViewById(R.id.buttonAdd).performClick();
        TestSupport.idleUntil(() -> {
            Future<?> sort = activity.getSortTask();
            // A null sort task means no background layout was started.
            return branch.children.size() == expectedChildren && (sort == null || sort.isDone());
        }, 20000);
        // Lets posted UI work run before the assertions.
        TestSupport.settle(200);
    }

    @Test
    public void addingABranchLaysOutTheTopBranchAgain() {
        Branch top = openNewMapAndTakeTopBranch();
        addChildTo(top, 1);

        Branch child = (Branch) top.children.get(0);
        // The new child starts at the tip of the top branch.
        assertEquals(top.endPoint.x, child.startPoint.x, 0.5f);
        assertEquals(top.endPoint.y, child.startPoint.y, 0.5f);
        // Added with the (empty) parent label's width as length 0, the layout gives a lone child
        // 80 + 10 per child.
        assertEquals(90f, child.length, 1f);
        assertEquals(child.length, (float) Math.hypot(child.endPoint.x - child.startPoint.x,
                child.endPoint.y - child.startPoint.y), 1f);
    }

    @Test
    public void siblingsAreFannedApartAtOneLength() {
        Branch top = openNewMapAndTakeTopBranch();
        addChildTo(top, 1);
        addChildTo(top, 2);

        Branch first = (Branch) top.children.get(0);
        Branch second = (Branch) top.children.get(1);
        // With two children, the layout gives 80 + 10 × 2 = 100 each.
        assertEquals(100f, first.length, 1f);
        assertEquals(100f, second.length, 1f);
        // atan2(sin, cos) wraps the difference into [-π, π]: angles 0.1 and 6.2 count as about
        // 0.18 apart, not 6.1.
        double apart = Math.abs(Math.atan2(Math.sin(first.angle - second.angle), Math.cos(first.angle - second.angle)));
        assertTrue("siblings only " + apart + " rad apart", apart > 0.2);
    }

    @Test
    public void arrangingTheMapFansCrowdedBranchesApart() throws Exception {
        Branch top = openNewMapAndTakeTopBranch();
        addChildTo(top, 1);
        addChildTo(top, 2);
        Branch first = (Branch) top.children.get(0);
        Branch second = (Branch) top.children.get(1);
        // Both siblings are forced onto one angle, and the relayout moves their points to match,
        // so they overlap.
        second.angle = first.angle;
        Branch.relayoutChildren(top);

        // As the auto mapping asks for it once its keywords are added.
        activity.sortMapInBackground(false, true, true, false).get();
        TestSupport.settle(200);

        double apart = Math.abs(Math.atan2(Math.sin(first.angle - second.angle), Math.cos(first.angle - second.angle)));
        assertTrue("siblings only " + apart + " rad apart", apart > 0.2);
        // The stored angle must still match the drawn direction from start point to end point.
        assertEquals(first.angle, SuggestHelper.angleBetween(first.startPoint, first.endPoint), 0.01f);
    }

    /** Issue 22: b's angle from a, then the gap between their drawn areas on a's positive side (negative: overlap). */
    private static float[] clearance(Branch a, Branch b) {
        BranchBounds bounds = BranchAdjuster.Companion.measureBounds(a);
        // Returns {angle of b from a, clearance}.
        return BranchAdjuster.Companion.computeClearance(b, bounds.getStartAngle(), bounds.getMinClearance(),
                bounds.getMaxClearance());
    }

    @Test
    public void aligningTurnsATopBranchClearOfTheBranchItOverlaps() {
        Branch a = openNewMapAndTakeTopBranch();
        Branch b = (Branch) map.getRoot().children.get(1);
        addChildTo(b, 1);
        // b is turned to lie 0.6 rad past a, its child swung back over a.
        map.getAlignModule().rotateBranch(b, 0.6f - clearance(a, b)[0]);
        Branch child = (Branch) b.children.get(0);
        child.angle = b.angle - 1.5f;
        Branch.relayoutChildren(b);
        assertTrue("no overlap to start with", clearance(a, b)[1] < 0f);

        map.getAlignModule().adjustTopBranch(a);
        assertTrue("still overlapping by " + clearance(a, b)[1], clearance(a, b)[1] >= 0f);
    }

    @Test
    public void newBranchesTakeTheirTopBranchColour() {
        openNewMapAndTakeTopBranch();
        // Adding to the root until it has five children creates a fifth top branch, which is given
        // its own palette colour.
        addChildTo(map.getRoot(), 5);
        Branch top = (Branch) map.getRoot().children.get(4);
        addChildTo(top, 1);

        // On failure, the message shows the colour in hex.
        assertTrue(Integer.toHexString(top.color), ColorUtil.getPaletteColors().contains(top.color));
        assertEquals(top.color, ((Branch) top.children.get(0)).color);
    }
}
