package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The do-nothing default callback of a dialog (one of StaticSupplier's app roles); the variant
 * does not change what it does.
 */
public final class ValueSupplier implements Function0<Unit> {
    public final int variant;

    public ValueSupplier(int variant) {
        this.variant = variant;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Unit invoke() {
        // Always returns Unit with no side effects, whatever variant holds.
        return Unit.INSTANCE;
    }
}
