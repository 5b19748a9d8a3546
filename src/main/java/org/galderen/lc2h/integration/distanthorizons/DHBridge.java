/*
 * Offers an LOD hint to Distant Horizons by reflectively calling acceptLOD(Level, LODData) on its
 * consumer class, but only when the detector reports the mod present. Null arguments and a missing
 * class are dropped silently; other failures are logged at debug level.
 */
package org.galderen.lc2h.integration.distanthorizons;

import java.lang.reflect.Method;

import net.minecraft.world.level.Level;

import org.galderen.lc2h.lod.LODData;
import org.galderen.lc2h.logging.LCLogger;

public final class DHBridge {
    private DHBridge() {}

    public static void deliverHint(Level level, LODData data) {
        if (level == null || data == null) return;
        try {
            if (!DistantHorizonsDetector.isPresent()) return;
            try {
                Class<?> bridgeClass = Class.forName("com.distanthorizons.bridge.LODConsumer");
                Method m = bridgeClass.getMethod("acceptLOD", Level.class, LODData.class);
                // Invoked with a null receiver, so acceptLOD must be static.
                m.invoke(null, level, data);
                return;
            } catch (ClassNotFoundException cnf) {
                return;
            }
        } catch (Throwable t) {
            if (LCLogger.isDebugEnabled()) LCLogger.debug("DHBridge: failed to deliver hint: " + t.getMessage());
        }
    }
}
