/*
 * Sort bar of four image buttons (size, name, random, recently viewed) that keeps one MapListMode
 * selected, saves it under a preference key the caller supplies, and copies it into an owner's
 * property. setup must run before any other method: it stores the activity, accessor, callback and
 * key, restores the saved order, writes it into the property, highlights the matching button and
 * wires listeners that carry the button index 0 to 3. saveSortOrder writes the current order back
 * to the preferences and the property. Each getter throws when read before its field is set.
 */
package elrevo.gemmorg.ui;



import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.ui.OptionCallback;
import app.ui.PropertyAccessor;
import app.ui.SortButtonClickListener;
import app.ui.SortLongClickListener;

import elrevo.gemmorg.lite.R;


import kotlin.NoWhenBranchMatchedException;

import app.html.MapListMode;

import kotlin.jvm.internal.Intrinsics;

public final class TagSortView extends ConstraintLayout {
    /**
     * View.inflate with this as root attaches the layout and returns this view itself; every
     * button lookup goes through it.
     */
    public final View view;

    public Activity activity;

    /**
     * Reads and writes the owner's sort-order field, so a change made here is visible to the
     * owner.
     */
    public PropertyAccessor sortOrderProperty;

    public MapListMode sortOrder;

    public OptionCallback onButtonClickListener;

    public String prefTag;


    public TagSortView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attrs, "attrs");

        View inflated = View.inflate(this.getContext(), R.layout.tag_sort_view, this);
        Intrinsics.checkNotNullExpressionValue(inflated, "inflate(...)");
        this.view = inflated;
    }

    /**
     * This getter and the ones below throw UninitializedPropertyAccessException while their field
     * is still null, that is, before setup has run.
     */
    public final Activity getMActivity() {
        final Activity activity = this.activity;

        if (activity == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            throw null;
        }
        return activity;
    }

    public final OptionCallback getMOnButtonClickListener() {
        final OptionCallback listener = this.onButtonClickListener;
        if (listener == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mOnButtonClickListener");
            throw null;
        }
        return listener;
    }

    public final String getMPrefTag() {
        final String name = this.prefTag;
        if (name == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPrefTag");
            throw null;
        }
        return name;
    }

    public final MapListMode getMSortOrder() {
        MapListMode mode = this.sortOrder;
        if (mode == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSortOrder");
            throw null;
        }
        return mode;
    }

    public final PropertyAccessor getMSortOrderKMutableProperty0() {
        final PropertyAccessor ref = this.sortOrderProperty;
        if (ref == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSortOrderKMutableProperty0");
            throw null;
        }
        return ref;
    }

    public final View getMView() {
        return this.view;
    }

    public final void setup(final Activity activity, final PropertyAccessor sortOrderProperty, final OptionCallback onButtonClickListener, final String prefTag) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        setMActivity(activity);
        this.setMSortOrderKMutableProperty0(sortOrderProperty);
        // The owner's current order is taken first and then replaced below by the stored one.
        this.setMSortOrder((MapListMode) sortOrderProperty.get());
        this.setMOnButtonClickListener(onButtonClickListener);
        this.setMPrefTag(prefTag);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getMActivity());
        MapListMode mode = null;
        try {
            // A missing key falls back to NAME, and a stored name that is not a MapListMode
            // constant makes valueOf throw, which gives SIZE. With nothing stored the result is
            // NAME; a stored "SIZE" gives SIZE; an unknown name gives SIZE.
            String value = sp.getString(this.getMPrefTag(), "NAME");
            if (value == null) {
                value = "NAME";
            }
            mode = MapListMode.valueOf(value);
        } catch (final Exception ignore) {
            mode = MapListMode.SIZE;
        }
        this.setMSortOrder(mode);
        // The restored order is written back to the owner, so both agree before any button is
        // pressed.
        this.getMSortOrderKMutableProperty0().setValue(this.getMSortOrder());

        this.highlightSelectedButton();

        ImageButton button = view.findViewById(R.id.imageButtonSortBySize);
        // The index passed with this view follows the same numbering that highlightSelectedButton
        // maps from ordinals: 0 size, 1 name, 2 random, 3 recently viewed.
        button.setOnClickListener(new SortButtonClickListener(this, 0));
        button.setOnLongClickListener(new SortLongClickListener(this, 0));

        button = view.findViewById(R.id.imageButtonSortByName);
        button.setOnClickListener(new SortButtonClickListener(this, 1));
        button.setOnLongClickListener(new SortLongClickListener(this, 1));

        button = view.findViewById(R.id.imageButtonSortByRandom);
        button.setOnClickListener(new SortButtonClickListener(this, 2));
        button.setOnLongClickListener(new SortLongClickListener(this, 2));

        button = view.findViewById(R.id.imageButtonSortByRecentlyViewed);
        button.setOnClickListener(new SortButtonClickListener(this, 3));
        button.setOnLongClickListener(new SortLongClickListener(this, 3));
    }

    public final void saveSortOrder() {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.getMActivity()).edit();
        // setup reads this value back with valueOf, which expects the constant's name.
        editor.putString(this.getMPrefTag(), this.getMSortOrder().toString());
        editor.apply();
        // apply writes to disk asynchronously, while the owner's property is updated here at once.
        this.getMSortOrderKMutableProperty0().setValue(this.getMSortOrder());
    }

    public final void highlightSelectedButton() {
        ImageButton[] buttons = new ImageButton[]{view.findViewById(R.id.imageButtonSortBySize), view.findViewById(R.id.imageButtonSortByName), view.findViewById(R.id.imageButtonSortByRandom), view.findViewById(R.id.imageButtonSortByRecentlyViewed)};
        for (ImageButton i : java.util.Arrays.asList(buttons)) {
            // Filters are cleared on all four buttons first, so only the selected button stays
            // tinted.
            i.clearColorFilter();
        }
        // Ordinals 0 to 3 select the size, name, random and recently viewed buttons, each tinted
        // with the same value; any other ordinal throws NoWhenBranchMatchedException.
        int i = this.getMSortOrder().ordinal();
        if (i != 0) {
            if (i != 1) {
                if (i != 2) {
                    if (i == 3) {
                        ((ImageButton) this.view.findViewById(R.id.imageButtonSortByRecentlyViewed)).setColorFilter(-13388315);
                    } else {
                        throw new NoWhenBranchMatchedException();
                    }
                } else {
                    ((ImageButton) this.view.findViewById(R.id.imageButtonSortByRandom)).setColorFilter(-13388315);
                }
            } else {
                ((ImageButton) this.view.findViewById(R.id.imageButtonSortByName)).setColorFilter(-13388315);
            }
        } else {
            ((ImageButton) this.view.findViewById(R.id.imageButtonSortBySize)).setColorFilter(-13388315);
        }

    }

    /**
     * These setters reject null, so a field set through them never goes back to null.
     */
    public final void setMActivity(final Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "<set-?>");
        this.activity = activity;
    }

    public final void setMOnButtonClickListener(final OptionCallback handler) {
        Intrinsics.checkNotNullParameter(handler, "<set-?>");
        this.onButtonClickListener = handler;
    }

    public final void setMPrefTag(final String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.prefTag = value;
    }

    public final void setMSortOrder(final MapListMode sortOrder) {
        Intrinsics.checkNotNullParameter(sortOrder, "<set-?>");
        this.sortOrder = sortOrder;
    }

    public final void setMSortOrderKMutableProperty0(final PropertyAccessor property) {
        Intrinsics.checkNotNullParameter(property, "<set-?>");
        this.sortOrderProperty = property;
    }
}
