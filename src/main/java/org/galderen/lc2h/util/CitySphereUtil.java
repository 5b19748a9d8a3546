/*
 * Asks the Lost Cities mod, located by reflection at run time, whether a chunk lies in a city
 * sphere. intersectsWithCitySphere reads the static api field, builds a ChunkPos and fetches the
 * chunk info, then tries four answers in turn: the info's own intersectsWithCitySphere,
 * isInSphere, the sphere's center and radius tested by intersectChunkWithSphere, and an isCity
 * flag. The first two return their value whether true or false; the last two only return true and
 * otherwise fall through. A failure while fetching the api or info returns false; a failure inside
 * one answer moves on to the next.
 */
package org.galderen.lc2h.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;

import org.galderen.lc2h.debug.DebugInfo;

// Bridge helpers for querying Lost Cities city spheres via its public API without compile-time dependency.
public class CitySphereUtil {

    // Returns true if the chunk intersects any active city sphere according to Lost Cities API.
    public static boolean intersectsWithCitySphere(LevelAccessor world, int chunkX, int chunkZ) {
        // Counted first, so every call is a check in DebugInfo, including ones that return false
        // early; each true result is also counted as a hit.
        try { DebugInfo.incSphereCheck(); } catch (Throwable ignored) {}
        try {
            Class<?> lcClass = Class.forName("mcjty.lostcities.api.LostCities");
            Field apiField = lcClass.getField("api");
            // Static field, so it is read with a null target; a null api returns false before any
            // answer is tried.
            Object api = apiField.get(null);
            if (api == null) return false;

            Class<?> ilc = Class.forName("mcjty.lostcities.api.ILostCities");
            Class<?> chunkPosClass = Class.forName("net.minecraft.world.level.ChunkPos");
            // ChunkPos is also built reflectively from chunkX and chunkZ to match the parameter
            // type getChunkInfo is looked up with.
            Object chunkPosObj = chunkPosClass.getConstructor(int.class, int.class).newInstance(chunkX, chunkZ);

            Method getChunkInfo = ilc.getMethod("getChunkInfo", chunkPosClass);
            Object info = getChunkInfo.invoke(api, chunkPosObj);
            if (info == null) return false;

            // Prefer intersectsWithCitySphere() on the info object if present.
            try {
                Method m = info.getClass().getMethod("intersectsWithCitySphere");
                Object r = m.invoke(info);
                // A result that is not a Boolean, such as null, falls through to the next answer.
                if (r instanceof Boolean) {
                    boolean b = (Boolean) r; if (b) { try { DebugInfo.incSphereHit(); } catch (Throwable ignored) {} } return b;
                }
            } catch (Throwable ignored) {
            }

            // Fallback: isInSphere()
            try {
                Method m = info.getClass().getMethod("isInSphere");
                Object r = m.invoke(info);
                if (r instanceof Boolean) {
                    boolean b = (Boolean) r; if (b) { try { DebugInfo.incSphereHit(); } catch (Throwable ignored) {} } return b;
                }
            } catch (Throwable ignored) {
            }

            // Manual intersection using sphere center + radius
            try {
                Method m = info.getClass().getMethod("getCitySphere");
                Object sphere = m.invoke(info);
                if (sphere != null) {
                    Boolean enabled = callBool(sphere, "isEnabled");
                    // A disabled sphere, a missing radius or a center that is not a BlockPos skips
                    // to the isCity check, as does a miss.
                    if (enabled != null && enabled) {
                        Float radius = callFloat(sphere, "getRadius");
                        Object centerObj = callAny(sphere, "getCenterPos");
                        if (radius != null && centerObj instanceof BlockPos) {
                            boolean hit = intersectChunkWithSphere(chunkX, chunkZ, radius, (BlockPos)centerObj);
                            if (hit) { try { DebugInfo.incSphereHit(); } catch (Throwable ignored) {} return true; }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }

            // Last resort: treat an exposed "isCity" flag as a hit
            try {
                Method isCity = info.getClass().getMethod("isCity");
                Object r = isCity.invoke(info);
                if (r instanceof Boolean && (Boolean) r) { try { DebugInfo.incSphereHit(); } catch (Throwable ignored) {} return true; }
            } catch (Throwable ignored) {
            }
        } catch (Throwable t) {
            return false; // if API not available, simply do not imply city-sphere intersection
        }
        try { Class.forName("net.minecraft.world.level.ChunkPos"); } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Works in x and z only; y of the center is ignored. The chunk covers blocks chunkX*16 to
     * chunkX*16+15, so chunkX=2 spans 32..47 and chunkX=-1 spans -16..-1.
     */
    private static boolean intersectChunkWithSphere(int chunkX, int chunkZ, float radius, BlockPos center) {
        int minX = chunkX << 4;
        int maxX = minX + 15;
        int minZ = chunkZ << 4;
        int maxZ = minZ + 15;
        int cx = center.m_123341_();
        int cz = center.m_123343_();
        // Squared distances are compared, so no square root is needed.
        float r2 = radius * radius;

        // Check chunk corners quickly
        int[][] corners = new int[][] {
                {minX, minZ}, {minX, maxZ}, {maxX, minZ}, {maxX, maxZ}
        };
        for (int[] c : corners) {
            int dx = c[0] - cx; int dz = c[1] - cz;
            // Example: center (0,0), radius 10, chunk (0,0): corner (0,0) has squared distance 0,
            // at most 100, so it is a hit.
            if ((dx*dx + dz*dz) <= r2) return true;
        }
        // The square's point nearest the center decides when the circle reaches an edge between
        // two corners.
        int ex = Math.max(minX, Math.min(cx, maxX)) - cx;
        // Example: center (40,8), radius 10, chunk (1,0) spanning x 16..31: the nearest corners
        // are at squared distances 145 and 130, both over 100, but the clamped point (31,8) is 81
        // away, so the circle crosses the edge.
        int ez = Math.max(minZ, Math.min(cz, maxZ)) - cz;
        if ((ex*ex + ez*ez) <= r2) return true;
        // If center inside chunk bounds
        if (cx >= minX && cx <= maxX && cz >= minZ && cz <= maxZ) return true;
        return false;
    }

    /**
     * Returns null for a missing method, a thrown exception or a non-Boolean result; the caller
     * treats null as not enabled.
     */
    private static Boolean callBool(Object target, String name) {
        try {
            Object r = target.getClass().getMethod(name).invoke(target);
            return (r instanceof Boolean) ? (Boolean) r : null;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Any Number is accepted and converted, so an Integer 12 becomes 12.0f; anything else gives
     * null.
     */
    private static Float callFloat(Object target, String name) {
        try {
            Object r = target.getClass().getMethod(name).invoke(target);
            return (r instanceof Number) ? ((Number) r).floatValue() : null;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Null on any failure, which the caller's BlockPos check then rejects.
     */
    private static Object callAny(Object target, String name) {
        try { return target.getClass().getMethod(name).invoke(target); } catch (Throwable ignored) { return null; }
    }
}
