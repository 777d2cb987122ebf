package app.mapedit;

import app.map.root.RootBranch;
import app.mapedit.element.CursorElement;
import app.ui.MapListFragment;
import elrevo.gemmorg.MapEditActivity;
import elrevo.gemmorg.map.Map;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Editor callbacks. 0: the auto-mapping worker (a = SortProgress, b = the int[][] sequence; run on
 * a WorkerThread); 1: the paste dialog cancelled after a new map's text (a = TagSelectDialog,
 * b = activity); 4: a map picked in MapListFragment becomes the cursor element's link
 * (a = activity, b = the fragment).
 */
public final class ActivityCallback implements Function0<Unit>, Runnable {
    public final Object first;
    public final int index;
    public final Object second;

    public ActivityCallback(Object first, int index, Object second) {
        this.first = first;
        this.index = index;
        this.second = second;
    }

    @Override
    public final void run() {
        invoke();
    }

    @Override
    public final Unit invoke() {
        switch (this.index) {
            case 0: {
                SortProgress progress = (SortProgress) this.first;
                int[][] sequence = (int[][]) this.second;
                MapEditActivity activity = progress.activity;
                // begin is posted, not awaited, so the first row may start before it has run.
                activity.runOnUiThread(progress::begin);
                // Each row grows the root: the first fills the new map's four empty branches and
                // their subtrees, each later row adds one more top branch with its subtree.
                for (int[] row : sequence) {
                    // Checked between rows. A row already running checks the same conditions
                    // inside findRelated.
                    if (activity.isFinishing() || Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    // false runs the row in this worker thread, so rows run one after another. The
                    // second false asks for the normal number of completions.
                    activity.getKeywordHelper().findRelated(activity.getMap().getRoot(), row, false, false);
                }
                // The modified flag, the redraw and the sort happen once, after all rows, also
                // when the loop stopped early.
                activity.runOnUiThread(() -> {
                    progress.end();
                    Map map = activity.getMap();
                    map.setModified(true);
                    map.invalidate();
                    activity.sortMapInBackground(false, true, true, false);
                });
                break;
            }
            case 1: {
                // first, the dialog, is not used in this case.
                MapEditActivity activity = (MapEditActivity) this.second;
                // The root keeps only the first line; the map is unlocked (pasteText locked it),
                // leaves snapshot mode and is centred.
                activity.getMap().getGraphicModule().setLocked(false);
                activity.getMap().getGraphicModule().setSnapshotMode(false);
                activity.centerMapOn(0L);
                break;
            }
            case 4: {
                MapEditActivity activity = (MapEditActivity) this.first;
                MapListFragment fragment = (MapListFragment) this.second;
                String mapId = fragment.selectedId;
                // With no map picked, the cursor element and its link stay unchanged.
                if (mapId == null) {
                    break;
                }
                Map map = activity.getMap();
                CursorElement element = map.getCursorElement();
                // Read before setLink, so replacing an existing link offers undo.
                boolean overwritten = !element.getLink().isEmpty();
                element.setLink(mapId);
                // 0xFF009ECC is the text colour of linked elements; the root keeps its own.
                if (!(element instanceof RootBranch)) {
                    element.textColor = 0xFF009ECC;
                }
                map.setModified(true);
                map.invalidate();
                if (overwritten) {
                    activity.showUndoSnackbar();
                }
                break;
            }
            // Indexes 2, 3 and any others do nothing.
            default:
                break;
        }
        return Unit.INSTANCE;
    }
}
