/*
 * Keeps LOD hint tags for a world as saved data, keyed by "dimension:chunkX:chunkZ" strings.
 * get(Level) finds the level's data storage through reflective calls and loads or creates the
 * manager saved under DATA_NAME. loadFromTag and m_7176_ read and write the same "entries"
 * compound. put and remove change the raw tag store, keep the decoded LRU cache in step and then
 * request a dirty mark. getLODData reads through the cache and fills it on a miss.
 */
package org.galderen.lc2h.lod;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.galderen.lc2h.logging.LCLogger;
import org.galderen.lc2h.worldgen.CityChunkSpawnProtector;

public class LODManager extends SavedData {
    /**
     * Raw tags by key: the map that is saved and loaded, and the one read when the cache misses.
     */
    private final Map<String, CompoundTag> store = new ConcurrentHashMap<>();
    /**
     * Set while scheduleDirty runs; a call that finds it set returns at once.
     */
    private volatile boolean dirtyScheduled = false;
    
    private static final int RECENT_CACHE_MAX = 2048;
    /**
     * Access-ordered LinkedHashMap acts as an LRU: reads refresh an entry, and adding the 2049th
     * entry evicts the least recently used. Each manager has its own, so a world opened later in
     * the same game never sees another world's entries.
     */
    private final Map<String, LODData> recentCache = Collections.synchronizedMap(new LinkedHashMap<String, LODData>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, LODData> eldest) {
            return size() > RECENT_CACHE_MAX;
        }
    });

    /**
     * Key under which this manager is loaded and saved; changing it leaves hints saved under the
     * old key unread.
     */
    private static final String DATA_NAME = "lcmultithreaded_lod_v1";

    /**
     * Logs a warning and returns null when no storage is found or loading fails, so callers must
     * check the result.
     */
    public static LODManager get(Level level) {
        try {
            DimensionDataStorage storage = null;
            try {
                // First try the level's own data storage accessor.
                Method m = level.getClass().getMethod("m_8895_");
                Object o = m.invoke(level);
                if (o instanceof DimensionDataStorage) storage = (DimensionDataStorage) o;
            } catch (NoSuchMethodException nsme) {
                // When the level class lacks that accessor, go through its server and use the
                // storage of the first level in the server's list that yields one.
                try {
                    Method getServer = level.getClass().getMethod("m_7654_");
                    Object server = getServer.invoke(level);
                    if (server != null) {
                        Method getAllLevels = server.getClass().getMethod("m_129785_");
                        Object levels = getAllLevels.invoke(server);
                        if (levels instanceof Iterable) {
                            for (Object lv : (Iterable<?>) levels) {
                                try {
                                    Method ds = lv.getClass().getMethod("m_8895_");
                                    Object o = ds.invoke(lv);
                                    if (o instanceof DimensionDataStorage) {
                                        storage = (DimensionDataStorage) o;
                                        break;
                                    }
                                } catch (Throwable ignored) {}
                            }
                        }
                    }
                } catch (Throwable ignored) {}
            }

            if (storage == null) {
                LCLogger.warn("LODManager: could not obtain DimensionDataStorage for level");
                return null;
            }

            try {
                // Loads the saved compound through loadFromTag, or builds an empty manager, under
                // DATA_NAME.
                return storage.m_164861_((CompoundTag nbt) -> loadFromTag(nbt), LODManager::new, DATA_NAME);
            } catch (NoSuchMethodError | IllegalArgumentException nsme) {
                // If that call fails with NoSuchMethodError or IllegalArgumentException, look up a
                // method named computeIfAbsent taking the same three arguments and invoke it
                // reflectively.
                try {
                    Method m = storage.getClass().getMethod("computeIfAbsent", Function.class, Supplier.class, String.class);
                    return (LODManager) m.invoke(storage, (Function<CompoundTag, SavedData>) (CompoundTag nbt) -> loadFromTag(nbt), (Supplier<SavedData>) LODManager::new, DATA_NAME);
                } catch (Throwable t) {
                    LCLogger.warn("LODManager: computeIfAbsent reflection failed: " + t.getMessage());
                    return null;
                }
            }
        } catch (Throwable t) {
            LCLogger.warn("LODManager: failed to access SavedData: " + t.getMessage());
            return null;
        }
    }

    private LODManager() {}

    /**
     * Copies each child of "entries" into the store; the cache stays empty until reads or puts
     * fill it. A failure part way is logged, and the manager keeps whatever was copied before it.
     */
    private static LODManager loadFromTag(CompoundTag tag) {
        LODManager m = new LODManager();
        try {
            if (tag != null && tag.m_128441_("entries")) {
                CompoundTag entries = tag.m_128469_("entries");
                for (String k : entries.m_128431_()) {
                    m.store.put(k, entries.m_128469_(k));
                }
            }
        } catch (Throwable t) {
            LCLogger.warn("LODManager: failed to load from tag: " + t.getMessage());
        }
        return m;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag entries = new CompoundTag();
        for (Map.Entry<String, CompoundTag> e : store.entrySet()) {
            entries.m_128365_(e.getKey(), e.getValue());
        }
        tag.m_128365_("entries", entries);
        return tag;
    }

    /**
     * A null key or value is ignored. The tag is stored even if it cannot be decoded; only a tag
     * that decodes updates the cache.
     */
    public void put(String key, CompoundTag value) {
        if (key == null || value == null) return;
        store.put(key, value);
        try {
            org.galderen.lc2h.lod.LODData d = org.galderen.lc2h.lod.LODData.fromTag(value);
            if (d != null) recentCache.put(key, d);
        } catch (Throwable ignored) {}
        scheduleDirty();
    }

    /**
     * Reads the raw store only, bypassing the decoded cache.
     */
    public CompoundTag get(String key) {
        return this.store.get(key);
    }

    /**
     * Drops the key from both maps, so getLODData cannot return a cached copy afterwards.
     */
    public void remove(String key) {
        this.store.remove(key);
        recentCache.remove(key);
        scheduleDirty();
    }

    /**
     * Returns null for a null level or when the key has no stored tag; a stored tag that fails to
     * decode also gives null and is not cached.
     */
    public org.galderen.lc2h.lod.LODData getLODData(Level level, int chunkX, int chunkZ) {
        if (level == null) return null;
        // The same dimension id as LODProducer.publishHint uses for the stored key.
        String dim = CityChunkSpawnProtector.normalizeDimensionIdPublic(level);
        // Example: chunk (3, -2) in the overworld gives "overworld:3:-2".
        String key = dim + ":" + chunkX + ":" + chunkZ;
        try {
            // A hit is returned without touching the store and moves the entry to the most
            // recently used end.
            org.galderen.lc2h.lod.LODData cached = recentCache.get(key);
            if (cached != null) return cached;
        } catch (Throwable ignored) {}
        CompoundTag t = this.get(key);
        if (t == null) return null;
        org.galderen.lc2h.lod.LODData d = org.galderen.lc2h.lod.LODData.fromTag(t);
        if (d != null) {
            try { recentCache.put(key, d); } catch (Throwable ignored) {}
        }
        return d;
    }

    /**
     * With a server available, the dirty mark is queued onto the server thread; with none, or if
     * reaching the server throws, it is made directly on the calling thread.
     */
    private void scheduleDirty() {
        if (dirtyScheduled) return;
        dirtyScheduled = true;
        try {
            try {
                MinecraftServer server = LCLogger.getServer();
                if (server != null) {
                    server.execute(() -> {
                        try { m_77762_(); } finally { dirtyScheduled = false; }
                    });
                    return;
                }
            } catch (Throwable ignored) {}

            m_77762_();
        } finally {
            dirtyScheduled = false;
        }
    }
}
