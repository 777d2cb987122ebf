/*
 * Supplier with four fixed results chosen by variant: cases 0 to 2 return UnitValue.INSTANCE, and
 * case 3 returns a descriptor array.
 */
package app.ui;

import app.html.MapFiles;

import core.UnitValue;

import descriptors.DescriptorSource;
import descriptors.EmptyArrays;

import functions.ValueSupplier;

import elrevo.gemmorg.MapEditActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import serialization.Descriptor;

public final class StaticSupplier implements ValueSupplier {
    public final int variant;

    public StaticSupplier(int variant) {
        this.variant = variant;
    }

    @Override // functions.ValueSupplier
    public final Object get() {
        int variant = this.variant;
        UnitValue unit = UnitValue.INSTANCE;
        switch (variant) {
            case 0:
                return unit;
            case 1:
                // Reads a static field and discards it; the result is still the unit value.
                CompletableFuture completableFuture = MapFiles.loadTask;
                return unit;
            case 2:
                int defaultFlags = MapEditActivity.DEFAULT_FLAGS;
                return unit;
            default:
                // The list is created empty, so it is replaced by null and the method returns
                // EmptyArrays.DESCRIPTORS. A non-empty list would instead be copied into a
                // Descriptor array.
                Collection list = new ArrayList(0);
                if (list.isEmpty()) {
                    list = null;
                }
                Descriptor[] descriptors = new Descriptor[0];
                return (list == null || (descriptors = (Descriptor[]) list.toArray(descriptors)) == null) ? EmptyArrays.DESCRIPTORS : descriptors;
        }
    }

    /**
     * The argument is ignored; this constructor only selects variant 3.
     */
    public StaticSupplier(DescriptorSource descriptorSource) {
        this.variant = 3;
    }
}
