/*
 * Caches one value per key for a fixed time and caps how many keys it holds. When a new key pushes
 * the count past the cap, one entry is evicted.
 */
package org.galderen.lc2h.core.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

public final class BoundedTTLCache<K, V> {

    private static final class Entry<V> {
        final V value;
        final long expiry;

        Entry(V v, long expiry) {
            this.value = v;
            this.expiry = expiry;
        }
    }

    private final ConcurrentHashMap<K, Entry<V>> map = new ConcurrentHashMap<>();
    private final int maxSize;
    private final long ttlMs;
    private final LongAdder size = new LongAdder();

    public BoundedTTLCache(int maxSize, long ttlMs) {
        this.maxSize = Math.max(1, maxSize);
        // A size or lifetime below 1 becomes 1.
        this.ttlMs = Math.max(1, ttlMs);
    }

    public V getOrCompute(K key, Supplier<V> supplier) {
        Entry<V> e = map.get(key);
        long now = System.currentTimeMillis();
        // An entry stays fresh while its expiry is later than now. Stored at t=1000 with ttlMs
        // 500, it is served through t=1499 and recomputed at t=1500.
        if (e != null && e.expiry > now) {
            return e.value;
        }
        // The supplier runs outside any lock, so two callers missing the same key may both
        // compute, and the later put wins.
        V v = supplier.get();
        Entry<V> ne = new Entry<>(v, now + ttlMs);
        // Only a brand-new key grows the count; replacing an expired entry leaves it unchanged.
        if (map.put(key, ne) == null) {
            size.increment();
            if (size.sum() > maxSize) {
                evictOne();
            }
        }
        return v;
    }

    // Removes the first entry found in iteration order
    private void evictOne() {

        for (Map.Entry<K, Entry<V>> en : map.entrySet()) {
            // The two-argument remove succeeds only if the entry is unchanged. An entry replaced
            // meanwhile is skipped and the next one tried.
            if (map.remove(en.getKey(), en.getValue())) {
                size.add(-1);
                return;
            }
        }
    }
}
