/*
 * Tests map file handling: the welcome map written when the manage activity first starts, loading
 * archives, saving on pause, new maps built from intent extras, the lite limit on map count, and
 * the editor closing on broken archives. Most tests install the welcome map through TestSupport,
 * alter entries of its zip archive with rewrite and read, open it in MapEditActivity and check the
 * loaded Map. A save is triggered by pausing the controller after clearing MapFiles.INSTANCE's
 * pending task, and the test then waits until a new task is set and done. Loads after recreation
 * or a new intent are awaited through MapFiles.loadTask.
 */
package elrevo.gemmorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import app.branch.Branch;
import app.element.BranchStyle;
import app.element.Element;
import app.html.MapFiles;
import app.html.TextUtil;
import arrow.Arrow;
import cloud.CloudElement;
import image.ImageElement;
import elrevo.gemmorg.map.Map;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

/** Issue 4: map files — welcome map, open, save, new map. */
@RunWith(RobolectricTestRunner.class)
public class MapFilesTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void firstStartWritesWelcomeMapThatOpens() {
        // Setting up the manage activity is the only step before the check, so that pass alone
        // must write the welcome map into the map directory under the welcome_map name.
        Robolectric.buildActivity(MapManageActivity.class).setup();
        String name = TestSupport.context().getString(elrevo.gemmorg.lite.R.string.welcome_map);
        assertTrue(new File(MapFiles.getMapDirectory(TestSupport.context()), name).exists());

        // The id passed to openMap is the file name with ".gmz" removed.
        MapEditActivity activity = TestSupport.openMap(name.replace(".gmz", "")).get();
        Map map = activity.getMap();
        assertEquals("Welcome to GeMMorg", map.getRoot().getText());
        assertEquals(4, map.getRoot().children.size());
        assertTrue(map.getRoot().getFontSize() > 0);

