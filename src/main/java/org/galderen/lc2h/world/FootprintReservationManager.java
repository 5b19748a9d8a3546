package org.galderen.lc2h.world;

import java.util.concurrent.ConcurrentHashMap;

import org.galderen.lc2h.config.MultithreadingConfig;

/**
 * Short-lived position reservations with millisecond expiry, shared across threads.
 */
public class FootprintReservationManager {
    private static final java.util.Map<Long, Long> reservations = new ConcurrentHashMap<>();
    private static final long TTL_TICKS = MultithreadingConfig.FOOTPRINT_RESERVATION_TICKS;

    private static long packKey(int x, int y, int z) {
        // x fills the high 32 bits and z the low 32; y is XORed in, so distinct positions can
        // share a key.
        long key = ((long) (x & 0xFFFFFFFFL) << 32) | (long) (z & 0xFFFFFFFFL);
        return key ^ y;
    }

    public static void reserve(int x, int y, int z) {
        long k = packKey(x, y, z);
        // Ticks are converted at 50 ms each, e.g. 40 ticks expire 2000 ms from now.
        reservations.put(k, System.currentTimeMillis() + (TTL_TICKS * 50L));
    }

    public static boolean isReserved(int x, int y, int z) {
        long k = packKey(x, y, z);
        Long expire = reservations.get(k);
        if (expire == null) return false;
        // Expired entries are dropped lazily on lookup as well as by prune.
        if (expire < System.currentTimeMillis()) {
            reservations.remove(k);
            return false;
        }
        return true;
    }

    public static void prune() {
        long now = System.currentTimeMillis();
        // Removing while iterating is allowed because the map is a ConcurrentHashMap.
        for (java.util.Map.Entry<Long, Long> e : reservations.entrySet()) {
            if (e.getValue() < now) reservations.remove(e.getKey());
        }
    }
}
