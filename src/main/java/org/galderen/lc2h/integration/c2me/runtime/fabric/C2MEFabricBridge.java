/*
 * Bridge that differs from ConservativeBridge only in counting as active when detection reports
 * the scheduler API. Every chunk, ticket and task call still behaves as in the parent.
 */
package org.galderen.lc2h.integration.c2me.runtime.fabric;

import org.galderen.lc2h.integration.c2me.detection.DetectionResult;
import org.galderen.lc2h.integration.c2me.runtime.ConservativeBridge;

/** Fabric bridge, active when the scheduler API is detected. */
public final class C2MEFabricBridge extends ConservativeBridge {
    public C2MEFabricBridge(DetectionResult detection) {
        super(detection);
    }

    @Override
    public boolean isActive() {
        return detection.schedulerApiPresent();
    }
}