        // The map shows after its load: the window draws the root's box where the root stands.
        assertEquals(View.VISIBLE, map.getVisibility());
        // The whole decor view is drawn, not just the map, so the check covers what the window
        // shows, including where the map sits in it.
        View window = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(frame));
        int[] origin = new int[2];
        // origin is the map view's offset in the window; adding it to view coordinates gives frame
        // coordinates.
        map.getLocationInWindow(origin);
        Rect box = map.getRoot().getHitTester().region.getBounds();
        int background = TestSupport.background(map);
        int boxPixels = 0;
        // Walks every map point of the root's hit-region bounds, right and bottom edges excluded,
        // and maps each to view and then to window coordinates.
        for (int y = box.top; y < box.bottom; y++) {
            for (int x = box.left; x < box.right; x++) {
                Point v = TestSupport.toView(map, new Point(x, y));
                int vx = v.x + origin[0];
                int vy = v.y + origin[1];
                // Points outside the frame are skipped, since getPixel throws for coordinates out
                // of range.
                if (vx >= 0 && vy >= 0 && vx < frame.getWidth() && vy < frame.getHeight()
                        && frame.getPixel(vx, vy) != background) {
                    boxPixels++;
                }
            }
        }
        // At least 101 points of the box must differ from the background, so a handful of stray
        // pixels would not pass.
        assertTrue("root box pixels drawn: " + boxPixels, boxPixels > 100);
    }

    @Test
    public void openingReadsRatingAndTags() throws Exception {
        String id = TestSupport.installWelcomeMap();
        File archive = MapFiles.getMapFile(TestSupport.context(), id);
        // Replaces the RATING and TAG entries; tags are newline-separated, so "alpha\nbeta\n" must
        // load as exactly two tags.
        rewrite(archive, "RATING", "4", "TAG", "alpha\nbeta\n");

        Map map = TestSupport.openMap(id).get().getMap();
        assertEquals(4, map.getRating());
        assertEquals(Arrays.asList("alpha", "beta"), map.getTagList());
        // The text of the first branch shows the rest of the archive still loads after the
        // rewrite.
        assertEquals("Tap an element to select it", map.getRoot().children.get(0).getText());
    }

    @Test
    public void savedMapReopensUnchanged() throws Exception {
        String id = TestSupport.installWelcomeMap();
        ActivityController<MapEditActivity> controller = TestSupport.openMap(id);
        MapEditActivity activity = controller.get();
        Map map = activity.getMap();
        Branch first = (Branch) map.getRoot().children.get(0);
        Branch second = (Branch) map.getRoot().children.get(1);
        // Quotes and a surrogate pair together test the escaping on save and the decoding on load.
        first.setText("Say \"hi\" \uD83D\uDE00");
        first.textColor = -65536;
        first.color = -16711936;
        first.style = BranchStyle.CIRCLE_BLUE;
        // The arrow and cloud are put straight into the map's lists rather than added through the
        // editor, so the save must take them from those lists.
        Arrow arrow = new Arrow(map, second, null);
        arrow.setPosition(new PointF(2400f, 2300f));
        map.getArrowList().add(arrow);
        CloudElement cloud = new CloudElement(map, second);
        cloud.color = -256;
        map.getCloudList().add(cloud);
        // The picture is staged in cache/tmp/img the way the editor stages inserted images (the
        // test's legacy graphics drop the pixels of scaled bitmaps, so insertImage can't be used).
        File staged = new File(activity.getCacheDir(), "tmp/img");
        staged.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(staged, "pic.png"))) {
            opaque(40, 30).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageElement image = new ImageElement(map, first);
        image.initialize();
        image.source.setFilePath("img/pic.png");
        first.images.add(image);
        // Copied before the save so the reloaded branch's end point can be compared, rounded to
        // whole pixels.
        PointF end = new PointF(first.endPoint.x, first.endPoint.y);
        map.setModified(true);

        // Clearing the pending task lets the wait tell the new save apart from any earlier one:
        // the condition holds only once pause has set a task and it has finished.
        MapFiles.INSTANCE.setPendingTask(null);
        controller.pause();
        TestSupport.idleUntil(() -> MapFiles.INSTANCE.getPendingTask() != null && MapFiles.INSTANCE.getPendingTask().isDone(), 20000);
        // The old activity is torn down only after its save is done, and the map is then opened
        // again in a new activity.
        controller.stop().destroy();

        Map reopened = TestSupport.openMap(id).get().getMap();
        Branch again = (Branch) reopened.getRoot().children.get(0);
        assertEquals("Say \"hi\" \uD83D\uDE00", again.getText());
        assertEquals(-65536, again.textColor);
        assertEquals(-16711936, again.color);
        assertEquals(BranchStyle.CIRCLE_BLUE, again.style);
        // Rounding allows sub-pixel drift between the saved and reloaded end point.
        assertEquals(Math.round(end.x), Math.round(again.endPoint.x));
        assertEquals(Math.round(end.y), Math.round(again.endPoint.y));
        assertEquals(1, again.images.size());
        assertEquals("img/pic.png", again.images.get(0).getFileName());
        assertNotNull(again.images.get(0).source.getBitmap());
        try (ZipFile zip = new ZipFile(MapFiles.getMapFile(TestSupport.context(), id))) {
            assertNotNull(zip.getEntry("img/pic.png"));
        }
        assertEquals(1, reopened.getArrowList().size());
        // The owner is compared with the reopened second branch, so the save must record which
        // branch the arrow belongs to.
        assertEquals(reopened.getRoot().children.get(1), reopened.getArrowList().get(0).getParent());
        assertEquals(2400f, reopened.getArrowList().get(0).getPosition().x, 0.01f);
        assertEquals(1, reopened.getCloudList().size());
        assertEquals(-256, reopened.getCloudList().get(0).color);
        assertEquals(reopened.getRoot().children.get(1), reopened.getCloudList().get(0).parent);
    }

    @Test
    public void newIntentAfterRecreationOpensItsMap() throws Exception {
        String id = TestSupport.installWelcomeMap();
        ActivityController<MapEditActivity> controller = TestSupport.openMap(id);
        // recreate rebuilds the activity as a configuration change does; the wait makes sure the
        // rebuilt instance has finished loading the same map before the new intent comes in.
        controller.recreate();
        MapEditActivity activity = controller.get();
        TestSupport.idleUntil(() -> MapFiles.loadTask.isDone() && id.equals(activity.getMap().getMapId()), 20000);
        TestSupport.settle(300);
        // The "newMap" id asks for a fresh map; afterwards the id must differ and the root must
        // have the four branches a new map gets.
        controller.newIntent(new Intent(TestSupport.context(), MapEditActivity.class).putExtra("mapId", "newMap"));
        TestSupport.idleUntil(() -> MapFiles.loadTask.isDone(), 20000);
        TestSupport.settle(300);
        assertFalse(id.equals(activity.getMap().getMapId()));
        assertEquals(4, activity.getMap().getRoot().children.size());
    }

    @Test
    public void newMapGetsFourBranchesAndTags() {
        Intent intent = new Intent(TestSupport.context(), MapEditActivity.class)
                .putExtra("mapId", "newMap")
                .putStringArrayListExtra("tagList", new ArrayList<>(Arrays.asList("travel")));
        Map map = Robolectric.buildActivity(MapEditActivity.class, intent).setup().get().getMap();
        TestSupport.settle(300);
        assertEquals(4, map.getRoot().children.size());
        assertEquals(Arrays.asList("travel"), map.getTagList());
    }

    @Test
    public void newMapFromTextUsesItAsRoot() {
        Intent intent = new Intent(TestSupport.context(), MapEditActivity.class)
                .putExtra("mapId", "newMap")
                .putExtra("text", "Trip");
        Map map = Robolectric.buildActivity(MapEditActivity.class, intent).setup().get().getMap();
        TestSupport.settle(300);
        assertEquals("Trip", map.getRoot().getText());
        // The draw cache holds the root text laid out as one line.
        assertEquals(Arrays.asList("Trip"), map.getRoot().drawCache.getLines());
    }

    @Test
    public void newMapIsRefusedWhenTheLiteLimitIsReached() throws Exception {
        String id = TestSupport.installWelcomeMap();
        File welcome = MapFiles.getMapFile(TestSupport.context(), id);
        // limit - 1 copies plus the welcome map make exactly limit files; with a limit of 5, copy1
        // to copy4 and the welcome map give 5.
        int limit = Integer.parseInt(TestSupport.context().getString(elrevo.gemmorg.lite.R.string.max_amount_of_maps));
        for (int i = 1; i < limit; i++) {
            MapFiles.copyFile(welcome, MapFiles.getMapFile(TestSupport.context(), "copy" + i));
        }
        Intent intent = new Intent(TestSupport.context(), MapEditActivity.class).putExtra("mapId", "newMap");
        MapEditActivity activity = Robolectric.buildActivity(MapEditActivity.class, intent).setup().get();
        TestSupport.settle(300);
        // On refusal an upgrade dialog is shown, the root gets no branches and no file is written,
        // so the count stays at the limit.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("UpgradeDialog"));
        assertTrue(activity.getMap().getRoot().children.isEmpty());
        assertEquals(limit, MapFiles.listMapFiles(TestSupport.context()).size());
    }

    @Test
    public void archiveWithoutMapXmlClosesTheEditor() throws Exception {
        String id = TestSupport.installWelcomeMap();
        File archive = MapFiles.getMapFile(TestSupport.context(), id);
        // The map.gem entry is dropped; a null second name leaves every other entry as it was.
        rewrite(archive, "map.gem", null, null, null);
        MapEditActivity activity = TestSupport.openMap(id).get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreadableMapXmlClosesTheEditor() throws Exception {
        String id = TestSupport.installWelcomeMap();
        File archive = MapFiles.getMapFile(TestSupport.context(), id);
        String xml = read(archive, "map.gem");
        // Cutting the XML in half leaves it unparseable; the editor must then finish and also hide
        // its progress bar.
        rewrite(archive, "map.gem", xml.substring(0, xml.length() / 2), null, null);
        MapEditActivity activity = TestSupport.openMap(id).get();
        assertTrue(activity.isFinishing());
        assertEquals(View.GONE, activity.getProgressBar().getVisibility());
    }

    @Test
    public void nodeTextWithQuotesAndEmojiIsEscapedInTheFile() throws Exception {
        String id = TestSupport.installWelcomeMap();
        ActivityController<MapEditActivity> controller = TestSupport.openMap(id);
        Map map = controller.get().getMap();
        Element root = map.getRoot();
        root.setText("\"A\" \uD83D\uDE00");
        map.setModified(true);
        // Same save sequence as above: clear the pending task, pause, wait for the new task to
        // finish.
        MapFiles.INSTANCE.setPendingTask(null);
        controller.pause();
        TestSupport.idleUntil(() -> MapFiles.INSTANCE.getPendingTask() != null && MapFiles.INSTANCE.getPendingTask().isDone(), 20000);

        File archive = MapFiles.getMapFile(TestSupport.context(), id);
        String xml = read(archive, "map.gem");
        // The quote becomes an entity whose ampersand is escaped once more when written, giving
        // "&amp;quot;"; the emoji is stored as a hex escape inside a CDATA marker, escaped the
        // same way.
        assertTrue(xml, xml.contains("&amp;quot;A&amp;quot;"));
        assertTrue(xml, xml.contains("CDATA[&amp;#x1f600]]"));
        // The first node tag in the file, up to its first ">", is taken to be the root's and must
        // carry type root and angle 0.
        int start = xml.indexOf("<node ");
        String rootTag = xml.substring(start, xml.indexOf(">", start));
        assertTrue(rootTag, rootTag.contains("type=\"root\"") && rootTag.contains(" angle=\"0\""));
        // readTitle reads the root text straight from the archive and must undo both escapes.
        assertEquals("\"A\" \uD83D\uDE00", MapFiles.readTitle(archive));
        // The reader decodes an escape of any character, "$" too.
        assertEquals("$5 \uD83D\uDE00", TextUtil.decodeUnicodeEscapes("<![CDATA[&#x24]]>5 <![CDATA[&#x1f600]]>"));
    }

    @Test
    public void aBadAttributeDropsOnlyThatBranch() throws Exception {
        String id = TestSupport.installWelcomeMap();
        File archive = MapFiles.getMapFile(TestSupport.context(), id);
        // The first branch (which has a child) gets a width the reader cannot take as a whole number.
        String xml = read(archive, "map.gem").replaceFirst("startWidth=\"25\"", "startWidth=\"2.5\"");
        rewrite(archive, "map.gem", xml, null, null);

        Map map = TestSupport.openMap(id).get().getMap();
        // Only the branch with the bad attribute, child included, is lost; the other three load
        // and the former second branch comes first.
        assertEquals(3, map.getRoot().children.size());
        assertEquals("Use + to add a branch", map.getRoot().children.get(0).getText());
    }

    /** Rewrites the archive with entry a set to va and entry b set to vb; a null value drops the entry. */
    private static void rewrite(File archive, String a, String va, String b, String vb) throws Exception {
        // The new archive is written to a sibling ".tmp" file and then renamed over the original;
        // renameTo reports failure by returning false, hence the assert.
        File tmp = new File(archive.getPath() + ".tmp");
        try (ZipFile in = new ZipFile(archive); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
            Enumeration<? extends ZipEntry> entries = in.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                // Both named entries are skipped while copying and written again at the end with
                // new content, so a null value leaves the entry out.
                if (e.getName().equals(a) || e.getName().equals(b)) {
                    continue;
                }
                // Only the name is taken from the source entry, so its sizes and compression
                // settings are not carried into the new archive.
                out.putNextEntry(new ZipEntry(e.getName()));
                in.getInputStream(e).transferTo(out);
            }
            if (va != null) {
                out.putNextEntry(new ZipEntry(a));
                out.write(va.getBytes("UTF-8"));
            }
            // b is checked for null because callers pass null for it; if va is null, entry a is
            // simply dropped.
            if (b != null && vb != null) {
                out.putNextEntry(new ZipEntry(b));
                out.write(vb.getBytes("UTF-8"));
            }
        }
        assertTrue(tmp.renameTo(archive));
    }

    private static String read(File archive, String entry) throws Exception {
        try (ZipFile zip = new ZipFile(archive)) {
            // Reads the whole entry as UTF-8 text, the same encoding rewrite writes.
            return new String(zip.getInputStream(zip.getEntry(entry)).readAllBytes(), "UTF-8");
        }
    }

    /** A picture with visible pixels (the app drops fully transparent images). */
    private static Bitmap opaque(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Alpha 0xFF makes every pixel opaque, so the image is kept.
        bitmap.eraseColor(0xFF3366CC);
        return bitmap;
    }
}
