package app.html;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

import app.element.Element;
import app.mapedit.element.CursorElement;
import elrevo.gemmorg.MapEditActivity;
import workers.WorkerThread;

/**
 * Related keywords: grows a node with the search-engine completions of its text. counts[0]
 * completions become children of the node (empty children are filled first), each of those gets
 * counts[1] children from the completions of its own phrase, and so on.
 */
public final class KeywordHelper {
    public final MapEditActivity activity;

    public KeywordHelper(MapEditActivity activity) {
        this.activity = activity;
    }

    /**
     * Grows element as above. inBackground runs it on a new worker thread (from the main
     * thread); otherwise it runs in the calling thread, which must not be the main thread.
     * isShift asks the engine for more completions (SuggestHelper.getSuggestions).
     */
    public final void findRelated(final CursorElement element, final int[] counts, final boolean inBackground, final boolean isShift) {
        // A cursor element that is not an Element is left as it is, and nothing is scheduled.
        if (!(element instanceof Element)) {
            return;
        }
        if (inBackground) {
            // After the whole tree has grown, the map is marked modified and sorted once, on the
            // main thread.
            new WorkerThread(1, () -> {
                expand((Element) element, null, counts, 0, isShift);
                onUi(() -> {
                    activity.getMap().setModified(true);
                    activity.sortMapInBackground(false, true, false, false);
                    return null;
                });
            }).start();
        } else {
            // Here the map is neither marked modified nor sorted; ActivityCallback's auto-mapping
            // does that once after all rows.
            expand((Element) element, null, counts, 0, isShift);
        }
    }

    /**
     * Adds counts[level] children to node from the completions of query (the node's own text when
     * null), then recurses into each new child with its completion as the query.
     */
    private void expand(final Element node, String query, final int[] counts, final int level, final boolean isShift) {
        // The depth is bounded by counts.length. A finishing activity or an interrupted thread
        // stops the walk between nodes.
        if (level >= counts.length || activity.isFinishing() || Thread.currentThread().isInterrupted()) {
            return;
        }
        if (query == null) {
            // The node's text is only read on the main thread. A null from onUi (interrupted or
            // failed) ends this branch.
            query = onUi(node::getText);
        }
        if (query == null || query.trim().isEmpty()) {
            return;
        }
        final SuggestionEngine engine = ConnectionUtil.getSuggestEngine(activity);
        final List<String> suggestions = SuggestHelper.getSuggestions(engine, query, isShift);
        if (suggestions == null) {
            return;
        }
        // Quotes are stripped and the text lowercased, as keywordOf does to each completion, so
        // the two compare alike: "\"Cat\" " gives "cat".
        final String queryLower = query.replace("\"", "").toLowerCase(Locale.getDefault()).trim();
        // The children are read on the main thread and copied, so the duplicate check below never
        // walks the live tree from this thread.
        final List<String> existing = onUi(() -> {
            ArrayList<String> texts = new ArrayList<>();
            for (Object child : node.children) {
                texts.add(((Element) child).getText());
            }
            return texts;
        });
        if (existing == null) {
            return;
        }
        final ArrayList<Element> added = new ArrayList<>();
        final ArrayList<String> addedQueries = new ArrayList<>();
        for (String suggestion : suggestions) {
            // counts[level] of 0 adds no child, and so nothing is grown below this level.
            if (added.size() >= counts[level] || activity.isFinishing()) {
                break;
            }
            final String text = keywordOf(suggestion, queryLower);
            if (text.isEmpty() || existing.contains(text)) {
                continue;
            }
            // Each accepted keyword joins the list, so two completions that shorten to the same
            // keyword add one child.
            existing.add(text);
            final Element child = onUi(() -> {
                // An empty child (a new map has four) takes the keyword before a new one is added.
                for (Object c : node.children) {
                    Element e = (Element) c;
                    if (e.getText().isEmpty()) {
                        e.setText(text);
                        return e;
                    }
                }
                return (Element) node.addBranch(text, null);
            });
            // Null when the main-thread step failed or was interrupted; the completion is skipped
            // and does not count toward counts[level].
            if (child == null) {
                continue;
            }
            activity.getSortState().advance();
            added.add(child);
            // The next level searches the full completion without quotes, not the shortened
            // keyword.
            addedQueries.add(suggestion.replace("\"", ""));
        }
        // One redraw after all children of this level are placed.
        onUi(() -> {
            activity.getMap().invalidate();
            return null;
        });
        // Depth first: each child's subtree is finished before the next child is grown.
        for (int i = 0; i < added.size(); i++) {
            expand(added.get(i), addedQueries.get(i), counts, level + 1, isShift);
        }
    }

    /**
     * The part of a completion that is new against the query: "cat food" for "cat" gives "food";
     * several words are quoted so they stay one keyword. The query is matched literally.
     */
    static String keywordOf(String suggestion, String queryLower) {
        String s = suggestion.replace("\"", "").toLowerCase(Locale.getDefault()).trim();
        if (!queryLower.isEmpty()) {
            // Only a whole word is cut, because whitespace must follow a prefix or precede a
            // suffix. For "cat": "cat food" gives "food", "dry cat" gives "dry", "catfood" stays
            // as it is.
            s = Pattern.compile("^" + Pattern.quote(queryLower) + "\\s").matcher(s).replaceAll("");
            s = Pattern.compile("\\s" + Pattern.quote(queryLower) + "$").matcher(s).replaceAll("");
        }
        s = s.trim();
        // A completion equal to the query gives "", which the caller skips.
        if (s.equals(queryLower)) {
            return "";
        }
        // For "cat", "cat wet food" becomes "wet food" and is stored as "\"wet food\"".
        if (s.contains(" ")) {
            s = "\"" + s + "\"";
        }
        return s;
    }

    /** Runs body on the main thread and waits for its result. */
    private <T> T onUi(java.util.concurrent.Callable<T> body) {
        FutureTask<T> task = new FutureTask<>(body);
        activity.runOnUiThread(task);
        try {
            // Blocks until the main thread has run body. An exception from body arrives wrapped
            // and is turned into null.
            return task.get();
        } catch (InterruptedException e) {
            // The interrupt flag is set again, so expand's isInterrupted check sees it and stops.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
