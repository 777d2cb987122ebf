/*
 * Gives each grid item equal padding on all four sides. The padding is 2 dp in compact mode or for
 * the first three layout types, and 8 dp otherwise. The dp values are multiplied by the density
 * read once at construction and truncated to whole pixels.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.html.SuggestHelper;
import kotlin.jvm.internal.Intrinsics;

/**
 * Adds spacing around grid items
 */
public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    public final Activity activity;
    public final boolean compact;
    public final float density;

    public GridSpacingDecoration(Activity activity, boolean compact) {
        this.activity = activity;
        this.compact = compact;
        density = activity.getResources().getDisplayMetrics().density;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        Intrinsics.checkNotNullParameter(outRect, "outRect");
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(state, "state");
        // The layout type is reloaded on every call, so a changed preference shows on the next
        // layout pass.
        SpacingParams params;
        if (compact) {
            params = new SpacingParams(2.0f, 2.0f);
        } else {
            // The first three layout types use the narrow spacing
            int ordinal = SuggestHelper.loadLayoutType(activity).ordinal();
            if (ordinal != 0 && ordinal != 1 && ordinal != 2) {
                params = new SpacingParams(8.0f, 8.0f);
            } else {
                params = new SpacingParams(2.0f, 2.0f);
            }
        }
        // The cast truncates: 2 dp at density 2.75 is 5.5, stored as 5 px, so neighbouring items
        // end up 10 px apart.
        int horizontalSpacing = (int) (params.horizontal * density);
        int verticalSpacing = (int) (params.vertical * density);
        outRect.top = verticalSpacing;
        outRect.bottom = verticalSpacing;
        outRect.left = horizontalSpacing;
        outRect.right = horizontalSpacing;
    }
}
