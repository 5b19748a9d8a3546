/*
 * Runs a task synchronously on the caller's thread whether or not that thread looks like a Distant
 * Horizons worker; a null task is ignored.
 */
package org.galderen.lc2h.integration.distanthorizons;

public final class DistantHorizonsContextPreserver {
    private DistantHorizonsContextPreserver() {}

    public static void runPreserving(Runnable r) {
        if (r == null) return;
        if (DistantHorizonsDetector.isCurrentThreadDH()) {
            r.run();
            return;
        }
        r.run();
    }
}
