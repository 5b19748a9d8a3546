/*
 * Same as ConservativeBridge, except that it reports itself active when detection finds the
 * scheduler API. When the enabled flag is also set, this lets C2MEIntegrationState.isEnabled
 * return true.
 */
package org.galderen.lc2h.integration.c2me.runtime.sinytra;

import org.galderen.lc2h.integration.c2me.detection.DetectionResult;
import org.galderen.lc2h.integration.c2me.runtime.ConservativeBridge;

/** Bridge specialized for Sinytra-wrapped environments. */
public final class C2MESinytraBridge extends ConservativeBridge {
    public C2MESinytraBridge(DetectionResult detection) {
        super(detection);
    }

    @Override
    public boolean isActive() {
        return detection.schedulerApiPresent();
    }
}
