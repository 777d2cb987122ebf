/*
 * Looks up Throwable's public addSuppressed(Throwable) method by reflection once, during class
 * initialisation, and stores it in a static field. The field stays null if no such method is
 * found.
 */
package app.suppression;

import java.lang.reflect.Method;

import intrinsics.Intrinsics;

public abstract class SuppressionReflection {

    public static final Method addSuppressedMethod;

    static {
        Method[] methods = Throwable.class.getMethods();
        Intrinsics.checkNotNull(methods);

        Method foundAdd = null;
        // A method matches only if it has exactly one parameter of type Throwable; any other arity
        // compares null with Throwable.class and fails.
        for (Method m : methods) {

            if (
                    Intrinsics.areEqual(m.getName(), "addSuppressed") &&
                            Intrinsics.areEqual(
                                    (!((m.getParameterTypes()).length == 1)
                                            ? null
                                            : m.getParameterTypes()[0]),
                                    Throwable.class)
            ) {
                foundAdd = m;
                break;
            }

        }
        addSuppressedMethod = foundAdd;

        for (Method m : methods) {
            if (Intrinsics.areEqual(m.getName(), "getSuppressed")) break;
        }

    }
}
