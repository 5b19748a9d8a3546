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
        // x fills the high 26 bits, z the next 26 and y the low 12, as block positions are packed,
        // so every position inside the world limits has its own key.
        return ((x & 0x3FFFFFFL) << 38) | ((z & 0x3FFFFFFL) << 12) | (y & 0xFFFL);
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
        // Expired entries are dropped lazily on lookup as well as by prune; only the expired entry
        // is removed, not a fresh reservation made meanwhile.
        if (expire < System.currentTimeMillis()) {
            reservations.remove(k, expire);
            return false;
        }
        return true;
    }

    public static void prune() {
        long now = System.currentTimeMillis();
        // Removing while iterating is allowed because the map is a ConcurrentHashMap.
        for (java.util.Map.Entry<Long, Long> e : reservations.entrySet()) {
            if (e.getValue() < now) reservations.remove(e.getKey(), e.getValue());
        }
    }
}
