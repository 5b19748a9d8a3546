/*
 * Wraps a size-bounded Caffeine cache when one can be built, and otherwise a ConcurrentHashMap
 * with its own eviction, behind one get/put/compute interface that counts hits and misses. Which
 * backend an instance uses is fixed in the constructor, and every method branches on whether
 * caffeineCache is null. For the instance named "BuildingInfo" with ChunkCoord keys, misses fall
 * back to PrecomputedDataSpillStore, and computed or persisted PrecomputedData values are written
 * to it. put refuses values whose class name looks like a chunk object, and evictAroundChunk drops
 * ChunkCoord entries outside a square around a chunk.
 */
package org.galderen.lc2h.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;

import org.galderen.lc2h.data.PrecomputedData;
import org.galderen.lc2h.data.PrecomputedDataSpillStore;
import org.galderen.lc2h.logging.LCLogger;
import org.galderen.lc2h.util.ChunkCoord;

/**
 * Thread-safe cache implementation with size limits and eviction
 * Uses Caffeine when available, otherwise a bounded ConcurrentHashMap
 */
public class ThreadSafeCache<K, V> {

    /**
     * Null when this instance uses the map; the map is allocated either way but only read or
     * written when this is null.
     */
    private final Cache<K, V> caffeineCache;
    private final ConcurrentHashMap<K, V> fallbackCache;
    private final int maxSize;
    private final LongAdder hits = new LongAdder();
    private final LongAdder misses = new LongAdder();
    private final String name;
    /**
     * Looks up the Caffeine class file as a resource, which detects a missing library without
     * loading the class.
     */
    private static final boolean CAFFEINE_RESOURCE_PRESENT =
        ThreadSafeCache.class.getClassLoader().getResource("com/github/benmanes/caffeine/cache/Caffeine.class") != null;
    /**
     * Shared by all instances: the first construction tries Caffeine and logs on failure, and once
     * any attempt fails every later instance uses the map.
     */
    private static volatile boolean CAFFEINE_INIT_ATTEMPTED = false;
    private static volatile boolean CAFFEINE_INIT_FAILED = false;
    private static final Object CAFFEINE_INIT_LOCK = new Object();

    public ThreadSafeCache(String name, int maxSize) {
        this.name = name;
        this.maxSize = maxSize;
        this.fallbackCache = new ConcurrentHashMap<>(maxSize);
        Cache<K, V> cache = null;
        if (CAFFEINE_RESOURCE_PRESENT) {
            // The lock keeps two caches built at the same moment from both taking the
            // first-attempt branch, so the warning is logged at most once.
            synchronized (CAFFEINE_INIT_LOCK) {
                if (!CAFFEINE_INIT_ATTEMPTED) {
                    CAFFEINE_INIT_ATTEMPTED = true;
                    try {
                        // A non-positive maxSize is raised to 1 for Caffeine, while the map
                        // eviction compares against the raw value.
                        cache = Caffeine.newBuilder()
                                .maximumSize(Math.max(1, maxSize))
                                .build();
                    } catch (Throwable t) {
                        CAFFEINE_INIT_FAILED = true;
                        LCLogger.warn("Caffeine cache init failed once, falling back to ConcurrentHashMap. " +
                                "To enable Caffeine, add the Caffeine dependency to the runtime classpath.");
                        cache = null;
                    }
                } else if (!CAFFEINE_INIT_FAILED) {
                    try {
                        cache = Caffeine.newBuilder()
                                .maximumSize(Math.max(1, maxSize))
                                .build();
                    } catch (Throwable t) {
                        // A failure after a successful first attempt also switches later instances
                        // to the map, without a log line.
                        CAFFEINE_INIT_FAILED = true;
                        cache = null;
                    }
                }
            }
        } else {
            cache = null;
        }
        this.caffeineCache = cache;
    }

