/*
 * Deprecated, non-instantiable class whose only factory ignores its argument and returns null.
 */
package org.galderen.lc2h.integration.c2me;

@Deprecated
public final class C2MEAdapter {
    private C2MEAdapter() {}

    public static C2MEAdapter forDetection(Object ignored) {
        return null;
    }
}
