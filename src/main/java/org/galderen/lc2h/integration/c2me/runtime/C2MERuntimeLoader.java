/*
 * Turns a module resolution into a live C2MEBridge by loading the class it names and calling that
 * class's constructor that takes a DetectionResult. A null resolution, a blank name, a wrong type
 * or a reflective failure each yields a ConservativeBridge built from the same detection, rather
 * than passing the failure on to the caller.
 */
package org.galderen.lc2h.integration.c2me.runtime;

import java.lang.reflect.Constructor;

import org.galderen.lc2h.integration.c2me.api.C2MEBridge;
import org.galderen.lc2h.integration.c2me.detection.DetectionResult;
import org.galderen.lc2h.integration.c2me.detection.ModuleResolution;
import org.galderen.lc2h.logging.LCLogger;

/** Reflectively instantiates the bridge class named by the module resolution, falling back to ConservativeBridge. */
public final class C2MERuntimeLoader {
    private C2MERuntimeLoader() {
    }

    public static C2MEBridge load(ModuleResolution resolution, DetectionResult detection) {
        if (resolution == null) {
            return new ConservativeBridge(detection);
        }
        String bridgeClass = resolution.bridgeClass();
        if (bridgeClass == null || bridgeClass.isBlank()) {
            return new ConservativeBridge(detection);
        }
        try {
            // Class.forName also initializes the class it finds, so any static initializers in the
            // bridge run here.
            Class<?> bridgeType = Class.forName(bridgeClass);
            if (!C2MEBridge.class.isAssignableFrom(bridgeType)) {
                LCLogger.warn("C2MERuntimeLoader: class " + bridgeClass + " does not implement C2MEBridge; falling back");
                return new ConservativeBridge(detection);
            }
            @SuppressWarnings("unchecked")
            Class<? extends C2MEBridge> typed = (Class<? extends C2MEBridge>) bridgeType;
            // The bridge must declare a constructor with exactly one DetectionResult parameter,
            // and setAccessible lets that constructor be non-public.
            Constructor<? extends C2MEBridge> ctor = typed.getDeclaredConstructor(DetectionResult.class);
            ctor.setAccessible(true);
            return ctor.newInstance(detection);
        } catch (ReflectiveOperationException | LinkageError exception) {
            LCLogger.warn("C2MERuntimeLoader: failed to load bridge " + bridgeClass + ": " + exception.getMessage());
            return new ConservativeBridge(detection);
        }
    }
}
