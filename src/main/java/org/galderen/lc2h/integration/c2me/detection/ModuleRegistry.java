/*
 * Maps a detection type to the fully qualified name of the bridge class that should handle it;
 * class names are kept as strings and nothing is loaded here. Types without an entry, including
 * UNKNOWN, get the conservative fallback. When the detection has a display name, the returned
 * resolution carries it as the override.
 */
package org.galderen.lc2h.integration.c2me.detection;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class ModuleRegistry {

    /**
     * One entry per non-UNKNOWN type, each with a null override that applyOverride fills in per
     * call.
     */
    private static final List<ModuleResolution> RESOLUTIONS = new ArrayList<>();
    private static final ModuleResolution CONSERVATIVE_FALLBACK = new ModuleResolution(
            DetectionResult.Type.UNKNOWN,
            "org.galderen.lc2h.integration.c2me.runtime.ConservativeBridge",
            "C2ME (Conservative)"
    );

    static {
        RESOLUTIONS.add(new ModuleResolution(
                DetectionResult.Type.C2ME_FABRIC,
                "org.galderen.lc2h.integration.c2me.runtime.fabric.C2MEFabricBridge",
                null
        ));
        RESOLUTIONS.add(new ModuleResolution(
                DetectionResult.Type.C2ME_FORGE,
                "org.galderen.lc2h.integration.c2me.runtime.forge.C2MEForgeBridge",
                null
        ));
        RESOLUTIONS.add(new ModuleResolution(
                DetectionResult.Type.C2ME_SINYTRA,
                "org.galderen.lc2h.integration.c2me.runtime.sinytra.C2MESinytraBridge",
                null
        ));
    }

    private ModuleRegistry() {
    }

    /**
     * Example: the resource-fallback result (type UNKNOWN, name "C2ME namespace (resource)") gets
     * the ConservativeBridge class with that name as its override.
     */
    public static ModuleResolution resolve(DetectionResult detection) {
        Objects.requireNonNull(detection, "detection");
        Optional<ModuleResolution> direct = RESOLUTIONS.stream()
                .filter(resolution -> resolution.type() == detection.type())
                .findFirst();
        if (direct.isPresent()) {
            return applyOverride(detection, direct.get());
        }
        return applyOverride(detection, CONSERVATIVE_FALLBACK);
    }

    /**
     * Builds a new instance rather than changing the shared entries, so the constants keep their
     * own names.
     */
    private static ModuleResolution applyOverride(DetectionResult detection, ModuleResolution resolution) {
        if (detection.displayName().isEmpty()) {
            return resolution;
        }
        return new ModuleResolution(resolution.type(), resolution.bridgeClass(), detection.displayName().get());
    }

    /**
     * Returns the shared constant unchanged, with its own name "C2ME (Conservative)" and no
     * detection override.
     */
    public static ModuleResolution fallback() {
        return CONSERVATIVE_FALLBACK;
    }
}
