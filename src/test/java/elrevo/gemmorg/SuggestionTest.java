/*
 * Robolectric tests of the editor's search suggestions, run against a local SearchStandInServer.
 * Before each test the server starts on a free port, the app's suggestion base address points at
 * it, and suggestions are switched on in the default preferences. Each test opens MapEditActivity
 * and drives the paused main looper with waitFor and advance until the suggestion window, a dialog
 * or the map reaches the expected state. Expected completions are recomputed with
 * SearchStandInServer.complete rather than written out, and server.paths and server.queries show
 * which engine path and which query the app actually sent.
 */
package elrevo.gemmorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.element.Element;
import app.map.root.RootBranch;
import app.ui.KeywordClickSpan;
import app.ui.MoreSuggestionsDialog;
import app.ui.SearchDialog;
import app.ui.SuggestionAdapter;
import elrevo.gemmorg.lite.R;
import elrevo.gemmorg.map.Map;
import elrevo.gemmorg.ui.SuggestInfoWindow;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import standin.SearchStandInServer;

/** Issue 9: suggestions for a tapped node, the "more" list, related keywords and auto mapping, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionTest {
    private SearchStandInServer server;
    private MapEditActivity activity;
    private Map map;

    @Before
    public void startServer() throws Exception {
        // The page's title "Cats and tea" and its h1 "Cats" and h2 "Tea" are exactly what the two
        // sharing tests later look for in the map.
        java.io.File pages = java.nio.file.Files.createTempDirectory("pages").toFile();
        java.nio.file.Files.write(new java.io.File(pages, "page.html").toPath(), ("<html><head><title>Cats and tea</title></head>"
                + "<body><h1>Cats</h1><p>Cats sleep.</p><h2>Tea</h2><p>Tea is warm.</p></body></html>")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // Port 0 lets the system pick any free port; baseUrl() reports the one chosen, so every
        // request in these tests must go through that address.
        server = SearchStandInServer.start(0, pages);
        // Sets the system property gemmorg.suggest.base; stopServer clears it again so the next
        // test does not point at a server that has already been stopped.
        server.useForSuggestions();
        // Set before any activity is built, since every test opens its activity after this method
        // has run.
        prefs().edit().putBoolean("pref_enable_suggestion", true).apply();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("gemmorg.suggest.base");
    }

    /** Runs the main looper with its clock moving (animations, delayed posts) until the condition holds. */
    private static void waitFor(BooleanSupplier condition, long timeoutMs) {
        // The deadline is in real time, while each round moves the looper clock by 20 ms, so the
        // looper's simulated time can run well ahead of the real time waited.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            // idleFor moves the paused looper's clock forward and runs whatever becomes due, so
            // delayed posts and animations make progress.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // The short real sleep gives background threads, such as the HTTP server and the
                // app's network work, time to post their results back to the main looper.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Moves only the looper clock and runs what falls due, with no real waiting; used to let an
     * animation or delayed post finish after an action.
     */
    private static void advance(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(TestSupport.context());
    }

    /** A new map whose root reads "cat", opened the way the list does it. */
    private void openNewMap(String rootText) {
        // With no "text" extra the new root gets the R.string.new_map title instead, as
        // sharedPageUrlGivesTitleAndSummary shows.
        Intent intent = new Intent(TestSupport.context(), MapEditActivity.class)
                .putExtra("mapId", "newMap").putExtra("text", rootText);
        activity = Robolectric.buildActivity(MapEditActivity.class, intent).setup().get();
        map = activity.getMap();
        // The root text is set asynchronously after setup, so the test waits for it; the extra
        // second lets layout and animations settle so that tapRoot reads the final zoom, pivot and
        // scroll.
        waitFor(() -> rootText.equals(map.getRoot().getText()), 10000);
        advance(1000);
    }

    /** A finger put down and lifted on the root, through the window like a real touch. */
    private void tapRoot() {
        RootBranch root = map.getRoot();
        // The centre of the root's hit region, still in map coordinates at this point.
        Rect bounds = root.getHitTester().region.getBounds();
        Point p = new Point(bounds.centerX(), bounds.centerY());
        float zoom = map.getGraphicModule().zoom;
        Point pivot = map.getGraphicModule().getPivot();
        // Same transform as TestSupport.toView: scale about the pivot, then subtract scroll. For
        // example, pivot (100,100), zoom 2, point (150,120) and no scroll give view point
        // (200,140).
        int x = Math.round((p.x - pivot.x) * zoom + pivot.x) - map.getScrollX();
        int y = Math.round((p.y - pivot.y) * zoom + pivot.y) - map.getScrollY();
        int[] location = new int[2];
        // The events go to the decor view, which works in window coordinates, so the map view's
        // position in the window is added to the point.
        map.getLocationInWindow(location);
        long now = SystemClock.uptimeMillis();
        // Sending the events to the decor view makes them pass through the whole view hierarchy,
        // as a real touch would, instead of calling the map view directly.
        activity.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x + location[0], y + location[1], 0));
        // Same position, 50 ms after the down event: a short press with no movement.
        activity.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x + location[0], y + location[1], 0));
        // Brings the looper clock up to the time of the up event.
        advance(50);
    }

    private String windowText() {
        return activity.getSuggestInfoWindow().getTextView().getText().toString();
    }

    /** The first n completions the stand-in gives for the text, less the text itself. */
    private static Set<String> completionsOf(String text, int n) {
        Set<String> set = new HashSet<>();
        for (String s : SearchStandInServer.complete(text, n)) {
            // complete returns strings that start with the text and a space, so cutting length+1
            // characters turns "cat dog" into "dog". This holds only while the text's last word is
            // not a proper prefix of a listed word; "ca" would return "car", and the cut would
            // fail.
            set.add(s.substring(text.length() + 1));
        }
        return set;
    }

    @Test
    public void tapShowsCompletionsOfEachEngine() {
        openNewMap("cat");
        // Each row pairs a value of pref_suggest_engine with the request path the server handles
        // for that engine.
        String[][] engines = {{"GOOGLE", "/complete/search"}, {"BING", "/qsonhs.aspx"}, {"YAHOO", "/gossip"},
                {"WIKIPEDIA", "/w/api.php"}};
        // "cat" is no proper prefix of any listed word, so complete("cat", 8) is exactly the first
        // eight of the ten the other engines get; every engine's window must therefore show all
        // eight.
        Set<String> expected = completionsOf("cat", 8); // Bing answers 8, the others 10
        SuggestInfoWindow window = activity.getSuggestInfoWindow();
        for (String[] engine : engines) {
            prefs().edit().putString("pref_suggest_engine", engine[0]).apply();
            if (window.getVisibility() == View.VISIBLE) {
                tapRoot(); // a second tap on the shown node hides the window
                waitFor(() -> window.getVisibility() != View.VISIBLE, 5000);
                advance(1000);
            }
            // Cleared before each tap, so the check on the engine path only sees requests made by
            // this tap.
            server.paths.clear();
            tapRoot();
            // The "more" text serves as the sign that the completions have arrived, since the
            // offline test shows the window without it.
            waitFor(() -> window.getVisibility() == View.VISIBLE && windowText().contains(activity.getString(R.string.more)), 15000);
            for (String completion : expected) {
                assertTrue(engine[0] + ": " + completion + " in " + windowText(), windowText().contains(completion));
            }
            // Proves the request went to the path belonging to the chosen engine and not to the
            // engine used in the round before.
            assertTrue(engine[0] + " asked " + server.paths, server.paths.contains(engine[1]));
            advance(1000);
        }
    }

    @Test
    public void moreListRowAddsBranchAndOpensSearch() {
        openNewMap("cat");
        tapRoot();
        waitFor(() -> windowText().contains(activity.getString(R.string.more)), 15000);
        Spanned text = (Spanned) activity.getSuggestInfoWindow().getTextView().getText();
        // The window text must carry exactly one KeywordClickSpan, the "more" link; calling its
        // onClick stands in for a tap on that text.
        KeywordClickSpan[] more = text.getSpans(0, text.length(), KeywordClickSpan.class);
        assertEquals(1, more.length);
        more[0].onClick(activity.getSuggestInfoWindow().getTextView());
        advance(300);

        MoreSuggestionsDialog dialog = (MoreSuggestionsDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("moreSuggestionDialog");
        assertNotNull(dialog);
        RecyclerView list = dialog.getDialog().findViewById(R.id.listView);
        // The test uses rows 0 and 1, so it waits until the list has more than one item, which
        // happens once the completion request has been answered.
        waitFor(() -> list.getAdapter().getItemCount() > 1, 30000);
        advance(300);
        // If Robolectric has not laid out the RecyclerView, it has no row views yet; measuring and
        // laying it out by hand makes it create them.
        if (list.getChildCount() < 2) {
            layout(list);
        }
        waitFor(() -> list.getChildCount() > 1, 5000);
        SuggestionAdapter adapter = (SuggestionAdapter) list.getAdapter();

        String first = adapter.getItems().get(0).text;
        list.getChildAt(0).findViewById(R.id.addButton).performClick();
        advance(300);
        // The new branch is the root's last child; for a row "cat dog" the expected text is "dog",
        // with any quotes in the branch text removed before comparing.
        String added = map.getRoot().children.get(map.getRoot().children.size() - 1).getText();
        assertEquals(first.replaceFirst("^cat ", ""), added.replace("\"", ""));

        String second = adapter.getItems().get(1).text;
        list.getChildAt(1).findViewById(R.id.searchButton).performClick();
        Intent search = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        // Spaces in the suggestion appear as "+" in the started VIEW intent's data; for example
        // "cat tea" must appear as "cat+tea".
        assertTrue(search.getDataString(), search.getDataString().contains(second.replace(" ", "+")));
    }

    private static void layout(View view) {
        // Exact 720 by 1280 specs, so the RecyclerView gets a fixed size regardless of its parent.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
    }

    @Test
    public void withoutNetworkTheWindowShowsTextOnly() {
        openNewMap("cat");
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the ConnectivityManager report that the device is offline.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        tapRoot();
        // Offline, the window still shows the node's own text, but it has no "more" link and the
        // server receives no request at all.
        waitFor(() -> windowText().contains("cat"), 5000);
        assertFalse(windowText().contains(activity.getString(R.string.more)));
        assertTrue(server.paths.isEmpty());
    }

    @Test
    public void nodeTextWithUrlAndRegexCharactersIsSentWholeAndShown() {
        // "+" must reach the engine encoded, and "[" must not break the patterns built from the text
        openNewMap("c++ [cat");
        tapRoot();
        waitFor(() -> windowText().contains(activity.getString(R.string.more)), 15000);
        // queries holds URL-decoded values, and URLDecoder turns a raw "+" into a space. A "c++"
        // sent without encoding would arrive as "c" followed by two spaces, so finding the exact
        // string shows that the query was encoded.
        assertTrue(server.queries.toString(), server.queries.contains("c++ [cat"));
        // "[cat" starts no listed word, so each completion is "c++ [cat" plus a word, and
        // completionsOf reduces it to that word.
        for (String completion : completionsOf("c++ [cat", 8)) {
            assertTrue(completion + " in " + windowText(), windowText().contains(completion));
        }
    }

    @Test
    public void searchTermsWithRegexCharactersAreHighlightedAsWritten() {
        openNewMap("cat");
        android.text.SpannableString text = new android.text.SpannableString("learn c++ (cat now");
        // Calls highlightMatches directly on a plain SpannableString, without any network access.
        activity.getSuggestInfoWindow().highlightMatches(java.util.Arrays.asList("c++", "(cat"), text);
        Set<String> bold = new HashSet<>();
        for (android.text.style.StyleSpan span : text.getSpans(0, text.length(), android.text.style.StyleSpan.class)) {
            bold.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        // Set equality requires both terms to be bold exactly as written and nothing else to be
        // bold. Read as regular expressions, "(cat" would not even compile, and "c++" would not
        // match itself literally.
        assertEquals(Set.of("c++", "(cat"), bold);
    }

    @Test
    public void sharedPageUrlGivesTitleAndSummary() {
        Intent intent = new Intent(TestSupport.context(), MapEditActivity.class).putExtra("mapId", "newMap");
        org.robolectric.android.controller.ActivityController<MapEditActivity> controller =
                Robolectric.buildActivity(MapEditActivity.class, intent).setup();
        activity = controller.get();
        map = activity.getMap();
        advance(500);
        assertEquals(activity.getString(R.string.new_map), map.getRoot().getText());

        // newIntent delivers the share to the running editor; EXTRA_TEXT is the local page address
        // and the subject is left empty.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, server.baseUrl() + "/page.html").putExtra(Intent.EXTRA_SUBJECT, ""));
        String summaryTitle = activity.getString(R.string.summary);
        // Waits until some top branch titled R.string.summary has at least two descendants and the
        // root has taken the page title.
        waitFor(() -> {
            for (Element top : map.getRoot().children) {
                if (summaryTitle.equals(top.getText()) && top.descendants(false).size() >= 2) {
                    return "Cats and tea".equals(map.getRoot().getText());
                }
            }
            return false;
        }, 20000);
        Set<String> texts = new HashSet<>();
        for (Element e : map.getRoot().descendants(false)) {
            texts.add(e.getText().replace("\"", ""));
        }
        // The page's h1 and h2 headings must show up as nodes somewhere under the root.
        assertTrue(texts.toString(), texts.contains("Cats") && texts.contains("Tea"));
    }

    @Test
    public void pageUrlSharedIntoTheListOpensAMapOfThePage() {
        String url = server.baseUrl() + "/page.html";
        map = editorStartedByListShare(url).getMap();
        String summaryTitle = activity.getString(R.string.summary);
        waitFor(() -> "Cats and tea".equals(map.getRoot().getText()) && map.getRoot().children.stream()
                .anyMatch(top -> summaryTitle.equals(top.getText()) && top.descendants(false).size() >= 2), 20000);
        // Besides taking the page title, the root keeps the shared address as its link.
        assertEquals(url, map.getRoot().link);

        // plain text with no address still becomes the root's text
        Map plain = editorStartedByListShare("garden").getMap();
        waitFor(() -> "garden".equals(plain.getRoot().getText()), 10000);
    }

    /** Shares the text into the map list as a browser does, and opens the editor that the list starts. */
    private MapEditActivity editorStartedByListShare(String text) {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // Built from the share intent itself, as when a browser shares into the map list.
        MapManageActivity list = Robolectric.buildActivity(MapManageActivity.class, share).setup().get();
        // With a null action, nextStarted waits for the first started intent that carries a mapId
        // extra, and the editor is built from it.
        activity = Robolectric.buildActivity(MapEditActivity.class, TestSupport.nextStarted(list, null)).setup().get();
        return activity;
    }

    @Test
    public void relatedKeywordsBecomeBranches() {
        openNewMap("cat");
        // Triggers the menu item directly on the navigation menu, with no drawer opened.
        activity.mNavigationView.getMenu().performIdentifierAction(R.id.item_related_keywords, 0);
        // the root takes one new top branch with 3 children, each with 3 (intArrayOf(1, 3, 3))
        waitFor(() -> map.getRoot().descendants(false).size() == 1 + 3 + 9, 30000);
        Element top = map.getRoot().children.get(0);
        // The single new top branch must be one of the ten completions of "cat", compared with
        // quotes removed.
        assertTrue(top.getText(), completionsOf("cat", 10).contains(top.getText().replace("\"", "")));
        // Together with the node total of 13, this checks that every child has exactly three
        // children of its own.
        for (Element child : top.children) {
            assertEquals(3, child.children.size());
        }
    }

    @Test
    public void autoMappingGrowsTheMapAndStops() {
        MapManageActivity list = Robolectric.buildActivity(MapManageActivity.class).setup().get();
        advance(500);
        // The map list is built without any intent, and auto mapping is started from its
        // navigation menu.
        list.mNavigationView.getMenu().performIdentifierAction(R.id.item_auto_mapping, 0);
        waitFor(() -> list.getSupportFragmentManager().findFragmentByTag("autoMappingDialog") != null, 5000);
        advance(300);
        SearchDialog dialog = (SearchDialog) list.getSupportFragmentManager().findFragmentByTag("autoMappingDialog");
        EditText field = dialog.getTextField();
        field.setText("cat");
        ((android.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        advance(300);

        Intent started = null;
        // Drains every intent the list started and keeps the last one that carries
        // autoMapping=true.
        for (Intent next; (next = Shadows.shadowOf(list).getNextStartedActivity()) != null; ) {
            if (next.getBooleanExtra("autoMapping", false)) {
                started = next;
            }
        }
        assertNotNull("no auto-mapping editor started", started);
        activity = Robolectric.buildActivity(MapEditActivity.class, started).setup().get();
        map = activity.getMap();
        // worker stays null until the work starts, so both tests are needed: it has started and it
        // has finished.
        waitFor(() -> activity.getSortState().worker != null && !activity.getSortState().worker.isAlive(), 150000);
        advance(500);

        // rows (4,3,3,2) and three times (1,3,3,2): 7 top branches, 217 nodes under the root
        assertEquals("cat", map.getRoot().getText());
        assertEquals(7, map.getRoot().children.size());
        List<Element> all = map.getRoot().descendants(false);
        assertEquals(217, all.size());
        // At the end, doneSteps equals totalSteps minus one.
        assertEquals(activity.getSortState().totalSteps - 1, activity.getSortState().doneSteps);
        for (Element e : all) {
            // Every node created by auto mapping must carry some text.
            assertFalse(e.getText().isEmpty());
        }
    }
}
