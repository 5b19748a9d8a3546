/*
 * Checks that C2MERuntimeLoader.load returns a ConservativeBridge when the class named by the
 * module resolution throws while it is being initialised.
 */
package org.galderen.lc2h.integration.c2me.runtime;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.galderen.lc2h.integration.c2me.detection.DetectionResult;
import org.galderen.lc2h.integration.c2me.detection.ModuleResolution;
import org.junit.jupiter.api.Test;

class C2MERuntimeLoaderTest {
    /** A bridge built against another version of the mod: loading it fails to link. */
    static class BridgeOfAnotherVersion {
        static {
            // Guarding the throw with Boolean.TRUE lets the initializer compile, since Java
            // rejects a static initializer that cannot complete normally.
            if (Boolean.TRUE) throw new IllegalStateException("mod type missing");
        }
    }

    @Test
    void aBridgeThatFailsToLinkFallsBackToTheConservativeOne() {
        // The detection reports C2ME for Forge as present, so the loader does try the resolved
        // bridge.
        DetectionResult detection = new DetectionResult(DetectionResult.Type.C2ME_FORGE, "c2me", "C2ME", "1.0", false, true);
        ModuleResolution resolution = new ModuleResolution(DetectionResult.Type.C2ME_FORGE, BridgeOfAnotherVersion.class.getName(), null);
        assertTrue(C2MERuntimeLoader.load(resolution, detection) instanceof ConservativeBridge);
    }
}
