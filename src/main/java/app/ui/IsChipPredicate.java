/*
 * Tests whether an object is a Chip and returns the result as a boxed Boolean, with the shared
 * INSTANCE reused by callers.
 */
package app.ui;

import com.google.android.material.chip.Chip;

import kotlin.jvm.functions.Function1;

public final class IsChipPredicate implements Function1 {
    public static final IsChipPredicate INSTANCE = new IsChipPredicate();

    public IsChipPredicate() {
    }

    @Override
    public final Object invoke(Object obj) {
        return obj instanceof Chip;
    }
}
