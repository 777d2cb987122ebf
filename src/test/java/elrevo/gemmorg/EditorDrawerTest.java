/*
 * Exercises MapEditActivity's drawer items and misc popup menu through the real menu entries,
 * dialogs and buttons under Robolectric with native graphics, then checks the map model directly.
 * The tests open a new map with openNewMap, which stores the controller, activity and map in
 * fields, and build branches with addChild. drawer and misc press an item and let the looper
 * settle, dialog finds a DialogFragment by tag, and waitForSort waits for the background layout
 * before structure is asserted. Results that arrive later are awaited with TestSupport.idleUntil,
 * and tearDown closes the activity whenever one was opened.
 */
package elrevo.gemmorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
import app.element.Element;
import app.map.root.RootBranch;
import arrow.Arrow;
import elrevo.gemmorg.lite.R;
import elrevo.gemmorg.map.Map;

/** Issue 8: the editor's drawer actions and its misc menu, through the real menu items and dialogs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorDrawerTest {
    /**
     * Kept in a field so that tearDown can shut the activity down; it stays null when a test fails
     * before openNewMap.
     */
    private ActivityController<MapEditActivity> controller;
    private MapEditActivity activity;
    private Map map;

    @After
    public void tearDown() {
        if (controller != null) {
            // Pausing, stopping and destroying in that order runs the activity through its closing
            // lifecycle.
            controller.pause().stop().destroy();
        }
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** A new map (extra mapId "newMap"): a root with four empty top branches, the first named "Top". */
    private Branch openNewMap() {
        controller = TestSupport.openNewMap();
        activity = controller.get();
        map = activity.getMap();
        Branch top = (Branch) map.getRoot().children.get(0);
        // Naming the branch gives drawer actions and the web search a known text; the other three
        // top branches stay empty.
        top.setText("Top");
        return top;
    }

    /** Adds a child with the text under the element, as the editor does, and waits for its sort. */
    private Branch addChild(Element parent, String text) {
        return TestSupport.addChild(activity, parent, text);
    }

    private void waitForSort() {
        TestSupport.waitForSort(activity);
    }

    /** Presses the drawer item of the navigation view. */
    private void drawer(int itemId) {
        // performIdentifierAction runs the item's handler as a tap would, without the drawer being
        // open; the settle then lets posted work and dialogs appear.
        activity.mNavigationView.getMenu().performIdentifierAction(itemId, 0);
        TestSupport.settle(400);
    }

    /** Presses the misc toolbar button and the item of the popup menu it shows. */
    private void misc(int itemId) {
        activity.findViewById(R.id.buttonMisc).performClick();
        TestSupport.settle(100);
        // The misc button shows a PopupWindow, so the latest one known to the application is taken
        // and its ListView is searched out.
        PopupWindow popup = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("misc popup shown", popup);
        ListView list = findListView(popup.getContentView());
        assertNotNull(list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter's rows are the popup's MenuItem objects; the first row with the id is
            // clicked with its own row view, as a tap would deliver it.
            if (((android.view.MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                TestSupport.settle(400);
                return;
            }
        }
        // An id missing from the menu fails the test instead of letting it pass without doing
        // anything.
        throw new AssertionError("item not in the misc menu");
    }

    /**
     * Depth-first: returns the first ListView under the view, or null when there is none.
     */
    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findListView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Dialog dialog(String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The null check comes first, since calling requireDialog on a missing fragment would fail
        // with a NullPointerException.
        assertNotNull(tag + " shown", fragment);
        return fragment.requireDialog();
    }

    /** Clicks the colour swatch at the position in the colour dialog's grid. */
    private void pickColour(String tag, int position) {
        GridView grid = dialog(tag).findViewById(R.id.recyclerView);
        // The colour grid has the id recyclerView; the position also serves as the item id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        TestSupport.settle(300);
    }

    /**
     * The paste item reads the primary clip, so tests set it before pressing paste.
     */
    private void setClip(ClipData clip) {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
    }

    private Intent nextStarted() {
        // Takes the intent off the shadow's queue, so each call returns the next started activity,
        // or null when none is left.
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    // ---- colours and theme ---------------------------------------------------------------------

    @Test
    public void baseColourRecoloursTheTopBranchTree() {
        // Base colour with a child selected must recolour its top branch and the child alike and
        // mark the map modified.
        Branch top = openNewMap();
        Branch child = addChild(top, "child");
        map.setCursorElement(child);
        drawer(R.id.item_base_color);
        pickColour("colorDialog", 1);
        int picked = top.color;
        assertEquals(picked, child.color);
        assertTrue(map.getModified());

        // An arrow under the cursor takes the picked colour.
        activity.findViewById(R.id.buttonArrow).performClick();
        TestSupport.settle(300);
        // After the arrow button the new arrow is first in the arrow list and is the cursor, so
        // the next base colour pick goes to the arrow.
        Arrow arrow = map.getArrowList().get(0);
        assertSame(arrow, map.getCursorElement());
        drawer(R.id.item_base_color);
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("colorDialog");
        // The expected colour is read from the dialog's own list at index 2 before the click, so
        // the test does not depend on the palette's values.
        int colour = (Integer) ((app.ui.ColorPickerDialogFragment) fragment).getColorList().get(2);
        pickColour("colorDialog", 2);
        assertEquals(colour, arrow.color);
    }

    @Test
    public void textColourSetsTheSelectedText() {
        Branch top = openNewMap();
        map.setCursorElement(top);
        drawer(R.id.item_text_color);
        // The text colour list ends with dark grey and white.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("colorDialog");
        // The last index is taken from the list size, so the pick stays on the final entry if the
        // list grows.
        int last = ((app.ui.ColorPickerDialogFragment) fragment).getColorList().size() - 1;
        pickColour("colorDialog", last);
        assertEquals(Color.WHITE, top.textColor);
    }

    /**
     * Swatch 2 must change the gradient value; the new value itself is not checked.
     */
    @Test
    public void gradientSetsTheSecondColour() {
        Branch top = openNewMap();
        map.setCursorElement(top);
        int before = top.gradient;
        drawer(R.id.item_gradient);
        pickColour("gradientDialog", 2);
        assertTrue(top.gradient != before);
    }

    @Test
    public void themeNamesTheStyle() {
        Branch top = openNewMap();
        map.setCursorElement(top);
        drawer(R.id.item_theme);
        // The theme dialog's button with id imageButtonNami01 must set the style name "nami01" on
        // the selected branch.
        dialog("themeDialog").findViewById(R.id.imageButtonNami01).performClick();
        TestSupport.settle(300);
        assertEquals("nami01", top.getStyleName());
    }

    // ---- structure -----------------------------------------------------------------------------

    @Test
    public void collapseHidesAndExpandShowsChildren() {
        // The same drawer item toggles: the first press collapses the branch and hides its child,
        // and the second expands it and shows the child again; waitForSort follows each press so
        // the background layout is done before the flags are read.
        Branch top = openNewMap();
        Branch child = addChild(top, "child");
        map.setCursorElement(top);
        drawer(R.id.item_collapse_expand);
        waitForSort();
        assertTrue(top.collapsed);
        assertTrue(child.getHidden());
        drawer(R.id.item_collapse_expand);
        waitForSort();
        assertFalse(top.collapsed);
        assertFalse(child.getHidden());
    }

    @Test
    public void cutThenPasteMovesTheBranch() {
        // Cut removes the branch with its subtree from "Top"; paste onto the empty second top
        // branch puts it back as that branch's only child, grandchild and all.
        Branch top = openNewMap();
        Branch other = (Branch) map.getRoot().children.get(1);
        Branch moved = addChild(top, "moved");
        addChild(moved, "grandchild");
        map.setCursorElement(moved);
        drawer(R.id.item_cut);
        waitForSort();
        assertFalse(top.children.contains(moved));
        map.setCursorElement(other);
        drawer(R.id.item_paste);
        waitForSort();
        assertEquals(1, other.children.size());
        Element pasted = other.children.get(0);
        assertEquals("moved", pasted.getText());
        assertEquals("grandchild", pasted.children.get(0).getText());
    }

    @Test
    public void copyThenPasteDuplicatesTheBranchWithItsCloud() {
        // The cloud button attaches a cloud to the copied branch; pasting the copy under "Top"
        // must add a second, distinct branch and a second cloud whose parent is the new branch.
        Branch top = openNewMap();
        Branch copied = addChild(top, "copied");
        map.setCursorElement(copied);
        activity.findViewById(R.id.buttonCloud).performClick();
        assertEquals(1, map.getCloudList().size());
        map.setCursorElement(copied);
        drawer(R.id.item_copy);
        map.setCursorElement(top);
        drawer(R.id.item_paste);
        waitForSort();
        assertEquals(2, top.children.size());
        Element pasted = top.children.get(1);
        assertEquals("copied", pasted.getText());
        assertTrue(pasted != copied);
        assertEquals(2, map.getCloudList().size());
        assertSame(pasted, map.getCloudList().get(1).parent);
    }

    @Test
    public void pastedTextLinesBecomeTheCheckedBranches() {
        Branch top = openNewMap();
        // Two lines with a trailing newline: the paste dialog lists them, and OK turns the checked
        // ones into two branches, so the trailing newline adds none.
        setClip(ClipData.newPlainText("", "alpha\nbeta\n"));
        map.setCursorElement(top);
        drawer(R.id.item_paste);
        app.ui.TagSelectDialog tagDialog =
                (app.ui.TagSelectDialog) activity.getSupportFragmentManager().findFragmentByTag("pasteDialog");
        assertNotNull("the dialog asks which lines become branches", tagDialog);
        ((android.app.AlertDialog) tagDialog.requireDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> top.children.size() == 2, 10000);
        waitForSort();
        List<String> texts = new ArrayList<>();
        for (Element e : top.children) {
            // Quotes are stripped before comparing, so the check holds whether or not the new
            // branches keep quotes around their text.
            texts.add(e.getText().replace("\"", ""));
        }
        assertTrue(texts.toString(), texts.contains("alpha") && texts.contains("beta"));
    }

    @Test
    public void pastedUriWithoutImageBecomesTheLink() {
        Branch top = openNewMap();
        // A content URI with no image behind it is stored as the branch's link, and the branch
        // takes the text colour that the test asserts, the same value that removeLink resets.
        Uri uri = Uri.parse("content://elrevo.test/not-an-image");
        setClip(ClipData.newRawUri("", uri));
        map.setCursorElement(top);
        drawer(R.id.item_paste);
        TestSupport.idleUntil(() -> uri.toString().equals(top.link), 10000);
        assertEquals(-16737844, top.textColor);
    }

    @Test
    public void pastedDataImageBecomesAnImage() {
        Branch top = openNewMap();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps the base64 free of line breaks, so the clip is a single data URI line.
        String data = "data:image/png;base64," + android.util.Base64.encodeToString(png.toByteArray(), android.util.Base64.NO_WRAP);
        setClip(ClipData.newPlainText("", data));
        map.setCursorElement(top);
        drawer(R.id.item_paste);
        TestSupport.idleUntil(() -> top.images.size() == 1, 10000);
    }

    @Test
    public void insertPutsAParentAboveTheBranch() {
        // Besides the emptied "middle", the new child must carry the old text "middle" and take
        // over "leaf" as its own child.
        Branch top = openNewMap();
        Branch middle = addChild(top, "middle");
        Branch leaf = addChild(middle, "leaf");
        map.setCursorElement(middle);
        drawer(R.id.item_insert);
        waitForSort();
        // The selected branch keeps its place and becomes the new, empty parent of its old content.
        assertSame(middle, top.children.get(0));
        assertEquals("", middle.getText());
        assertEquals(1, middle.children.size());
        Element inserted = middle.children.get(0);
        assertEquals("middle", inserted.getText());
        assertSame(leaf, inserted.children.get(0));
    }

    @Test
    public void deleteKeepsTheChildrenInPlace() {
        // Deleting "gone" puts its children where it stood: [first, gone, last] with a and b under
        // gone becomes [first, a, b, last], and both children then point to "Top" as their parent.
        Branch top = openNewMap();
        addChild(top, "first");
        Branch gone = addChild(top, "gone");
        addChild(top, "last");
        Branch a = addChild(gone, "a");
        Branch b = addChild(gone, "b");
        map.setCursorElement(gone);
        drawer(R.id.item_delete);
        waitForSort();
        List<String> texts = new ArrayList<>();
        for (Element e : top.children) {
            texts.add(e.getText());
        }
        assertEquals("[first, a, b, last]", texts.toString());
        assertSame(top, a.parent);
        assertSame(top, b.parent);
    }

    @Test
    public void swapExchangesTextWithTheParent() {
        // Swap on the child exchanges the two texts and moves the cursor to the parent object,
        // which now holds "child".
        Branch top = openNewMap();
        Branch parent = addChild(top, "parent");
        Branch child = addChild(parent, "child");
        map.setCursorElement(child);
        drawer(R.id.item_swap);
        waitForSort();
        assertEquals("child", parent.getText());
        assertEquals("parent", child.getText());
        assertSame(parent, map.getCursorElement());
    }

    // ---- links, search, images -----------------------------------------------------------------

    @Test
    public void openLinkStartsTheBrowserForAUrl() {
        // A link that is a web address must open through ACTION_VIEW with that address as its
        // data.
        Branch top = openNewMap();
        top.link = "https://example.com/page";
        map.setCursorElement(top);
        drawer(R.id.item_open_link);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/page", intent.getDataString());
    }

    @Test
    public void openLinkOpensTheLinkedMap() {
        // A link that is not a web address is taken as a map id: the editor starts itself for a
        // result with that id and request code 4.
        Branch top = openNewMap();
        top.link = "0000-linked-map";
        map.setCursorElement(top);
        drawer(R.id.item_open_link);
        ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MapEditActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("0000-linked-map", started.intent.getStringExtra("mapId"));
        assertEquals(4, started.requestCode);
    }

    @Test
    public void mapLinkPickerLinksTheChosenMap() throws Exception {
        // Installing a map first gives the picker's list a row; the test waits until the list is
        // visible with a child, clicks the first row and expects that map's id as the link.
        String otherId = TestSupport.installWelcomeMap();
        Branch top = openNewMap();
        map.setCursorElement(top);
        drawer(R.id.item_map_link);
        app.ui.MapListFragment picker =
                (app.ui.MapListFragment) activity.getSupportFragmentManager().findFragmentByTag("mapManageDialog");
        assertNotNull(picker);
        TestSupport.idleUntil(() -> picker.mRecyclerView.getVisibility() == View.VISIBLE
                && picker.mRecyclerView.getChildCount() > 0, 15000);
        picker.mRecyclerView.getChildAt(0).performClick();
        TestSupport.settle(300);
        assertEquals(otherId, top.link);
    }

    @Test
    public void searchWebSendsTheCheckedChipsToTheBrowser() {
        // The search dialog starts with chips for "Top" and "child" checked, and OK must open a
        // search whose query joins them with "+".
        Branch top = openNewMap();
        addChild(top, "child");
        map.setCursorElement(top);
        drawer(R.id.item_search_web);
        ((android.app.AlertDialog) dialog("searchDialog")).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle(300);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.google.com/search?q=Top+child", intent.getDataString());

        // With only the OR chip checked there is no term, and the search address stays whole.
        drawer(R.id.item_search_web);
        android.app.AlertDialog search = (android.app.AlertDialog) dialog("searchDialog");
        com.google.android.material.chip.ChipGroup chips = search.findViewById(R.id.chipGroup);
        // A chip is clicked whenever its checked state differs from whether it is the OR chip, so
        // OR ends up as the only checked chip.
        for (int i = 0; i < chips.getChildCount(); i++) {
            com.google.android.material.chip.Chip chip = (com.google.android.material.chip.Chip) chips.getChildAt(i);
            if (chip.isChecked() != chip.getText().toString().equals("OR")) {
                chip.performClick();
            }
        }
        search.getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle(300);
        assertEquals("https://www.google.com/search?q=", nextStarted().getDataString());
    }

    @Test
    public void removeLinkClearsItAndTheLinkColour() {
        // Remove link must empty the link and set the text colour back to dark grey.
        Branch top = openNewMap();
        top.link = "https://example.com";
        top.textColor = -16737844;
        map.setCursorElement(top);
        drawer(R.id.item_remove_link);
        assertEquals("", top.link);
        assertEquals(Color.DKGRAY, top.textColor);
    }

    @Test
    public void galleryImageIsAddedToTheSelection() {
        Branch top = openNewMap();
        map.setCursorElement(top);
        drawer(R.id.item_image);
        // The image item starts ACTION_PICK for a result; a PNG is registered under a content URI
        // on the shadow resolver, so the activity can read it when that URI comes back as the
        // picked image.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        Uri uri = Uri.parse("content://elrevo.test/picked.png");
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Shadows.shadowOf(activity.getContentResolver())
                .registerInputStream(uri, new java.io.ByteArrayInputStream(png.toByteArray()));
        Shadows.shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        TestSupport.idleUntil(() -> top.images.size() == 1, 10000);
    }

    @Test
    public void cameraImageIsAddedToTheSelection() {
        Branch top = openNewMap();
        map.setCursorElement(top);
        drawer(R.id.item_camera);
        ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // The camera result carries a small Bitmap in the "data" extra, which must be added to the
        // selected branch as one image.
        Bitmap photo = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        Intent data = new Intent().putExtra("data", photo);
        Shadows.shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        TestSupport.idleUntil(() -> top.images.size() == 1, 10000);
    }

    // ---- misc menu -----------------------------------------------------------------------------

    @Test
    public void helpOpensTheHelpPage() {
        openNewMap();
        misc(R.id.item_help);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The help page address comes from the help_url string resource.
        assertEquals(activity.getString(R.string.help_url), intent.getDataString());
    }

    @Test
    public void pngAndSvgAreWrittenToTheCache() {
        // Export file names come from the root text, so "Export" gives Export.png and Export.svg
        // in the cache; the test waits until both are non-empty.
        openNewMap();
        map.getRoot().setText("Export");
        misc(R.id.item_png);
        misc(R.id.item_svg);
        File png = new File(activity.getCacheDir(), "Export.png");
        File svg = new File(activity.getCacheDir(), "Export.svg");
        TestSupport.idleUntil(() -> png.length() > 0 && svg.length() > 0, 20000);
    }

    @Test
    public void pdfIsOfferedInAShareChooser() {
        openNewMap();
        misc(R.id.item_pdf);
        // The chooser is not started at once, so the test polls with peekNextStartedActivity,
        // which leaves the intent queued, before nextStarted takes it.
        TestSupport.idleUntil(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null, 20000);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
    }

    @Test
    public void svgUnderADecimalCommaLanguageKeepsDotsAndTheTitleReads() throws Exception {
        // German is chosen through the preference and committed before the editor opens; commit
        // writes synchronously.
        android.preference.PreferenceManager.getDefaultSharedPreferences(TestSupport.context()).edit()
                .putString("pref_default_language", "de").commit();
        openNewMap();
        map.getRoot().setText("R&D");
        misc(R.id.item_svg);
        // The title "R&D" gives the file name R_D.svg and must appear escaped as R&amp;D in the
        // title element.
        File svg = new File(activity.getCacheDir(), "R_D.svg");
        TestSupport.idleUntil(() -> svg.length() > 0, 20000);
        String text = new String(java.nio.file.Files.readAllBytes(svg.toPath()), "UTF-8");
        assertTrue(text, text.contains("<title>R&amp;D</title>"));
        // The pattern finds a digit, a comma and six digits, which is a number written with a
        // decimal comma; none may appear, so numbers are written with dots even under this
        // language.
        assertFalse(text, java.util.regex.Pattern.compile("\\d,\\d{6}").matcher(text).find());
    }

    @Test
    public void ratingIsStoredWithTheMap() {
        openNewMap();
        misc(R.id.item_rating);
        RatingBar bar = dialog("statusDialog").findViewById(R.id.ratingBar);
        // Setting the rating bar alone must store 4 on the map and mark it modified, with no
        // button pressed.
        bar.setRating(4f);
        TestSupport.settle(200);
        assertEquals(4, map.getRating());
        assertTrue(map.getModified());
    }

    @Test
    public void settingsOpensTheSettingsScreen() {
        openNewMap();
        misc(R.id.item_settings);
        ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        // Settings opens SettingsActivity for a result with request code 3.
        assertEquals(3, started.requestCode);
    }

    // ---- rules the drawer rests on -------------------------------------------------------------

    @Test
    public void drawerDisablesWhatTheSelectionCannotDo() {
        Branch top = openNewMap();
        map.setCursorElement(map.getRoot());
        // The drawer is opened before its items are read, since the test expects their enabled
        // state to follow the root selection.
        activity.mDrawerLayout.openDrawer(androidx.core.view.GravityCompat.START);
        TestSupport.settle(600);
        android.view.Menu menu = activity.mNavigationView.getMenu();
        // The root cannot be deleted, cut or swapped; without a link, open/remove link are off.
        assertFalse(menu.findItem(R.id.item_delete).isEnabled());
        assertFalse(menu.findItem(R.id.item_cut).isEnabled());
        assertFalse(menu.findItem(R.id.item_open_link).isEnabled());
        assertTrue(menu.findItem(R.id.item_base_color).isEnabled());
        assertTrue(top.isChildless());
    }

    @Test
    public void drawerLetsALeafBeDeletedButNotCollapsed() {
        Branch top = openNewMap();
        // A new child has no children of its own, so it can be deleted but has nothing to
        // collapse.
        map.setCursorElement(addChild(top, "leaf"));
        activity.mDrawerLayout.openDrawer(androidx.core.view.GravityCompat.START);
        TestSupport.settle(600);
        android.view.Menu menu = activity.mNavigationView.getMenu();
        assertTrue(menu.findItem(R.id.item_delete).isEnabled());
        assertFalse(menu.findItem(R.id.item_collapse_expand).isEnabled());
    }
}
