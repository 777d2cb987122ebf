/*
 * Drives the map list activity, started with a main intent, and checks its tiles, sorting, search,
 * tag drawer, selection actions, tile popup and navigation drawer. Helpers write map archives into
 * the map directory, start the activity, and then wait until the adapter's items match what a test
 * expects. They wait by running the main looper with its virtual clock moved forward. Tiles are
 * found by laying the RecyclerView out at 480 by 800 pixels and matching each child's title text,
 * so only tiles inside that area can be found. Stored sort orders and layouts are read back from
 * the default shared preferences, and dialogs are looked up by fragment tag.
 */
package elrevo.gemmorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import app.html.MapFiles;
import app.ui.MapListItem;
import app.ui.RatingDialog;
import app.ui.VoiceInputDialogFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import elrevo.gemmorg.lite.R;
import elrevo.gemmorg.ui.RecyclerViewFragment;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import kotlin.jvm.functions.Function0;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

/** Issue 5: the map list screen (MapManageActivity), started as the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MapListTest {

    /** Runs the main looper with the clock moving on (the list posts delayed sorts and spinners) until cond holds. */
    private static void idleUntil(java.util.function.BooleanSupplier cond, long timeoutMs) {
        // The deadline is in wall-clock time, while each pass moves the looper's virtual clock 100
        // ms, so delayed posts run long before real time would reach them.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            // The condition is checked only after idling, so even a condition that is already true
            // costs one 100 ms looper step.
            if (cond.getAsBoolean()) {
                return;
            }
            // The timeout is tested only after a failed check, so a condition met on the last pass
            // still returns normally.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            try {
                // A short real sleep gives background threads, which run on real time and not on
                // the virtual clock, a chance to finish work the next check depends on.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Each idleUntil call with an always-true condition makes one 100 ms virtual step and returns
     * without sleeping, so the virtual clock runs far ahead of the real ms given here.
     */
    private static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idleUntil(() -> true, 1000);
        }
    }

    /** Writes Mindmap/<id>.gmz: the welcome map's drawing and screenshot under another title, tags, rating and time. */
    private static void writeMap(String id, String title, String tags, int rating, long timestamp) throws Exception {
        // The welcome map supplies the drawing copied below, so it is installed first if it is not
        // yet on disk.
        File dir = MapFiles.getMapDirectory(TestSupport.context());
        File welcome = new File(dir, TestSupport.context().getString(R.string.welcome_map));
        if (!welcome.exists()) {
            TestSupport.installWelcomeMap();
        }
        // The archive is named id plus ".gmz" in the map directory, and an existing file with that
        // id is overwritten.
        try (ZipFile source = new ZipFile(welcome);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, id + ".gmz")))) {
            // Each metadata entry holds its value as UTF-8 text, with rating and timestamp as
            // decimal strings. Callers pass several tags separated by a newline, as in
            // "alpha\nbeta".
            String[][] texts = {{"TITLE", title}, {"TAG", tags}, {"KEYWORD", ""}, {"RATING", "" + rating},
                    {"TIMESTAMP", "" + timestamp}, {"MAPID", id}};
            for (String[] entry : texts) {
                out.putNextEntry(new ZipEntry(entry[0]));
                out.write(entry[1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
            // The drawing bytes are copied unchanged from the welcome map, so every written map
            // has a drawing the app can read.
            out.putNextEntry(new ZipEntry("map.gem"));
            out.write(source.getInputStream(source.getEntry("map.gem")).readAllBytes());
            out.closeEntry();
            // A solid 64 by 64 PNG is written as the SCREENSHOT entry so that a tile has a
            // thumbnail to load.
            android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
            shot.eraseColor(0xff3366cc);
            out.putNextEntry(new ZipEntry("SCREENSHOT"));
            shot.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            out.closeEntry();
        }
    }

    private static MapManageActivity start() {
        // setup() runs create, start and resume. The wait then needs at least one loaded item, and
        // the extra 400 ms let posted sorts finish before a test reads the order.
        MapManageActivity activity = Robolectric.buildActivity(MapManageActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idleUntil(() -> !list(activity).mAdapter.items.isEmpty(), 10000);
        settle(400);
        return activity;
    }

    private static RecyclerViewFragment list(MapManageActivity activity) {
        return activity.getRecyclerViewFragment();
    }

    private static List<String> titles(MapManageActivity activity) {
        List<String> titles = new ArrayList<>();
        // Titles come from the adapter's item list rather than from views, so they show filtering
        // and sorting even when nothing is laid out.
        for (MapListItem item : list(activity).mAdapter.items) {
            titles.add(item.mapTitle);
        }
        return titles;
    }

    /** Waits until the list holds exactly the given titles (in this order). */
    private static void awaitTitles(MapManageActivity activity, String... expected) {
        // List equality compares both size and order, so an extra, missing or misplaced title
        // keeps the wait going until the 10 s timeout.
        List<String> want = java.util.Arrays.asList(expected);
        idleUntil(() -> titles(activity).equals(want), 10000);
    }

    private static RecyclerView laidOut(MapManageActivity activity) {
        RecyclerView view = list(activity).mRecyclerView;
        // Without an explicit measure and layout the RecyclerView has no bound children, so tile
        // lookups would find nothing.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view;
    }

    private static View tile(MapManageActivity activity, String title) {
        RecyclerView view = laidOut(activity);
        // Only children laid out inside 480 by 800 are searched, and the first child whose title
        // matches wins.
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView text = view.getChildAt(i).findViewById(R.id.textView);
            if (text.getText().toString().equals(title)) {
                return view.getChildAt(i);
            }
        }
        throw new AssertionError("no tile " + title);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(TestSupport.context());
    }

    /**
     * The dialog must already be showing and be an android.app.AlertDialog; otherwise the cast or
     * the button lookup fails.
     */
    private static void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
    }

    private static DialogFragment dialog(MapManageActivity activity, String tag) {
        // The wait stops as soon as the fragment is added. The 200 ms settle then gives it time to
        // create its dialog before callers use getDialog().
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null, 5000);
        settle(200);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void listShowsTitleStarsAndThumbnail_pullToRefreshReloads() throws Exception {
        MapManageActivity activity = start();
        // The tile's rating row is expected to include a fifth star view.
        assertNotNull(tile(activity, "Welcome to GeMMorg").findViewById(R.id.imageViewRatingStar5));

        // A rating of 3 should turn stars one to three on and leave four and five off, which the
        // last two assertions check for stars three and four.
        writeMap("second", "Second map", "Work", 3, 1800000000000L);
        // onRefresh is the pull-to-refresh callback. It reloads from disk, so it picks up the file
        // written after the activity started.
        list(activity).onRefresh();
        idleUntil(() -> titles(activity).size() == 2, 10000);
        View second = tile(activity, "Second map");
        ImageView thumbnail = second.findViewById(R.id.imageView);
        // The thumbnail is set some time after the tile is bound, so the test waits for a drawable
        // instead of checking right away.
        idleUntil(() -> thumbnail.getDrawable() != null, 5000);
        ImageView star3 = second.findViewById(R.id.imageViewRatingStar3);
        ImageView star4 = second.findViewById(R.id.imageViewRatingStar4);
        // getCreatedFromResId tells which drawable resource each star was given, on or off.
        assertEquals(R.drawable.ic_rating_star_on_48dp, shadowOf(star3.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_rating_star_off_48dp, shadowOf(star4.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tapTileOpensEditor_fabOpensNewMap() throws Exception {
        MapManageActivity activity = start();
        // A tap on a tile starts the editor for a result, passing the map's id as the mapId extra.
        tile(activity, "Welcome to GeMMorg").performClick();
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MapEditActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals("2f0c6a52-7e4b-4b53-9d0e-3c1f5b0e8a11", open.intent.getStringExtra("mapId"));
        // Coming back from the editor is not read as a picked backup (request code 1 in the activity).
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().putExtra("mapId", "2f0c6a52-7e4b-4b53-9d0e-3c1f5b0e8a11"));
        // An OK result from the editor must not be handled as a chosen backup, so no restore
        // confirmation may appear.
        settle(500);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("restoreConfirmDialog"));

        activity.findViewById(R.id.floatingButtonNewMap).performClick();
        ShadowActivity.IntentForResult created = shadowOf(activity).getNextStartedActivityForResult();
        // The string "newMap" in the mapId extra asks the editor to create a map instead of
        // opening one.
        assertEquals("newMap", created.intent.getStringExtra("mapId"));
        // The editor hands back the new map's id; the list then shows it.
        writeMap("made", "Made in the editor", "Work", 0, 1900000000000L);
        shadowOf(activity).receiveResult(created.intent, Activity.RESULT_OK, new Intent().putExtra("mapId", "made"));
        idleUntil(() -> titles(activity).contains("Made in the editor"), 5000);

        // Issue 23: a long press on either button shows its tooltip.
        assertTrue(activity.findViewById(R.id.floatingButtonNewMap).performLongClick());
        assertTrue(activity.findViewById(R.id.floatingButtonTag).performLongClick());
    }

    /** Issue 23: threads of the list's one-off executors ("pool-N-thread-M") still alive. */
    private static long poolThreads() {
        // The name pattern is the one used by the default thread factory of
        // java.util.concurrent.Executors, so default-pool threads made by any other code are
        // counted too.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().matches("pool-\\d+-thread-\\d+")).count();
    }

    @Test
    public void rebindingTilesLeavesNoIdleLoaderThreads() {
        MapManageActivity activity = start();
        // Waiting first lets loaders started during startup end, so the baseline count is steady.
        settle(1500);
        long before = poolThreads();
        for (int i = 0; i < 8; i++) {
            // Each bind without a cached thumbnail loads it on a thread of its own.
            list(activity).mAdapter.skipAnimation = false;
            list(activity).mAdapter.notifyDataSetChanged();
            laidOut(activity);
        }
        // Two threads above the baseline are tolerated. Eight rounds of rebinding that each left a
        // loader thread alive would exceed that and time out.
        idleUntil(() -> poolThreads() <= before + 2, 10000);
    }

    @Test
    public void progressKeepsItsShareWhenTheMaximumGrows() {
        // The widget's progress keeps the same fraction when the maximum changes: 80 of 100 is 80
        // percent, which becomes 160 of 200.
        elrevo.gemmorg.ui.ProgressBar bar = new elrevo.gemmorg.ui.ProgressBar(TestSupport.context(), null);
        bar.setIndeterminate(false); // the default style starts the ticking timer, which would move the progress
        bar.setMax(100);
        bar.setProgress(80);
        bar.setMax(200);
        assertEquals(160, bar.getProgress());
    }

    @Test
    public void newMapAtTheLimitShowsUpgradeDialog() throws Exception {
        MapManageActivity activity = start();
        // The limit comes from a string resource. The welcome map plus limit − 1 written maps
        // makes exactly limit maps, so a new map must be refused.
        int limit = Integer.parseInt(activity.getString(R.string.max_amount_of_maps));
        for (int i = 1; i < limit; i++) {
            writeMap("m" + i, "Map " + i, "Work", 0, i);
        }
        activity.findViewById(R.id.floatingButtonNewMap).performClick();
        // At the limit no editor is started, and the upgrade dialog is shown instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(dialog(activity, "UpgradeDialog"));
    }

    @Test
    public void bottomNavigationSortsAndKeepsTheOrder() throws Exception {
        // Banana has rating 5 and the oldest time, while apple has rating 1 and the newest. The
        // first order checked is newest first, with the welcome map between the two.
        writeMap("b", "Banana", "Fruit", 5, 1000L);
        writeMap("a", "apple", "Fruit", 1, 3000000000000L);
        MapManageActivity activity = start();
        awaitTitles(activity, "apple", "Welcome to GeMMorg", "Banana");
        BottomNavigationView navigation = activity.findViewById(R.id.bottomNavigationView);

        navigation.setSelectedItemId(R.id.item_sort_by_title);
        // The title order puts "apple" before "Banana" and "Banana" before "Welcome", so case is
        // ignored. A plain comparison would put upper-case letters before "apple".
        awaitTitles(activity, "apple", "Banana", "Welcome to GeMMorg");
        assertEquals("TITLE", prefs().getString("map_sort_order", ""));
        assertTrue(navigation.getMenu().findItem(R.id.item_sort_by_title).isChecked());

        navigation.setSelectedItemId(R.id.item_sort_by_rating);
        // Highest rating first: Banana (5) comes before apple (1).
        awaitTitles(activity, "Banana", "apple", "Welcome to GeMMorg");

        // Opening the welcome map in the editor makes it the most recently viewed, so that sort
        // puts it first.
        tile(activity, "Welcome to GeMMorg").performClick();
        navigation.setSelectedItemId(R.id.item_sort_by_recently_viewed);
        idleUntil(() -> titles(activity).get(0).equals("Welcome to GeMMorg"), 5000);

        // Random order cannot be predicted, so only the stored preference value is checked.
        navigation.setSelectedItemId(R.id.item_sort_by_random);
        assertEquals("RANDOM", prefs().getString("map_sort_order", ""));
        navigation.setSelectedItemId(R.id.item_sort_by_date);
        awaitTitles(activity, "apple", "Welcome to GeMMorg", "Banana");

        // A new start reads the kept order.
        navigation.setSelectedItemId(R.id.item_sort_by_title);
        MapManageActivity again = start();
        awaitTitles(again, "apple", "Banana", "Welcome to GeMMorg");
    }

    @Test
    public void viewMenuCyclesTheLayout() {
        MapManageActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Each press moves the list to the next layout. One press gives STAGGERED_LOW with a
        // staggered grid, and three presses give LOW with a layout manager that is not staggered.
        toolbar.getMenu().performIdentifierAction(R.id.menu_view, 0);
        assertEquals("STAGGERED_LOW", prefs().getString("pref_recycler_view_layout", ""));
        assertTrue(list(activity).mRecyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager);
        toolbar.getMenu().performIdentifierAction(R.id.menu_view, 0);
        toolbar.getMenu().performIdentifierAction(R.id.menu_view, 0);
        assertEquals("LOW", prefs().getString("pref_recycler_view_layout", ""));
        assertFalse(list(activity).mRecyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager);
        // Tiles must still bind after the layout manager has been replaced.
        assertNotNull(tile(activity, "Welcome to GeMMorg"));
    }

    @Test
    public void searchWordsFilter_closingShowsAllAgain() throws Exception {
        writeMap("z", "Zebra crossing", "Work", 0, 1L);
        MapManageActivity activity = start();
        awaitTitles(activity, "Welcome to GeMMorg", "Zebra crossing");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.menu_search).expandActionView();
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        // Matching ignores case, since "zebra" finds "Zebra crossing". No other title matches the
        // words "zebra cross".
        search.setQuery("zebra cross", false);
        awaitTitles(activity, "Zebra crossing");
        // Words typed while the list is still being filtered are not lost.
        search.setQuery("crossing", false);
        search.setQuery("welcome", false);
        awaitTitles(activity, "Welcome to GeMMorg");
        // Clearing the query must bring back every map in the current sort order.
        activity.clearSearchQuery();
        awaitTitles(activity, "Welcome to GeMMorg", "Zebra crossing");
    }

    private static ListView tagList(MapManageActivity activity) {
        // The tag drawer's fragment view must already exist, or getView() returns null here.
        return activity.mTagListViewFragment.getView().findViewById(R.id.listView);
    }

    private static int tagRow(ListView tags, String tag) {
        // Waits up to 5 s for a row whose SearchState query equals the tag, then returns its
        // position. The wait throws if the row never appears, so -1 is returned only if the row
        // vanishes between the two loops.
        idleUntil(() -> {
            for (int i = 0; i < tags.getCount(); i++) {
                if (((app.ui.SearchState) tags.getItemAtPosition(i)).query.equals(tag)) {
                    return true;
                }
            }
            return false;
        }, 5000);
        for (int i = 0; i < tags.getCount(); i++) {
            if (((app.ui.SearchState) tags.getItemAtPosition(i)).query.equals(tag)) {
                return i;
            }
        }
        return -1;
    }

    /** The resource of the icon the tag drawer shows before the tag. */
    private static int tagIcon(ListView tags, String tag) {
        // A fresh row view is built from the adapter and read for the left compound drawable of
        // its text, which is where the selection icon sits.
        TextView row = tags.getAdapter().getView(tagRow(tags, tag), null, tags).findViewById(R.id.textViewActionList);
        return shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void tagDrawerFiltersAndNamesTheSelection() throws Exception {
        // Apple map carries both alpha and beta, and Bee map carries only beta.
        writeMap("a", "Apple map", "alpha\nbeta", 0, 2L);
        writeMap("b", "Bee map", "beta", 0, 1L);
        MapManageActivity activity = start();
        awaitTitles(activity, "Welcome to GeMMorg", "Apple map", "Bee map");
        activity.findViewById(R.id.floatingButtonTag).performClick();
        ListView tags = tagList(activity);

        // Selecting alpha alone keeps only Apple map.
        tags.performItemClick(null, tagRow(tags, "alpha"), 0);
        awaitTitles(activity, "Apple map");
        // Issue 23: the selected tag shows the check mark, the other the empty box.
        idleUntil(() -> tagIcon(tags, "alpha") == R.drawable.checked
                && tagIcon(tags, "beta") == R.drawable.overlay_rounded_rectangle, 5000);
        // With both tags selected, maps carrying either tag are shown, and the toolbar title joins
        // the selected tag names with " + ".
        tags.performItemClick(null, tagRow(tags, "beta"), 0);
        awaitTitles(activity, "Apple map", "Bee map");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("alpha + beta", toolbar.getTitle().toString());

        // The size-sort button in the tag drawer stores "SIZE" as the tag order.
        activity.mTagListViewFragment.getView().findViewById(R.id.imageButtonSortBySize).performClick();
        assertEquals("SIZE", prefs().getString("tag_sort_order", ""));
    }

    @Test
    public void archivedTagHidesItsMapsUnlessSelected() throws Exception {
        // A tag starting with "-" marks an archived tag, whose maps stay hidden until the tag is
        // selected.
        writeMap("old", "Old map", "-old", 0, 1L);
        MapManageActivity activity = start();
        // One second of settling lets filtering finish before the test asserts that only the
        // welcome map is listed.
        settle(1000);
        assertEquals(java.util.Collections.singletonList("Welcome to GeMMorg"), titles(activity));
        ListView tags = tagList(activity);
        tags.performItemClick(null, tagRow(tags, "-old"), 0);
        awaitTitles(activity, "Old map");
        // The toolbar shows the archived tag's name without its leading "-".
        assertEquals("old", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void longPressTagRenamesAndArchivesIt() throws Exception {
        MapManageActivity activity = start();
        ListView tags = tagList(activity);
        int row = tagRow(tags, "Welcome");
        // The long-click listener is called directly, with a null view, for the row that holds the
        // welcome map's tag.
        tags.getOnItemLongClickListener().onItemLongClick(tags, null, row, 0);
        VoiceInputDialogFragment rename = (VoiceInputDialogFragment) dialog(activity, "renameTagDialog");
        assertEquals("Welcome", rename.getEditText().getText().toString());
        rename.getEditText().setText("Hello");
        // The archive button adds a leading "-" to the name being edited.
        rename.getDialogView().findViewById(R.id.buttonArchive).performClick();
        assertEquals("-Hello", rename.getEditText().getText().toString());
        // Confirming renames the tag in the map file. The first item is the only map here, so its
        // id names the welcome map's file.
        press(rename, DialogInterface.BUTTON_POSITIVE);
        String id = list(activity).mAdapter.items.get(0).mapId;
        idleUntil(() -> MapFiles.readTags(MapFiles.getMapFile(activity, id)).contains("-Hello"), 10000);
        assertFalse(MapFiles.readTags(MapFiles.getMapFile(activity, id)).contains("Welcome"));
        // Archived: its map leaves the list while nothing is selected.
        idleUntil(() -> titles(activity).isEmpty() || !titles(activity).contains("Welcome to GeMMorg"), 10000);
    }

    @Test
    public void longPressSelects_selectAllDuplicateAndRemove() throws Exception {
        writeMap("s", "Second map", "Work", 0, 1L);
        MapManageActivity activity = start();
        awaitTitles(activity, "Welcome to GeMMorg", "Second map");
        RecyclerViewFragment list = list(activity);
        // A long press on a tile starts selection mode.
        tile(activity, "Second map").performLongClick();
        assertTrue(list.isSelecting);
        // The first select-all marks both items. After a second select-all and a tap, selection
        // mode is still on. The three files counted below show only the tapped map was then
        // duplicated.
        list.actionMode.getMenu().performIdentifierAction(R.id.item_select_all, 0);
        assertTrue(list.mAdapter.items.get(0).cursorViewState && list.mAdapter.items.get(1).cursorViewState);
        list.actionMode.getMenu().performIdentifierAction(R.id.item_select_all, 0);
        tile(activity, "Second map").performClick();
        assertTrue(list.isSelecting);

        list.actionMode.getMenu().performIdentifierAction(R.id.item_duplicate, 0);
        press(dialog(activity, "duplicateMapConfirmDialog"), DialogInterface.BUTTON_POSITIVE);
        // The copy takes its source's title with "(1)" appended, and selection mode ends after the
        // copy.
        idleUntil(() -> titles(activity).contains("Second map(1)"), 10000);
        assertFalse(list.isSelecting);
        assertEquals(3, MapFiles.listMapFiles(activity).size());

        tile(activity, "Second map(1)").performLongClick();
        list.actionMode.getMenu().performIdentifierAction(R.id.item_remove, 0);
        // Confirming the removal deletes the copy's file, bringing the count back to two.
        press(dialog(activity, "removeMapConfirm"), DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> !titles(activity).contains("Second map(1)"), 10000);
        assertEquals(2, MapFiles.listMapFiles(activity).size());
    }

    @Test
    public void selectionRatesAndTagsMaps() throws Exception {
        MapManageActivity activity = start();
        RecyclerViewFragment list = list(activity);
        String id = list.mAdapter.items.get(0).mapId;
        tile(activity, "Welcome to GeMMorg").performLongClick();
        list.actionMode.getMenu().performIdentifierAction(R.id.item_rating, 0);
        AppCompatRatingBar bar = dialog(activity, "rateDialog").getDialog().findViewById(R.id.ratingBar);
        // Setting the bar's rating stores it in the map file without any button press. The list
        // item then shows 4, and selection mode ends.
        bar.setRating(4f);
        idleUntil(() -> MapFiles.readRating(MapFiles.getMapFile(activity, id)) == 4, 10000);
        idleUntil(() -> list.mAdapter.items.get(0).rating == 4 && !list.isSelecting, 10000);

        tile(activity, "Welcome to GeMMorg").performLongClick();
        list.actionMode.getMenu().performIdentifierAction(R.id.item_manage_tags, 0);
        app.ui.TagSortDialog tagDialog = (app.ui.TagSortDialog) dialog(activity, "tagDialog");
        ((TextView) tagDialog.getContentView().findViewById(R.id.editText)).setText("Ideas");
        tagDialog.getContentView().findViewById(R.id.buttonAddTag).performClick();
        tagDialog.getDialog().cancel();
        idleUntil(() -> MapFiles.readTags(MapFiles.getMapFile(activity, id)).contains("Ideas"), 10000);
        assertTrue(tagRow(tagList(activity), "Ideas") >= 0);
    }

    @Test
    public void tilePopupActsOnThatMap() {
        MapManageActivity activity = start();
        String id = list(activity).mAdapter.items.get(0).mapId;
        // Issue 23: a tap on the menu of a tile being rebound opens nothing.
        View rebound = tile(activity, "Welcome to GeMMorg");
        list(activity).mAdapter.notifyDataSetChanged();
        rebound.findViewById(R.id.menuButton).performClick();
        assertNull(ShadowPopupMenu.getLatestPopupMenu());

        tile(activity, "Welcome to GeMMorg").findViewById(R.id.menuButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.item_rating));
        // Issue 23: cancelling the rating reports it once.
        RatingDialog cancelled = (RatingDialog) dialog(activity, "rateDialog");
        // The dialog's dismiss callback is wrapped to count calls while still running the
        // original, so the test can check it is reported exactly once.
        int[] reports = {0};
        Function0 dismissed = cancelled.onDismissed;
        cancelled.onDismissed = () -> {
            reports[0]++;
            return dismissed.invoke();
        };
        // Cancelling the dialog must call the dismiss callback a single time, even after the extra
        // settle.
        cancelled.getDialog().cancel();
        settle(300);
        assertEquals(1, reports[0]);

        tile(activity, "Welcome to GeMMorg").findViewById(R.id.menuButton).performClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.item_rating));
        AppCompatRatingBar bar = dialog(activity, "rateDialog").getDialog().findViewById(R.id.ratingBar);
        // The rating set from the tile's popup is stored in that map's file.
        bar.setRating(2f);
        idleUntil(() -> MapFiles.readRating(MapFiles.getMapFile(activity, id)) == 2, 10000);
    }

    @Test
    public void drawerOpensHelpOnceAndSettings_changesShownOncePerVersion() {
        MapManageActivity activity = start();
        // The changes dialog appears on the first start.
        assertNotNull(dialog(activity, "ChangesDialog"));
        NavigationView navigation = activity.findViewById(R.id.navigationView);
        navigation.getMenu().performIdentifierAction(R.id.item_help, 0);
        // Help opens help_url with a VIEW intent through the application. The following null check
        // shows that only one activity was started.
        Intent help = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(activity.getString(R.string.help_url), help.getDataString());
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        navigation.getMenu().performIdentifierAction(R.id.item_setting, 0);
        // The settings item starts the settings activity from the list activity.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A second start in the same test shows no changes dialog, because showing it once is
        // remembered for the current version.
        MapManageActivity again = start();
        settle(300);
        assertNull(again.getSupportFragmentManager().findFragmentByTag("ChangesDialog"));
    }
}
