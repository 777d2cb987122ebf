/*
 * Reads and writes the sortOrder field of one of two receivers: variant 0 treats the receiver as a
 * TagSortDialog, and any other value as a TagListViewFragment.
 */
package app.ui;

import app.html.MapListMode;

import elrevo.gemmorg.ui.TagListViewFragment;

public final class PropertyAccessor {

    public final Object receiver;

    public final int variant;

    /**
     * owner, name, signature and flags are accepted but not stored; only receiver and variant
     * affect behaviour.
     */
    public PropertyAccessor(Object receiver, Class owner, String name, String signature, int flags, int variant) {
        this.receiver = receiver;
        this.variant = variant;
    }

    public final Object getValue() {
        int variant = this.variant;
        Object receiver = this.receiver;
        switch (variant) {
            case 0:
                return ((TagSortDialog) receiver).sortOrder;
            default:
                return ((TagListViewFragment) receiver).sortOrder;
        }
    }

    /**
     * Gives the same result as getValue.
     */
    public final Object get() {
        int variant = this.variant;
        Object receiver = this.receiver;
        switch (variant) {
            case 0:
                return ((TagSortDialog) receiver).sortOrder;
            default:
                return ((TagListViewFragment) receiver).sortOrder;
        }
    }

    /**
     * The receiver's type must match the variant, or the cast throws ClassCastException.
     */
    public final void setValue(MapListMode mode) {
        int variant = this.variant;
        Object receiver = this.receiver;
        switch (variant) {
            case 0:
                ((TagSortDialog) receiver).sortOrder = mode;
                return;
            default:
                ((TagListViewFragment) receiver).sortOrder = mode;
                return;
        }
    }
}
