package org.galderen.lc2h.integration.c2me.runtime.forge;

import org.galderen.lc2h.integration.c2me.detection.DetectionResult;
import org.galderen.lc2h.integration.c2me.runtime.ConservativeBridge;

/** Forge bridge, active when the scheduler API or the chunk system rewrite is detected. */
public final class C2MEForgeBridge extends ConservativeBridge {
    public C2MEForgeBridge(DetectionResult detection) {
        super(detection);
    }

    @Override
    public boolean isActive() {
        // Either feature is enough. Unlike the Fabric and Sinytra bridges, a chunk system rewrite
        // without the scheduler API still activates this one.
        if (detection.schedulerApiPresent()) {
            return true;
        }
        return detection.chunkSystemPresent();
    }
}
