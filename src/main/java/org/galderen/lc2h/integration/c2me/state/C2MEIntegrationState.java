/*
 * Process-wide singleton holding the detection result, module resolution, enabled flag and bridge
 * that the handoff and hook classes read. configure swaps all four in one locked step. reset and
 * shutdown restore the defaults: UNKNOWN detection, a resolution naming ConservativeBridge, the
 * flag off, and a ConservativeBridge. Every accessor is synchronized on the instance, so a read
 * never interleaves with a configure in progress.
 */
package org.galderen.lc2h.integration.c2me.state;

import java.util.Objects;
import java.util.Optional;

import org.galderen.lc2h.integration.c2me.api.C2MEBridge;
import org.galderen.lc2h.integration.c2me.api.C2MEIntegrationContext;
import org.galderen.lc2h.integration.c2me.detection.DetectionResult;
import org.galderen.lc2h.integration.c2me.detection.ModuleResolution;
import org.galderen.lc2h.integration.c2me.runtime.ConservativeBridge;

/** Holds the current detection result, module resolution, enabled flag and bridge. */
public final class C2MEIntegrationState implements C2MEIntegrationContext {
    private static final C2MEIntegrationState INSTANCE = new C2MEIntegrationState();

    private DetectionResult detection = new DetectionResult(DetectionResult.Type.UNKNOWN, null, null, null, false, false);
    /**
     * The default resolution names ConservativeBridge by its class name, so passing it to
     * C2MERuntimeLoader.load would build a ConservativeBridge through reflection.
     */
    private ModuleResolution resolution = new ModuleResolution(DetectionResult.Type.UNKNOWN, "org.galderen.lc2h.integration.c2me.runtime.ConservativeBridge", null);
    private boolean enabled = false;
    private C2MEBridge bridge = new ConservativeBridge(detection);

    private C2MEIntegrationState() {
    }

    public static C2MEIntegrationState get() {
        return INSTANCE;
    }

    public synchronized void configure(DetectionResult detection,
                                       ModuleResolution resolution,
                                       boolean enabled,
                                       C2MEBridge bridge) {
        this.detection = Objects.requireNonNull(detection, "detection");
        this.resolution = Objects.requireNonNull(resolution, "resolution");
        this.enabled = enabled;
        this.bridge = Objects.requireNonNull(bridge, "bridge");
    }

    /**
     * These values must stay in step with the field initializers above, since both define the
     * default state.
     */
    public synchronized void reset() {
        detection = new DetectionResult(DetectionResult.Type.UNKNOWN, null, null, null, false, false);
        resolution = new ModuleResolution(DetectionResult.Type.UNKNOWN, "org.galderen.lc2h.integration.c2me.runtime.ConservativeBridge", null);
        enabled = false;
        bridge = new ConservativeBridge(detection);
    }

    @Override
    public synchronized boolean isDetected() {
        return detection.isPresent();
    }

    @Override
    public synchronized Optional<String> detectedName() {
        return detection.displayName();
    }

    @Override
    public synchronized Optional<String> detectedVersion() {
        return detection.version();
    }

    @Override
    public synchronized boolean hasChunkSystemRewrite() {
        return detection.chunkSystemPresent();
    }

    @Override
    public synchronized boolean hasSchedulerAPI() {
        return detection.schedulerApiPresent();
    }

    @Override
    public synchronized boolean isEnabled() {
        // The flag and the bridge must both agree. For example, enabled set to true with a
        // C2MEFabricBridge whose detection lacks the scheduler API gives false, and the default
        // ConservativeBridge always gives false.
        return enabled && bridge.isActive();
    }

    @Override
    public synchronized C2MEBridge bridge() {
        return bridge;
    }

    public synchronized DetectionResult detection() {
        return detection;
    }

    public synchronized ModuleResolution resolution() {
        return resolution;
    }

    public synchronized void shutdown() {
        // The old bridge is shut down before reset replaces it, so its shutdown runs while it is
        // still the current bridge.
        bridge.shutdown();
        reset();
    }
}
