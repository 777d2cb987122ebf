/*
 * Cycles the recycler view layout each time its menu item is clicked: LOW, HIGH, QUILT,
 * STAGGERED_LOW, STAGGERED_HIGH, then back to LOW. The current layout is read from default shared
 * preferences, and then the activity's memory cache is emptied. The next layout is saved, the
 * fragment is switched to fixed column widths, and an analytics event records the new layout.
 */
package app.mapedit;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import elrevo.gemmorg.MapManageActivity;

import kotlin.NoWhenBranchMatchedException;

import androidx.collection.LruCache;

import kotlin.jvm.internal.Intrinsics;

public final class ViewLayoutMenuListener implements MenuItem.OnMenuItemClickListener {
    public final MapManageActivity activity;

    public ViewLayoutMenuListener(MapManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        LayoutType currentType;

        Intrinsics.checkNotNullParameter(menuItem, "it");

        MapManageActivity context = this.activity;

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context.mSelf);

        // A missing, null or unrecognised stored name falls back to QUILT, so that click selects
        // STAGGERED_LOW.
        String storedName = prefs.getString("pref_recycler_view_layout", LayoutType.QUILT.name());
        if (storedName == null) {
            storedName = LayoutType.QUILT.name();
        }

        try {
            currentType = LayoutType.valueOf(storedName);
        } catch (IllegalArgumentException e) {
            currentType = LayoutType.QUILT;
        }

        LayoutType nextType;
        // Switching on ordinal ties this cycle to the declaration order of LayoutType, so
        // reordering the enum changes the cycle.
        switch (currentType.ordinal()) {
            case 0: // LOW
                nextType = LayoutType.HIGH;
                break;
            case 1: // HIGH
                nextType = LayoutType.QUILT;
                break;
            case 2: // QUILT
                nextType = LayoutType.STAGGERED_LOW;
                break;
            case 3: // STAGGERED_HIGH
                nextType = LayoutType.LOW;
                break;
            case 4: // STAGGERED_LOW
                nextType = LayoutType.STAGGERED_HIGH;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        LruCache cache = context.mMemoryCache;
        // An uninitialised cache throws here, before the preference is changed.
        if (cache == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mMemoryCache");
            cache = null;
        }
        // trimToSize(-1) evicts every entry in the cache.
        cache.trimToSize(-1);

        SharedPreferences.Editor editor = prefs.edit();
        // LayoutType does not override toString, so this stores the constant's name, which valueOf
        // reads back on the next click.
        editor.putString("pref_recycler_view_layout", nextType.toString());
        editor.apply();

        context.getRecyclerViewFragment().setFixedColumnWidth(true);

        Bundle eventParams = new Bundle();
        eventParams.putString("recyclerViewLayout", nextType.toString());

        context.mAnalyticsHolder.C("onChangeView", eventParams);

        // Returning false does not consume the click, so other menu handling still runs.
        return false;
    }
}
