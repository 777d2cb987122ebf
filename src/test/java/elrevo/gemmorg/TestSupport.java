package elrevo.gemmorg;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import app.branch.Branch;
import app.element.Element;
import app.html.MapFiles;
import elrevo.gemmorg.lite.R;
import elrevo.gemmorg.map.Map;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Shared steps of the Robolectric tests: maps on disk, the editor opened on one, waiting for background work. */
public final class TestSupport {
    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper and waits until the condition holds (background jobs post back to it). The wait is
     * stretched threefold: on a loaded two-core machine the background pools run late.
     */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + 3 * timeoutMs;
        while (true) {
            // Due work runs before each check, so a condition already met is seen after one pass.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is tested after the condition, so one last check always happens before
            // the failure.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + 3 * timeoutMs + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while so that queued and background work settles. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last pass runs what was posted during the final sleep.
        ShadowLooper.idleMainLooper();
    }

    /** Copies the welcome map archive (res/raw) into the map folder; returns its map id. */
    public static String installWelcomeMap() throws Exception {
        Context context = context();
        String name = context.getString(R.string.welcome_map);
        File target = new File(MapFiles.getMapDirectory(context), name);
        try (InputStream in = context.getResources().openRawResource(R.raw.welcome_map);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            // With a non-empty buffer, read returns at least one byte or -1 at the end, so "> 0"
            // stops only at the end.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // The resource name is assumed to end in ".gmz", so "Welcome.gmz" gives the id "Welcome".
        // A shorter name throws.
        return name.substring(0, name.length() - ".gmz".length());
    }

    /** Opens the map in the editor the way the map list does (extra mapId) and waits until it is loaded. */
    public static ActivityController<MapEditActivity> openMap(String mapId) {
        Intent intent = new Intent(context(), MapEditActivity.class).putExtra("mapId", mapId);
        ActivityController<MapEditActivity> controller = Robolectric.buildActivity(MapEditActivity.class, intent).setup();
        MapEditActivity activity = controller.get();
        // An editor that finishes ends the wait at once instead of running to the 60 s timeout.
        // Otherwise the load must be done and the root must have at least one child.
        idleUntil(() -> activity.isFinishing() || (MapFiles.loadTask != null && MapFiles.loadTask.isDone()
                && activity.getMap().getRoot() != null && !activity.getMap().getRoot().children.isEmpty()), 20000);
        settle(300);
        return controller;
    }

    /** Waits for the next activity the given one starts with that action, or (action null) with a "mapId" extra. */
    public static Intent nextStarted(android.app.Activity activity, String action) {
        // A one-slot array, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            Intent next;
            // Non-matching intents are consumed here and cannot be read again by the caller.
            while ((next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
                if (action == null ? next.hasExtra("mapId") : action.equals(next.getAction())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        }, 20000);
        // This is never null: idleUntil throws unless the lambda found a match.
        return found[0];
    }

    /** Opens the editor on a new map (extra mapId "newMap") and waits for the root's four empty top branches. */
    public static ActivityController<MapEditActivity> openNewMap() {
        Intent intent = new Intent(context(), MapEditActivity.class).putExtra("mapId", "newMap");
        ActivityController<MapEditActivity> controller = Robolectric.buildActivity(MapEditActivity.class, intent).setup();
        MapEditActivity activity = controller.get();
        // The four top branches of a new map are taken as the sign that it is ready.
        idleUntil(() -> activity.getMap().getRoot() != null && activity.getMap().getRoot().children.size() == 4, 20000);
        settle(300);
        return controller;
    }

    /** Adds a child with the text under the element, as the editor does, and waits for its sort. */
    public static Branch addChild(MapEditActivity activity, Element parent, String text) {
        activity.getMap().setCursorElement(parent);
        activity.addTextElement(text, null, false);
        waitForSort(activity);
        List<Element> children = parent.children;
        // The new child is taken to be the last in the parent's list. The cast throws if it is not
        // a Branch.
        return (Branch) children.get(children.size() - 1);
    }

    /** Where a map point appears in the map view (zoom about the pivot, minus the view's scroll). */
    public static Point toView(Map map, Point p) {
        float zoom = map.getGraphicModule().zoom;
        Point pivot = map.getGraphicModule().getPivot();
        // For example, zoom 1.5, pivot (200,200), point (300,200) and scroll (10,0) gives
        // (340,200).
        return new Point(Math.round((p.x - pivot.x) * zoom + pivot.x) - map.getScrollX(),
                Math.round((p.y - pivot.y) * zoom + pivot.y) - map.getScrollY());
    }

    /** The colour of the map view where nothing is drawn. */
    public static int background(Map map) {
        // The result is 0 (transparent black) when the background is not a plain colour.
        return map.getBackground() instanceof ColorDrawable ? ((ColorDrawable) map.getBackground()).getColor() : 0;
    }

    public static void waitForSort(MapEditActivity activity) {
        // No sort task at all counts as finished.
        idleUntil(() -> activity.getSortTask() == null || activity.getSortTask().isDone(), 10000);
        settle(100);
    }
}