    public V get(K key) {
        V value = null;
        if (caffeineCache != null) {
            value = caffeineCache.getIfPresent(key);
        } else {
            value = fallbackCache.get(key);
        }
        // Only non-null lookups count as hits; every other path below, including a successful disk
        // load, counts as a miss.
        if (value != null) {
            hits.increment();
            return value;
        }

        // Cache miss: attempt to load from disk spill if this cache stores PrecomputedData for ChunkCoord keys
        misses.increment();
        try {
            // The disk fallback applies only to the cache named "BuildingInfo" with ChunkCoord
            // keys; other caches return null straight away.
            if (!"BuildingInfo".equals(name)) return null;
            if (!(key instanceof ChunkCoord)) return null;

            org.galderen.lc2h.data.PrecomputedData pd = PrecomputedDataSpillStore.get((ChunkCoord) key);
            if (pd == null) return null;

            V v = (V) pd;
            // populate in-memory cache for faster subsequent access
            put(key, v);
            return v;
        } catch (Throwable t) {
            if (LCLogger.isDebugEnabled()) {
                LCLogger.debug("Disk load failed for cache " + name + ": " + t.getMessage());
            }
            return null;
        }
    }

    public V put(K key, V value) {
        // Guard: avoid storing chunk-like objects (LevelChunk/ChunkAccess) in caches which can leak memory
        if (value != null) {
            try {
                String cn = value.getClass().getName();
                // Matching is by substring of the runtime class name; a blocked value is dropped
                // and null is returned, the same result a stored value gives on the Caffeine path.
                if (cn.contains("net.minecraft.world.level.chunk") || cn.contains("ChunkAccess") || cn.contains("LevelChunk")) {
                    if (LCLogger.isDebugEnabled()) {
                        LCLogger.debug("Blocked storing chunk-like object in cache " + name + "; key=" + key);
                    }
                    return null;
                }
            } catch (Throwable e) { }
        }

        if (caffeineCache != null) {
            // Caffeine enforces maximumSize itself; this path returns null rather than the
            // previous value.
            caffeineCache.put(key, value);
            return null;
        }

        // Fallback: simple eviction policy (remove a share of entries if at capacity)
        if (fallbackCache.mappingCount() >= maxSize) {
            // Runs before the insert, so a put at capacity first makes room.
            evictOldEntries();
        }
        return fallbackCache.put(key, value);
    }

    // Persist a value to disk as well as the in-memory cache
    public V putAndPersist(K key, V value) {
        // The in-memory put happens first, and its result is returned even if the disk write then
        // fails.
        V prev = put(key, value);
        try {
            // Only BuildingInfo entries that are PrecomputedData under ChunkCoord keys reach disk;
            // for other caches this behaves like put.
            if (("BuildingInfo").equals(name) && key instanceof ChunkCoord && value instanceof org.galderen.lc2h.data.PrecomputedData) {
                PrecomputedDataSpillStore.put((ChunkCoord) key, (org.galderen.lc2h.data.PrecomputedData) value);
            }
        } catch (Throwable t) {
            LCLogger.warn("Failed to persist cache entry for " + name + ": " + t.getMessage());
        }
        return prev;
    }

    public V computeIfAbsent(K key, Function<K, V> mappingFunction) {
        try {
            if (caffeineCache != null) {
                // Use Caffeine's get(key, loader) and persist the loaded value when computed
                return caffeineCache.get(key, k -> {
                    V computed = mappingFunction.apply(k);
                    try {
                        if (computed != null && ("BuildingInfo").equals(name)
                                && k instanceof ChunkCoord && computed instanceof org.galderen.lc2h.data.PrecomputedData) {
                            PrecomputedDataSpillStore.put((ChunkCoord) k, (org.galderen.lc2h.data.PrecomputedData) computed);
                        }
                    } catch (Throwable t) {
                        LCLogger.warn("Failed to persist cache entry in computeIfAbsent for " + name + ": " + t.getMessage());
                    }
                    return computed;
                });
            }

            // Fallback ConcurrentHashMap: use computeIfAbsent and persist if present after compute
            return fallbackCache.computeIfAbsent(key, k -> {
                V computed = mappingFunction.apply(k);
                try {
                    if (computed != null && ("BuildingInfo").equals(name)
                            && k instanceof ChunkCoord && computed instanceof org.galderen.lc2h.data.PrecomputedData) {
                        PrecomputedDataSpillStore.put((ChunkCoord) k, (org.galderen.lc2h.data.PrecomputedData) computed);
                    }
                } catch (Throwable t) {
                    LCLogger.warn("Failed to persist cache entry in computeIfAbsent for " + name + ": " + t.getMessage());
                }
                return computed;
            });
        } catch (RuntimeException re) {
            throw re;
        }
    }

    public void clear() {
        // Hit and miss counters are not reset; they keep accumulating across clears.
        if (caffeineCache != null) {
            caffeineCache.invalidateAll();
        } else {
            fallbackCache.clear();
        }
        if (LCLogger.isDebugEnabled()) {
            LCLogger.debug("Cleared cache: " + name);
        }
    }

