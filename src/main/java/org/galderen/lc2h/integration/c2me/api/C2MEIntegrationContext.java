/*
 * Read-only view of the detection results, the enablement state and the active bridge, as returned
 * by C2MECompat.getContext.
 */
package org.galderen.lc2h.integration.c2me.api;

import java.util.Optional;

public interface C2MEIntegrationContext {
    boolean isDetected();

    Optional<String> detectedName();

    Optional<String> detectedVersion();

    boolean hasChunkSystemRewrite();

    boolean hasSchedulerAPI();

    boolean isEnabled();

    C2MEBridge bridge();
}
