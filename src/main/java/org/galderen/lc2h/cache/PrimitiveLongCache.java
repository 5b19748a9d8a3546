/*
 * Stores values under primitive long keys in a fastutil map wrapped for synchronized access, with
 * a compute-if-absent that caches only non-null results.
 */
package org.galderen.lc2h.cache;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.function.LongFunction;

/**
 * Primitive-keyed long cache to reduce boxing and map overhead for hot paths.
 */
public class PrimitiveLongCache<V> {
    private final Long2ObjectMap<V> map;
    private final int maxSize;

    public PrimitiveLongCache(int maxSize) {
        // Capacity is at least 1; it sizes the initial table and is reported by getMaxSize, but
        // put never evicts, so the map can grow past it.
        this.maxSize = Math.max(1, maxSize);
        this.map = Long2ObjectMaps.synchronize(new Long2ObjectOpenHashMap<>(this.maxSize));
    }

    public V get(long key) {
        return map.get(key);
    }

    public V put(long key, V value) {
        return map.put(key, value);
    }

    public V computeIfAbsent(long key, LongFunction<V> mappingFunction) {
        // Holding the map's lock across lookup, mapping call and put means concurrent callers of
        // this method compute a key once; a null result is not stored, so the next call computes
        // again.
        synchronized (map) {
            V v = map.get(key);
            if (v == null) {
                v = mappingFunction.apply(key);
                if (v != null) {
                    map.put(key, v);
                }
            }
            return v;
        }
    }

    public void clear() {
        map.clear();
    }

    public int size() {
        long size = map.size();
        return (size > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) size;
    }

    public int getMaxSize() {
        return maxSize;
    }
}