    public int size() {
        if (caffeineCache != null) {
            try {
                // Caffeine's count is an estimate; if it throws, the map's count is returned, and
                // the map is empty whenever Caffeine is in use.
                long s = caffeineCache.estimatedSize();
                return (s > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) s;
            } catch (Throwable ignored) {
            }
        }
        long m = fallbackCache.mappingCount();
        return (m > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) m;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public double getHitRate() {
        long totalRequests = hits.sum() + misses.sum();
        // With 3 hits and 1 miss this gives 0.75; before any lookup it returns 0.0 instead of
        // dividing by zero.
        return totalRequests == 0 ? 0.0 : (double) hits.sum() / totalRequests;
    }

    public long getHits() {
        return hits.sum();
    }

    public long getMisses() {
        return misses.sum();
    }

    public void logStats() { }

    private void evictOldEntries() {
        long current = fallbackCache.mappingCount();
        // Eviction starts only above 80% of capacity: with maxSize 1000 and 1000 entries it
        // removes max(1, 200) = 200 keys, and the pending put then makes 801.
        if (current > (long) maxSize * 0.8) {
            int toRemove = (int) Math.max(1, current * 0.2);
            int removed = 0;
            // Keys are taken in the map's iteration order, which follows key hashes rather than
            // insertion time; a key already removed by another thread does not count toward
            // toRemove.
            Iterator<K> it = fallbackCache.keySet().iterator();
            while (removed < toRemove && it.hasNext()) {
                K key = it.next();
                if (fallbackCache.remove(key) != null) {
                    removed++;
                }
            }
        }
    }

    /**
     * Evict entries whose ChunkCoord lies outside the radius around the provided center
     */
    public void evictAroundChunk(ChunkCoord center, int radius) {
        // Keys are collected first and invalidated afterwards rather than removed during
        // iteration. Entries whose key is not a ChunkCoord, or is of another dimension than the
        // center, are kept. The kept area is a square:
        // radius 2 keeps the 5x5 chunks around the center, and a negative radius removes every
        // ChunkCoord entry.
        if (caffeineCache != null) {
            Iterator<Map.Entry<K, V>> it = caffeineCache.asMap().entrySet().iterator();
            List<K> toRemove = new ArrayList<>();
            while (it.hasNext()) {
                Map.Entry<K, V> e = it.next();
                if (e.getKey() instanceof ChunkCoord) {
                    ChunkCoord coord = (ChunkCoord) e.getKey();
                    if (!java.util.Objects.equals(coord.dimension(), center.dimension())) continue;
                    int dx = Math.abs(coord.chunkX() - center.chunkX());
                    int dz = Math.abs(coord.chunkZ() - center.chunkZ());
                    // Example: center (10, 10) with radius 2 keeps x and z from 8 to 12, while
                    // (13, 10) has dx 3 and is removed.
                    if (dx <= radius && dz <= radius) {
                        continue; // keep
                    }
                    toRemove.add(e.getKey());
                }
            }
            toRemove.forEach(k -> caffeineCache.invalidate(k));
        } else {
            // Fallback ConcurrentHashMap eviction
            if (fallbackCache.isEmpty()) return;
            // Peek a key to see if it's a ChunkCoord
            Iterator<K> it = fallbackCache.keySet().iterator();
            if (!it.hasNext()) return;
            // Only the first key the iterator yields is tested: if it is not a ChunkCoord, nothing
            // is evicted, even when other keys are ChunkCoords.
            K sampleKey = it.next();
            if (!(sampleKey instanceof ChunkCoord)) return;

            // Returns true for entries outside the square; ConcurrentHashMap iteration is weakly
            // consistent, so entries added during the sweep may or may not be checked.
            fallbackCache.entrySet().removeIf(entry -> {
                if (entry.getKey() instanceof ChunkCoord) {
                    ChunkCoord coord = (ChunkCoord) entry.getKey();
                    if (!java.util.Objects.equals(coord.dimension(), center.dimension())) return false;
                    int dx = Math.abs(coord.chunkX() - center.chunkX());
                    int dz = Math.abs(coord.chunkZ() - center.chunkZ());
                    return dx > radius || dz > radius;
                }
                return false;
            });
        }
    }
}
