/*
 * Runs search suggestion queries for an adapter on the Filter's worker thread and swaps the
 * adapter's cursor when results arrive. performFiltering queries only while the adapter's anchor
 * view and its window are visible, and a query that throws a RuntimeException yields an empty
 * result. publishResults installs a non-null cursor only when it differs from the current one. The
 * adapter field must be set before filtering starts.
 */
package app.search;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

import widget.CursorAdapterBase;

public final class SuggestionFilter extends Filter {

    public SuggestionAdapter adapter;

    @Override
    public final CharSequence convertResultToString(Object obj) {
        // The adapter turns the chosen row's cursor into the text placed in the search field.
        return ((CursorAdapterBase) adapter).convertToString(
                (Cursor) obj);
    }

    @Override
    public final FilterResults performFiltering(CharSequence charSequence) {
        String constraintString;
        Cursor cursor = null;

        CursorAdapterBase base = (CursorAdapterBase) adapter;
        View anchor = base.anchorView;

        // A null constraint is queried as an empty string.
        constraintString = charSequence == null ? "" : charSequence.toString();

        if (anchor.getVisibility() == View.VISIBLE && anchor.getWindowVisibility() == View.VISIBLE) {
            try {
                Cursor result = base.runQuery(base.queryParams, constraintString);
                // Calling getCount here makes the cursor load its rows on the worker thread rather
                // than later on the UI thread.
                if (result != null) result.getCount();
                cursor = result;
            } catch (RuntimeException re) {
                Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", re);
            }
        }

        FilterResults results = new FilterResults();
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }

        return results;
    }


    @Override
    public final void publishResults(CharSequence charSequence, FilterResults filterResults) {
        Cursor oldCursor = adapter.cursor;
        Object newCursor = filterResults.values;
        // A null result leaves the old cursor in place, and the same cursor is never installed
        // twice.
        if (newCursor != null && newCursor != oldCursor) {
            ((CursorAdapterBase) adapter).changeCursor((Cursor) newCursor);
        }
    }
}
