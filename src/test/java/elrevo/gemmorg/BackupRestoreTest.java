/*
 * Drives backup, restore and share-in flows end to end through MapManageActivity and
 * MapEditActivity under Robolectric. The tests build their inputs on disk: makeMap writes a small
 * map archive, and backup packs several archives into one zip in the cache. restoreFrom opens the
 * app on that zip, and confirm picks overwrite or merge in the restore dialog and presses OK. The
 * results are not there right after the click, so they are awaited with TestSupport.idleUntil on
 * the map folder or the latest toast.
 */
package elrevo.gemmorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import androidx.fragment.app.DialogFragment;
import app.html.MapFiles;
import com.google.android.material.navigation.NavigationView;
import elrevo.gemmorg.lite.R;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: backup, restore and sharing into the app. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    /**
     * Backup from the drawer must start a chooser that wraps an ACTION_SEND of type
     * application/zip, whose stream URI carries the FileProvider authority; the zip, read here
     * straight from the cache directory, must hold the installed map as "<id>.gmz".
     */
    @Test
    public void backupZipsAllMapsAndOffersToShareIt() throws Exception {
        String id = TestSupport.installWelcomeMap();
        MapManageActivity activity = Robolectric.buildActivity(MapManageActivity.class).setup().get();
        NavigationView drawer = activity.findViewById(R.id.navigationView);
        drawer.getMenu().performIdentifierAction(R.id.item_backup_cloud, 0);

        Intent chooser = TestSupport.nextStarted(activity, Intent.ACTION_CHOOSER);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(TestSupport.context().getString(R.string.file_provider_authority), uri.getAuthority());
        try (ZipFile zip = new ZipFile(new File(activity.getCacheDir(), "GeMMorgBackupFile.zip"))) {
            assertNotNull(zip.getEntry(id + ".gmz"));
        }
    }

    /**
     * Overwrite restore: before it the folder holds "local.gmz"; afterwards it must hold exactly
     * "a.gmz" and "b.gmz" from the backup, so the local map is removed and not merged.
     */
    @Test
    public void overwriteRestoreReplacesTheMapFolder() throws Exception {
        File maps = MapFiles.getMapDirectory(TestSupport.context());
        makeMap(new File(maps, "local.gmz"), "local", "Local", 100);
        File backup = backup(new String[] {"a", "A", "100"}, new String[] {"b", "B", "100"});

        MapManageActivity activity = restoreFrom(backup, R.id.radioButtonOverwrite);
        // The set equality stays false while any old name remains or any backup name is missing,
        // so idleUntil keeps running until the folder has been replaced, up to its 20000 limit.
        TestSupport.idleUntil(() -> names(maps).equals(new TreeSet<>(Arrays.asList("a.gmz", "b.gmz"))), 20000);
        // The success toast is matched on its literal text, while the failure test reads its text
        // from the restore_failed resource.
        TestSupport.idleUntil(() -> "Maps restored".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue(!activity.isFinishing());
    }

    /**
     * A file holding plain text is handed over as a zip; the overwrite restore must end in the
     * restore_failed toast.
     */
    @Test
    public void overwriteRestoreFromABrokenFileSaysItFailed() throws Exception {
        File broken = new File(TestSupport.context().getCacheDir(), "picked.zip");
        java.nio.file.Files.write(broken.toPath(), "not a zip".getBytes("UTF-8"));
        restoreFrom(broken, R.id.radioButtonOverwrite);
        String failed = TestSupport.context().getString(R.string.restore_failed);
        TestSupport.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    /**
     * Merge restore keeps the newer copy by TIMESTAMP: a is local 200 against backup 100, so
     * "local A" stays; d is local 100 against backup 300, so "backup D" wins; b exists only in the
     * backup and is added, giving three files.
     */
    @Test
    public void mergeRestoreKeepsTheNewerOfEachMap() throws Exception {
        File maps = MapFiles.getMapDirectory(TestSupport.context());
        makeMap(new File(maps, "a.gmz"), "a", "local A", 200);
        makeMap(new File(maps, "d.gmz"), "d", "local D", 100);
        File backup = backup(new String[] {"a", "backup A", "100"}, new String[] {"d", "backup D", "300"},
                new String[] {"b", "backup B", "100"});

        // This time the zip comes the drawer's way: Restore, then a file picked in the chooser.
        MapManageActivity activity = Robolectric.buildActivity(MapManageActivity.class).setup().get();
        // The package manager is given one picker for an openable application/zip GET_CONTENT
        // request, so a request of that form from the Restore item resolves to an activity in the
        // test.
        Intent get = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip");
        android.content.pm.ResolveInfo picker = new android.content.pm.ResolveInfo();
        picker.activityInfo = new android.content.pm.ActivityInfo();
        picker.activityInfo.packageName = "files.app";
        picker.activityInfo.name = "files.app.Picker";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(get, picker);
        ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.item_restore_cloud, 0);
        // The activity must start its request with code 1; receiveResult then returns the backup
        // file's URI as the picked file, after which confirm waits for the restore dialog.
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        confirm(activity, R.id.radioButtonMerge);
        // Three names alone do not show that the merge has finished rewriting a and d, so the
        // success toast is awaited too before the titles are read.
        TestSupport.idleUntil(() -> names(maps).size() == 3 && "Maps restored".equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals("local A", MapFiles.readTitle(new File(maps, "a.gmz")));
        assertEquals("backup D", MapFiles.readTitle(new File(maps, "d.gmz")));
        assertEquals("backup B", MapFiles.readTitle(new File(maps, "b.gmz")));
    }

    /**
     * Sharing plain text into the app must start the editor for a new map (mapId "newMap"), and
     * the editor takes EXTRA_SUBJECT, not the body, as the root text.
     */
    @Test
    public void sharedTextStartsANewMapFromIt() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Shared subject").putExtra(Intent.EXTRA_TEXT, "Shared body");
        MapManageActivity activity = Robolectric.buildActivity(MapManageActivity.class, share).setup().get();
        Intent editor = TestSupport.nextStarted(activity, null);
        assertEquals("newMap", editor.getStringExtra("mapId"));

        MapEditActivity edit = Robolectric.buildActivity(MapEditActivity.class, editor).setup().get();
        TestSupport.settle(300);
        assertEquals("Shared subject", edit.getMap().getRoot().getText());
    }

    /**
     * Sharing a PNG must also start a new-map editor and hand the picture on in its "data" extra.
     */
    @Test
    public void sharedImageStartsANewMapHoldingIt() throws Exception {
        File png = new File(TestSupport.context().getCacheDir(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            opaque(64, 48).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png));
        MapManageActivity activity = Robolectric.buildActivity(MapManageActivity.class, share).setup().get();
        Intent editor = TestSupport.nextStarted(activity, null);
        assertEquals("newMap", editor.getStringExtra("mapId"));

        // The picture travels to the editor with the new-map request (the editor's image insert
        // itself needs real pixel scaling, which the test's legacy graphics lack).
        assertNotNull(editor.getParcelableExtra("data"));
        MapEditActivity edit = Robolectric.buildActivity(MapEditActivity.class, editor).setup().get();
        TestSupport.settle(300);
        assertEquals(4, edit.getMap().getRoot().children.size());
    }

    /**
     * A link shared into an open editor replaces the selected element's existing link with the URL
     * found inside the shared text, and the undo message for an overwritten link must appear.
     */
    @Test
    public void sharedLinkIntoOpenMapGoesOnTheSelectedElementWithUndo() throws Exception {
        String id = TestSupport.installWelcomeMap();
        org.robolectric.android.controller.ActivityController<MapEditActivity> controller = TestSupport.openMap(id);
        MapEditActivity edit = controller.get();
        app.element.Element selected = edit.getMap().getRoot().children.get(1);
        selected.link = "https://old.example/";
        edit.getMap().setCursorElement(selected);
        // newIntent delivers the share to the editor that is already open instead of starting
        // another.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Read this: http://127.0.0.1:9/page"));
        TestSupport.idleUntil(() -> "http://127.0.0.1:9/page".equals(selected.link), 20000);
        String undoText = edit.getString(R.string.link_is_overwritten);
        // The whole decor view is searched, because the undo message can sit in any view of the
        // window.
        TestSupport.idleUntil(() -> hasText(edit.getWindow().getDecorView(), undoText), 5000);
    }

    /**
     * Depth-first search for a TextView with exactly this text; contentEquals compares the
     * CharSequence, so styled text still matches.
     */
    private static boolean hasText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Opens the app on a zip (ACTION_VIEW), picks the mode in the confirm dialog and presses OK. */
    private static MapManageActivity restoreFrom(File backup, int modeRadio) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(backup), "application/zip");
        MapManageActivity activity = Robolectric.buildActivity(MapManageActivity.class, view).setup().get();
        confirm(activity, modeRadio);
        return activity;
    }

    /** Waits for the restore confirm dialog, picks the mode and presses OK. */
    private static void confirm(MapManageActivity activity, int modeRadio) {
        // Waits until the dialog fragment is added, then settles so that its views exist before
        // they are looked up.
        TestSupport.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("restoreConfirmDialog") != null, 20000);
        TestSupport.settle(200);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("restoreConfirmDialog");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        alert.findViewById(modeRadio).performClick();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static TreeSet<String> names(File dir) {
        // list() gives null for a missing folder; an empty set then keeps idleUntil polling
        // instead of throwing, and TreeSet makes the comparison independent of listing order.
        String[] list = dir.list();
        return new TreeSet<>(Arrays.asList(list == null ? new String[0] : list));
    }

    /** A backup zip holding one "<id>.gmz" per {id, title, timestamp}. */
    private static File backup(String[]... maps) throws Exception {
        File dir = new File(TestSupport.context().getCacheDir(), "backupSource");
        dir.mkdirs();
        File zip = new File(TestSupport.context().getCacheDir(), "picked.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String[] m : maps) {
                File archive = new File(dir, m[0] + ".gmz");
                makeMap(archive, m[0], m[1], Long.parseLong(m[2]));
                // Each archive becomes one top-level entry named after its file and copied byte
                // for byte, so the backup holds only "<id>.gmz" entries.
                out.putNextEntry(new ZipEntry(archive.getName()));
                out.write(java.nio.file.Files.readAllBytes(archive.toPath()));
            }
        }
        return zip;
    }

    /**
     * Writes the id, title and timestamp as separate entries, plus map.gem with a single root node
     * whose text is the title.
     */
    private static void makeMap(File archive, String id, String title, long timestamp) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            put(out, "MAPID", id);
            put(out, "TITLE", title);
            put(out, "TIMESTAMP", Long.toString(timestamp));
            // The title goes into the XML attribute as it is, so callers pass titles without
            // quotes, ampersands or angle brackets.
            put(out, "map.gem", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><map nodeCount=\"1\">"
                    + "<node type=\"root\" id=\"r\" text=\"" + title + "\" fontSize=\"24\" textColor=\"-16777216\"/></map>");
        }
    }

    private static void put(ZipOutputStream out, String name, String text) throws Exception {
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes("UTF-8"));
    }

    /** A picture with visible pixels (the app drops fully transparent images). */
    private static Bitmap opaque(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        return bitmap;
    }
}
