package app.ui;

import app.html.MapListMode;

import elrevo.gemmorg.ui.TagListViewFragment;

import reflect.MutableProperty;
import reflect.ReflectedCallable;

import runtime.PropertyReferenceBase;
import runtime.Reflector;

/**
 * A mutable property reference to sortOrder, on TagSortDialog for variant 0 or on
 * TagListViewFragment for any other.
 */
public final class PropertyAccessor extends PropertyReferenceBase implements MutableProperty {

    public final int variant;

    /**
     * The receiver must match the variant's class, or every accessor throws ClassCastException.
     */
    public PropertyAccessor(Object receiver, Class owner, String name, String signature, int flags, int variant) {
        super(receiver, owner, name, signature, flags);
        this.variant = variant;
    }

    @Override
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

    @Override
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

    @Override
    public final ReflectedCallable getGetter() {
        switch (this.variant) {
            case 0:
                Reflector.INSTANCE.getClass();
                return this;
            default:
                Reflector.INSTANCE.getClass();
                return this;
        }
    }

    @Override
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
