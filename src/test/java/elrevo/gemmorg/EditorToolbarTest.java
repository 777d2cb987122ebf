/*
 * Robolectric tests that drive MapEditActivity through its real views: toolbar buttons, dialogs
 * found by fragment tag, synthetic touch events sent to the drawer layout, and the back press.
 * Every test begins with openNewMap, which fills the controller, activity and map fields that all
 * helpers read, and tearDown destroys the activity unless the test already did. Touch helpers turn
 * map points into event coordinates with toScreen and share the downTime field across all events
 * of one gesture. Between steps the tests pause through TestSupport.settle, waitForSort, idleUntil
 * or advance before asserting.
 */
package elrevo.gemmorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import app.branch.Branch;
import app.branch.layout.MapRenderer;
import app.element.BranchStyle;
import app.element.Element;
import app.html.MapFiles;
import app.mapedit.EditMode;
import app.map.root.RootBranch;
import arrow.Arrow;
import cloud.CloudElement;
import elrevo.gemmorg.lite.R;
import elrevo.gemmorg.map.Map;

/** Issue 7: the editor's toolbar buttons, move modes, gestures and back, through the real views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorToolbarTest {
    /**
     * Set by openNewMap; stays null in a test that never opens a map, which tearDown checks for.
     */
    private ActivityController<MapEditActivity> controller;
    private MapEditActivity activity;
    private Map map;
    /**
     * Start time of the current gesture; each MotionEvent of one gesture must carry the same
     * value, so drag, tapDown, pinch and the double-tap test reset it before their first
     * ACTION_DOWN.
     */
    private long downTime;

    @After
    public void tearDown() {
        // The back test destroys the activity itself, so the isDestroyed check keeps the
        // controller from running the lifecycle a second time.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** A new map (extra mapId "newMap"): a root with four empty top branches; the first, "Top", is selected. */
    private Branch openNewMap() {
        controller = TestSupport.openNewMap();
        activity = controller.get();
        map = activity.getMap();
        // The cast assumes the root's first child is a Branch; its text is set to "Top" so later
        // asserts can tell whether a dialog changed it.
        Branch top = (Branch) map.getRoot().children.get(0);
        top.setText("Top");
        map.setCursorElement(top);
        return top;
    }

    private Branch addChild(Element parent, String text) {
        return TestSupport.addChild(activity, parent, text);
    }

    private void waitForSort() {
        TestSupport.waitForSort(activity);
    }

    private void press(int buttonId) {
        // The click runs on the real view, so the activity's own listener handles it; settle then
        // gives posted work and dialog fragments time to appear before any assert.
        activity.findViewById(buttonId).performClick();
        TestSupport.settle(300);
    }

    private Dialog dialog(String tag) {
        // findFragmentByTag gives null when no fragment with that tag is attached, and the assert
        // turns that into a failure that names the tag.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " shown", fragment);
        return fragment.requireDialog();
    }

    private void positive(String tag) {
        ((AlertDialog) dialog(tag)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle(300);
    }

    /** Event coordinates (as the drawer layout's touch listener gets them) of a map point. */
    private float[] toScreen(PointF p) {
        Rect global = new Rect();
        Rect local = new Rect();
        map.getGlobalVisibleRect(global);
        map.getLocalVisibleRect(local);
        MapRenderer g = map.getGraphicModule();
        // Map to view pixels: distance from the pivot scaled by zoom, plus the pivot. With pivot
        // 2000, zoom 2 and p.x 2050 this gives 50 * 2 + 2000 = 2100.
        float viewX = (p.x - g.getPivot().x) * g.zoom + g.getPivot().x;
        float viewY = (p.y - g.getPivot().y) * g.zoom + g.getPivot().y;
        // The local visible rect's origin is taken off, and the map's global top is added to get
        // the coordinates the drawer layout sees; with local.left 1800 the x above becomes 300.
        float[] xy = {viewX - local.left, viewY - local.top + global.top};
        // Round-trip check: the activity's own inverse must land within one map unit of the start
        // point, so a wrong conversion fails here rather than as a missed touch later.
        PointF back = activity.screenToMapPoint(xy[0], xy[1]);
        assertEquals(p.x, back.x, 1f);
        assertEquals(p.y, back.y, 1f);
        return xy;
    }

    private void touch(int action, float x, float y, long eventTime) {
        // A single-pointer event with metaState 0; downTime ties it to the gesture that began with
        // the last ACTION_DOWN.
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
        activity.mDrawerLayout.dispatchTouchEvent(event);
        // The event goes back to the pool, so it must not be kept after dispatch.
        event.recycle();
    }

    /** A finger put down at the map point and moved by the map offsets in small steps, then lifted. */
    private void drag(PointF from, float dx, float dy) {
        float[] a = toScreen(from);
        // The offsets are in map units; multiplying by zoom gives pixels, so at zoom 2 a dx of 30
        // moves the finger 60 px, or 10 px per step.
        float zoom = map.getGraphicModule().zoom;
        downTime = SystemClock.uptimeMillis();
        long t = downTime;
        touch(MotionEvent.ACTION_DOWN, a[0], a[1], t);
        int steps = 6;
        // Six moves 100 ms apart, each a sixth further along; the sixth reaches the full offset,
        // and the finger lifts there 10 ms later.
        for (int i = 1; i <= steps; i++) {
            t += 100;
            touch(MotionEvent.ACTION_MOVE, a[0] + dx * zoom * i / steps, a[1] + dy * zoom * i / steps, t);
        }
        touch(MotionEvent.ACTION_UP, a[0] + dx * zoom, a[1] + dy * zoom, t + 10);
        TestSupport.settle(200);
    }

    private void tapDown(PointF at) {
        float[] a = toScreen(at);
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, a[0], a[1], downTime);
        // Down and up at the same point 50 ms apart, with no move between them.
        touch(MotionEvent.ACTION_UP, a[0], a[1], downTime + 50);
        TestSupport.settle(100);
    }

    /** Lets the (paused) main looper's clock run on frame by frame, so animations progress. */
    private static void advance(long ms) {
        // Steps of 16 ms, about one frame; the loop rounds up, so advance(600) runs 38 steps, or
        // 608 ms.
        for (long t = 0; t < ms; t += 16) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    // ---- toolbar -------------------------------------------------------------------------------

    @Test
    public void addCreatesAChildAndOpensTheTextDialog() {
        Branch top = openNewMap();
        int before = top.children.size();
        // The new child is added at index before, that is at the end, and then gets the selection.
        press(R.id.buttonAdd);
        waitForSort();
        assertEquals(before + 1, top.children.size());
        assertSame(top.children.get(before), map.getCursorElement());
        assertNotNull(dialog("textEntryDialog"));
    }

    @Test
    public void editTextSetsTheTextAndSplitsCommasIntoBranches() {
        Branch top = openNewMap();
        Branch child = addChild(top, "old");
        map.setCursorElement(child);
        press(R.id.buttonEdit);
        EditText field = dialog("textEntryDialog").findViewById(R.id.editText);
        assertEquals("old", field.getText().toString());
        // Text split at the comma: the first part stays on the edited branch and "beta" must
        // appear among top's children.
        field.setText("alpha,beta");
        positive("textEntryDialog");
        waitForSort();
        assertEquals("alpha", child.getText());
        List<String> texts = new ArrayList<>();
        for (Element e : top.children) {
            texts.add(e.getText());
        }
        assertTrue(texts.toString(), texts.contains("beta"));
        assertTrue(map.getModified());
    }

    @Test
    public void editTextWithSeveralKeywordsNestsThemAndEmptyTextClears() {
        Branch top = openNewMap();
        Branch child = addChild(top, "old");
        map.setCursorElement(child);
        press(R.id.buttonEdit);
        ((EditText) dialog("textEntryDialog").findViewById(R.id.editText)).setText("one two");
        positive("textEntryDialog");
        waitForSort();
        assertEquals("one", child.getText());
        assertEquals("two", child.children.get(0).getText());

        map.setCursorElement(child);
        press(R.id.buttonEdit);
        ((EditText) dialog("textEntryDialog").findViewById(R.id.editText)).setText("");
        positive("textEntryDialog");
        waitForSort();
        assertEquals("", child.getText());
    }

    @Test
    public void micResultFillsTheTextField() {
        Branch top = openNewMap();
        map.setCursorElement(top);
        press(R.id.buttonEdit);
        // The mic button starts speech recognition for a result; the test reads that request from
        // the shadow instead of launching a recognizer.
        dialog("textEntryDialog").findViewById(R.id.buttonMic).performClick();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        ArrayList<String> spoken = new ArrayList<>();
        spoken.add("spoken words");
        // A recognizer reply is fed back with the list of results, and the dialog's field must
        // then show the spoken text.
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, spoken));
        TestSupport.settle(200);
        assertEquals("spoken words", ((EditText) dialog("textEntryDialog").findViewById(R.id.editText)).getText().toString());
    }

    @Test
    public void marksSetEachStyleOnTheBranch() {
        Branch top = openNewMap();
        // Parallel arrays: buttons[i] must set styles[i], and the trash button must reset the
        // style to NONE.
        int[] buttons = {R.id.imageButtonCheck, R.id.imageButtonDenial, R.id.imageButtonAttention,
                R.id.imageButtonCircleRed, R.id.imageButtonCircleYellow, R.id.imageButtonCircleBlue, R.id.imageButtonTrash};
        BranchStyle[] styles = {BranchStyle.CHECK, BranchStyle.DENIAL, BranchStyle.ATTENTION,
                BranchStyle.CIRCLE_RED, BranchStyle.CIRCLE_YELLOW, BranchStyle.CIRCLE_BLUE, BranchStyle.NONE};
        for (int i = 0; i < buttons.length; i++) {
            // The selection is set again and the marks dialog reopened on each pass, so every
            // button acts on top afresh.
            map.setCursorElement(top);
            press(R.id.buttonMarks);
            dialog("marksDialog").findViewById(buttons[i]).performClick();
            TestSupport.settle(200);
            assertEquals(styles[i], top.getStyle());
        }
    }

    @Test
    public void arrowStartsAtTheSelectionAndCloudSurroundsTheBranch() {
        Branch top = openNewMap();
        press(R.id.buttonArrow);
        assertEquals(1, map.getArrowList().size());
        Arrow arrow = map.getArrowList().get(0);
        // The arrow starts at the selected branch, and the new arrow takes the selection, which is
        // why the selection is moved back to top before the cloud.
        assertSame(top, arrow.getParent());
        assertSame(arrow, map.getCursorElement());

        map.setCursorElement(top);
        press(R.id.buttonCloud);
        assertEquals(1, map.getCloudList().size());
        CloudElement cloud = map.getCloudList().get(0);
        assertSame(top, cloud.parent);
    }

    @Test
    public void removeAsksAndThenRemovesTheElement() {
        Branch top = openNewMap();
        Branch child = addChild(top, "gone");
        map.setCursorElement(child);
        press(R.id.buttonRemove);
        // The removal only happens after the confirm dialog's positive button; afterwards the
        // selection falls back to the removed child's parent.
        positive("deleteDialog");
        assertFalse(top.children.contains(child));
        assertSame(top, map.getCursorElement());
    }

    @Test
    public void shareOffersAPngInAChooser() {
        openNewMap();
        press(R.id.buttonShare);
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent[] started = new Intent[1];
        // The lambda stores the intent it finds in a one-element array, because a local captured
        // by a lambda must be effectively final; polling ends when a started activity appears or
        // after 15000 ms.
        TestSupport.idleUntil(() -> (started[0] = shadow.getNextStartedActivity()) != null, 15000);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        // The chooser wraps the real send intent, which must be a PNG with a stream extra.
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void hourglassCountsDownWithNotifications() {
        openNewMap();
        press(R.id.buttonHourglass);
        Dialog d = dialog("hourglassDialog");
        ((NumberPicker) d.findViewById(R.id.numberPicker1)).setValue(2);
        ((NumberPicker) d.findViewById(R.id.numberPicker2)).setValue(5);
        positive("hourglassDialog");
        app.background.HourglassNotifier hourglass = activity.getMapHelper();
        // With the pickers at 2 and 5, the hourglass must report 10 remaining minutes and have a
        // running timer.
        assertEquals(10, hourglass.getRemainingMinutes());
        assertNotNull(hourglass.getTimer());

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // tick is called directly rather than waiting for the timer; from 10 minutes the first
        // tick must post "5 minutes left".
        hourglass.tick();
        List<Notification> shown = Shadows.shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("5 minutes left", Shadows.shadowOf(shown.get(0)).getContentText().toString());
        hourglass.tick();
        shown = Shadows.shadowOf(manager).getAllNotifications();
        // The last notification is read because earlier ones may still be listed; after the second
        // tick the countdown ends and the timer is cleared.
        assertEquals("Time is up", Shadows.shadowOf(shown.get(shown.size() - 1)).getContentText().toString());
        assertEquals(null, hourglass.getTimer());
    }

    @Test
    public void tagButtonEditsTheMapTags() {
        openNewMap();
        press(R.id.buttonTag);
        Dialog d = dialog("tagDialog");
        ((EditText) d.findViewById(R.id.editText)).setText("newtag");
        d.findViewById(R.id.buttonAddTag).performClick();
        TestSupport.settle(300);
        // The tag is added by the dialog's own button; cancelling then closes the dialog, and the
        // tag must remain in the map's list.
        d.cancel();
        TestSupport.settle(300);
        assertTrue(map.getTagList().toString(), map.getTagList().contains("newtag"));
    }

    @Test
    public void undoButtonAndSnackbarRestoreThePreviousState() {
        Branch top = openNewMap();
        map.setCursorElement(top);
        press(R.id.buttonMarks);
        dialog("marksDialog").findViewById(R.id.imageButtonCheck).performClick();
        TestSupport.settle(200);
        // The branch is looked up from the root each time rather than through top.
        assertEquals(BranchStyle.CHECK, ((Element) map.getRoot().children.get(0)).getStyle());
        press(R.id.buttonUndo);
        assertEquals(BranchStyle.NONE, ((Element) map.getRoot().children.get(0)).getStyle());

        map.setCursorElement(map.getRoot().children.get(0));
        press(R.id.buttonMarks);
        dialog("marksDialog").findViewById(R.id.imageButtonDenial).performClick();
        TestSupport.settle(200);
        // The snackbar is shown directly, then its action view is found by the Material library's
        // id in the decor view and clicked as a user would.
        activity.showUndoSnackbar();
        TestSupport.settle(200);
        View action = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertNotNull("snackbar action", action);
        action.performClick();
        TestSupport.settle(200);
        assertEquals(BranchStyle.NONE, ((Element) map.getRoot().children.get(0)).getStyle());
    }

    // ---- move modes ----------------------------------------------------------------------------

    @Test
    public void moveModeMovesTheRootAndPressingAgainReturnsToMapMode() {
        openNewMap();
        RootBranch root = map.getRoot();
        // The root's selection decides the move mode: ROOT here, TOP_BRANCH for a top branch,
        // NORMAL_BRANCH for deeper branches and ARROW for an arrow.
        map.setCursorElement(root);
        press(R.id.buttonMove);
        assertEquals(EditMode.ROOT, activity.editMode);
        PointF before = new PointF(root.getPosition().x, root.getPosition().y);
        // The drag starts on the root's own position; moving it by 30 and 20 map units must shift
        // its x by more than half a unit.
        drag(before, 30f, 20f);
        assertNotEquals(before.x, root.getPosition().x, 0.5f);
        press(R.id.buttonMove);
        assertEquals(EditMode.MAP, activity.editMode);
    }

    @Test
    public void moveModeTurnsATopBranch() {
        Branch top = openNewMap();
        map.setCursorElement(top);
        press(R.id.buttonMove);
        assertEquals(EditMode.TOP_BRANCH, activity.editMode);
        PointF end = new PointF(top.endPoint.x, top.endPoint.y);
        drag(end, 40f, 40f);
        // The end point must move more than 10 map units, measured as the sum of the x and y
        // changes.
        assertTrue(Math.abs(top.endPoint.x - end.x) + Math.abs(top.endPoint.y - end.y) > 10f);
    }

    /** Taps beside the branch in move mode, one side and then the other, until it stands second among its siblings. */
    private void tapBesideUntilSecond(Branch branch, java.util.List<?> siblings) {
        float mx = (branch.startPoint.x + branch.endPoint.x) / 2;
        float my = (branch.startPoint.y + branch.endPoint.y) / 2;
        // Direction of the branch; len must not be zero, or the offsets below become NaN.
        float dx = branch.endPoint.x - branch.startPoint.x;
        float dy = branch.endPoint.y - branch.startPoint.y;
        float len = (float) Math.hypot(dx, dy);
        // (-dy, dx) / len is the unit normal, so the tap lands 15 map units to one side of the
        // midpoint. For start (0,0) and end (100,0) the taps are at (50,15) and then (50,-15).
        tapDown(new PointF(mx - dy / len * 15f, my + dx / len * 15f));
        waitForSort();
        // The helper does not know which side moves the branch later; if the branch is still at
        // index 0 after the first tap, the opposite side is tapped once.
        if (siblings.indexOf(branch) == 0) {
            tapDown(new PointF(mx + dy / len * 15f, my - dx / len * 15f));
            waitForSort();
        }
    }

    @Test
    public void moveModeReordersABranchAmongItsSiblings() {
        Branch top = openNewMap();
        Branch first = addChild(top, "first");
        addChild(top, "second");
        map.setCursorElement(first);
        press(R.id.buttonMove);
        assertEquals(EditMode.NORMAL_BRANCH, activity.editMode);
        // The sibling list is read live, so the index checked is the one after the sort.
        tapBesideUntilSecond(first, top.children);
        assertEquals(1, top.children.indexOf(first));
    }

    @Test
    public void moveModeReordersATopBranchTheSwapSelected() {
        Branch top = openNewMap();
        Branch first = addChild(top, "first");
        addChild(top, "second");
        map.setCursorElement(first);
        press(R.id.buttonMove);
        // The drawer's swap hands the selection to the top branch; the move mode stays.
        activity.mNavigationView.getMenu().performIdentifierAction(R.id.item_swap, 0);
        waitForSort();
        assertSame(top, map.getCursorElement());
        // Top branches are siblings under the root, so top must end at index 1 there.
        tapBesideUntilSecond(top, map.getRoot().children);
        assertEquals(1, map.getRoot().children.indexOf(top));
    }

    @Test
    public void moveModeMovesAnArrowHead() {
        openNewMap();
        press(R.id.buttonArrow);
        // The new arrow is selected, so the move button enters ARROW mode for it.
        Arrow arrow = map.getArrowList().get(0);
        press(R.id.buttonMove);
        assertEquals(EditMode.ARROW, activity.editMode);
        PointF head = new PointF(arrow.getPosition().x, arrow.getPosition().y);
        drag(head, 30f, 30f);
        assertNotEquals(head.x, arrow.getPosition().x, 0.5f);
    }

    // ---- gestures in map mode ------------------------------------------------------------------

    @Test
    public void tapSelectsAndDragPans() {
        Branch top = openNewMap();
        map.setCursorElement(top);
        // A tap at the root's position must move the selection from top to the root.
        tapDown(new PointF(map.getRoot().getPosition().x, map.getRoot().getPosition().y));
        assertSame(map.getRoot(), map.getCursorElement());

        int scrollX = map.getScrollX();
        int scrollY = map.getScrollY();
        drag(new PointF(1900f, 1950f), 60f, 40f);
        // Either scroll axis changing counts as a pan.
        assertTrue(map.getScrollX() != scrollX || map.getScrollY() != scrollY);
    }

    @Test
    public void doubleTapAndPinchZoom() {
        openNewMap();
        float zoom = map.getGraphicModule().zoom;
        float[] a = toScreen(new PointF(1950f, 1950f));
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, a[0], a[1], downTime);
        touch(MotionEvent.ACTION_UP, a[0], a[1], downTime + 40);
        // Two taps 120 ms apart at the same point make a double tap; advance then runs the zoom
        // animation, which must end at twice the old zoom.
        downTime = downTime + 120;
        touch(MotionEvent.ACTION_DOWN, a[0], a[1], downTime);
        touch(MotionEvent.ACTION_UP, a[0], a[1], downTime + 40);
        advance(600);
        assertEquals(zoom * 2f, map.getGraphicModule().zoom, 0.01f);

        // Two fingers spreading from 55 % to 95 % of the width (past the detector's minimum span).
        float before = map.getGraphicModule().zoom;
        float width = activity.mDrawerLayout.getWidth();
        // The pinch is centred on the drawer layout and must raise the zoom by more than 20 %.
        pinch(width / 2, activity.mDrawerLayout.getHeight() / 2f, width * 0.55f, width * 0.95f);
        assertTrue(map.getGraphicModule().zoom > before * 1.2f);
    }

    @Test
    public void flingScrollsTheMap() {
        openNewMap();
        int scrollX = map.getScrollX();
        float[] a = toScreen(new PointF(1950f, 1950f));
        downTime = SystemClock.uptimeMillis();
        // The finger moves left 120 px in 30 ms, 4000 px/s; the drag alone must raise scrollX, and
        // the fling must keep raising it during the 1500 ms that follow.
        touch(MotionEvent.ACTION_DOWN, a[0] + 100, a[1], downTime);
        touch(MotionEvent.ACTION_MOVE, a[0] + 60, a[1], downTime + 10);
        touch(MotionEvent.ACTION_MOVE, a[0] + 20, a[1], downTime + 20);
        touch(MotionEvent.ACTION_UP, a[0] - 20, a[1], downTime + 30);
        int afterDrag = map.getScrollX();
        advance(1500);
        assertTrue(map.getScrollX() > afterDrag && afterDrag > scrollX);
    }

    /** Two fingers around (cx, cy) spread from the span `from` to the span `to`. */
    private void pinch(float cx, float cy, float from, float to) {
        long t = SystemClock.uptimeMillis();
        downTime = t;
        // Two fingers with pointer ids 0 and 1; the ids must stay the same across all events of
        // the pinch.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        props[0].toolType = MotionEvent.TOOL_TYPE_FINGER;
        props[1].toolType = MotionEvent.TOOL_TYPE_FINGER;
        sendPinch(t, MotionEvent.ACTION_DOWN, 1, props, cx, cy, from);
        // The second finger goes down as pointer index 1, shifted into the action's pointer index
        // bits.
        sendPinch(t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, cx, cy, from);
        for (int i = 1; i <= 8; i++) {
            // Eight moves 20 ms apart, spreading the span linearly; from 550 to 950 px that is 50
            // px per step.
            sendPinch(t + 10 + i * 20, MotionEvent.ACTION_MOVE, 2, props, cx, cy, from + (to - from) * i / 8);
        }
        // The second finger lifts first, then the last one with ACTION_UP and a single pointer.
        sendPinch(t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, cx, cy, to);
        sendPinch(t + 210, MotionEvent.ACTION_UP, 1, props, cx, cy, to);
        TestSupport.settle(100);
    }

    private void sendPinch(long t, int action, int count, MotionEvent.PointerProperties[] props, float cx, float cy, float span) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits half the span left of the centre and pointer 1 half the span right,
            // on the same y, so their distance equals span.
            coords[i].x = cx + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = cy;
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        // The arguments after coords are metaState, buttonState, x and y precision, deviceId,
        // edgeFlags, source and flags.
        MotionEvent event = MotionEvent.obtain(downTime, t, action, count, props, coords, 0, 0, 1f, 1f, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
        activity.mDrawerLayout.dispatchTouchEvent(event);
        event.recycle();
    }

    // ---- faults the jobs rest on ---------------------------------------------------------------

    @Test
    public void textDialogClosedAtOnceDoesNotCrashLater() {
        Branch top = openNewMap();
        map.setCursorElement(top);
        // The click is not followed by settle; idle runs only the tasks due now, so the dialog
        // opens and is confirmed straight away.
        activity.findViewById(R.id.buttonEdit).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        positive("textEntryDialog");
        // The keyboard runnable of the closed dialog runs 250 ms later.
        advance(400);
        // The branch must keep its text, and the late runnable must not crash.
        assertEquals("Top", top.getText());
    }

    @Test
    public void longPressShowsTheButtonsTooltip() {
        openNewMap();
        View tooltip = activity.findViewById(R.id.tooltipAdd);
        // performLongClick returns true only when a long-click listener handled the press.
        assertTrue(activity.findViewById(R.id.buttonAdd).performLongClick());
        advance(500);
        // The tooltip is shown by fading it in (alpha, lifted in z); Robolectric runs the fade at once.
        assertEquals(View.VISIBLE, tooltip.getVisibility());
        assertEquals(0.1f, tooltip.getTranslationZ(), 0.001f);
    }

    @Test
    public void turningATopBranchTurnsItsChildrenByTheSameAngle() {
        Branch top = openNewMap();
        Branch child = addChild(top, "child");
        map.setCursorElement(top);
        press(R.id.buttonMove);
        float topBefore = top.angle;
        float childBefore = child.angle;
        drag(new PointF(top.endPoint.x, top.endPoint.y), 40f, 40f);
        // IEEEremainder wraps the change into [-π, π], so a turn across the boundary is not
        // counted as a full circle: from 3.1 to -3.1 the raw -6.2 becomes about 0.083.
        double topTurn = Math.IEEEremainder(top.angle - topBefore, 2 * Math.PI);
        double childTurn = Math.IEEEremainder(child.angle - childBefore, 2 * Math.PI);
        assertTrue(Math.abs(topTurn) > 0.01);
        // The child must turn by the same angle as its top branch, within 0.02 radians.
        assertEquals(topTurn, childTurn, 0.02);
    }

    @Test
    public void mapStillPansAfterABranchIsSorted() {
        Branch top = openNewMap();
        addChild(top, "sorted");
        press(R.id.buttonAdd);
        waitForSort();
        // The text dialog opened by the add button is cancelled so the drag reaches the map.
        dialog("textEntryDialog").cancel();
        TestSupport.settle(200);
        int scrollX = map.getScrollX();
        // A horizontal drag only, so only scrollX is checked.
        drag(new PointF(1900f, 1950f), 60f, 0f);
        assertNotEquals(scrollX, map.getScrollX());
    }

    // ---- back ----------------------------------------------------------------------------------

    @Test
    public void backSavesTheChangedMapAndReturnsItsId() {
        Branch top = openNewMap();
        top.setText("Saved");
        map.setModified(true);
        String mapId = map.getMapId();
        // The back press goes through the dispatcher; since the map is marked modified, the
        // activity must finish with RESULT_OK and the map id in the result.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(mapId, shadow.getResultIntent().getStringExtra("mapId"));
        // Destroyed here so the save can complete; tearDown then skips this activity.
        controller.pause().stop().destroy();
        // The saved file is named from the map id with the ".gmz" suffix, and the test waits up to
        // 15 s for it to exist.
        File file = new File(MapFiles.getMapDirectory(TestSupport.context()), mapId + ".gmz");
        TestSupport.idleUntil(file::exists, 15000);
    }
}
