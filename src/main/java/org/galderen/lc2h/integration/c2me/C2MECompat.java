/*
 * Static entry point that runs the manager's compatibility setup, turning any throwable into a
 * logged warning, and returns the shared integration state as the read-only context.
 */
package org.galderen.lc2h.integration.c2me;

import org.galderen.lc2h.integration.c2me.api.C2MEIntegrationContext;
import org.galderen.lc2h.integration.c2me.state.C2MEIntegrationState;
import org.galderen.lc2h.logging.LCLogger;

public final class C2MECompat {
    private C2MECompat() {}

    public static void setupCompatibility() {
        try {
            C2MECompatManager.setupCompatibility();
        } catch (Throwable t) {
            LCLogger.warn("Failed to setup C2ME compatibility via manager: " + t.getMessage());
        }
    }

    public static C2MEIntegrationContext getContext() {
        return C2MEIntegrationState.get();
    }
}
