/*
 * Keeps precomputed per-chunk data in a bounded in-memory LRU map backed by one binary file per
 * chunk in a cache directory under the world folder. init must run first: it resolves the
 * directory and sets the flag that every other public method checks. put stores in memory and
 * hands the disk write to a single daemon thread, and get falls back to reading that file and
 * promotes the result into memory. After each write, and once after init, the total size of the
 * cache files is checked and the oldest files are deleted. shutdown stops the writer thread and
 * clears memory but keeps the files for the next session.
 */
package org.galderen.lc2h.data;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Pattern;

import org.galderen.lc2h.logging.LCLogger;
import org.galderen.lc2h.util.ChunkCoord;

public final class PrecomputedDataSpillStore {

    /**
     * Once the map holds more than 20,000 entries, the least recently accessed one is evicted from
     * memory; its disk file, if written, stays.
     */
    private static final int MEMORY_ENTRY_CAP = 20_000;
    private static final long DISK_CAP_BYTES = 500L * 1024L * 1024L; // 500 MB
    /**
     * Pruning starts only when the cache files together exceed 100 MB.
     */
    private static final long EARLY_PRUNE_THRESHOLD = 100L * 1024L * 1024L; // start pruning if > 100MB
    private static final String CACHE_DIR_NAME = "lcmultithreadingcache";
    private static final String FILE_EXT = ".pdat";
    /**
     * Characters that Windows or Unix paths reject; each is replaced by an underscore when a
     * dimension name becomes part of a file name.
     */
    private static final Pattern ILLEGAL_FS_CHARS = Pattern.compile("[\\\\/:*?\"<>|]");
    private static final char REPLACEMENT_CHAR = '_';

    private static volatile boolean initialized = false;
    private static Path cacheDir;
    /**
     * The third constructor argument true makes iteration follow access order, so get moves an
     * entry to the end and removeEldestEntry drops the least recently used entry. The synchronized
     * wrapper lets callers on different threads share the map.
     */
    private static final Map<String, PrecomputedData> memoryCache = Collections.synchronizedMap(
        new LinkedHashMap<String, PrecomputedData>(4096, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, PrecomputedData> eldest) {
                return size() > MEMORY_ENTRY_CAP;
            }
        }
    );

    /**
     * Daemon threads do not keep the JVM alive if the store is never shut down.
     */
    private static final ThreadFactory IO_THREADS = r -> {
        Thread t = new Thread(r, "LC2H-SpillIO");
        t.setDaemon(true);
        return t;
    };
    /**
     * A single thread runs writes and prunes one at a time, in submission order; the field is
     * volatile because init may replace it after shutdown.
     */
    private static volatile ExecutorService ioExecutor = Executors.newSingleThreadExecutor(IO_THREADS);

    private PrecomputedDataSpillStore() {}

    /**
     * Does nothing once initialized. Any IOException from creating the directory leaves the store
     * uninitialized, so get and put become no-ops.
     */
    public static void init(Path worldRoot) {
        if (initialized) return;
        try {
            // Robust resolution of the world root.
            Path chosenRoot = worldRoot;
            try {
                // The passed root is used if it contains level.dat. Otherwise the working
                // directory is tried, then the first subdirectory holding level.dat in
                // directory-stream order. If none matches, the passed root is kept.
                if (chosenRoot == null || !Files.exists(chosenRoot) || !Files.exists(chosenRoot.resolve("level.dat"))) {
                    Path cwd = Paths.get(System.getProperty("user.dir"));
                    if (Files.exists(cwd.resolve("level.dat"))) {
                        chosenRoot = cwd;
                    } else {
                        // try common world directories under cwd
                        try (DirectoryStream<Path> ds = Files.newDirectoryStream(cwd)) {
                            for (Path p : ds) {
                                if (Files.isDirectory(p) && Files.exists(p.resolve("level.dat"))) {
                                    chosenRoot = p;
                                    break;
                                }
                            }
                        } catch (IOException ignored) {}
                    }
                }
            } catch (Throwable ignored) {
                // fallback to the passed worldRoot
                chosenRoot = worldRoot;
            }

            cacheDir = (chosenRoot != null ? chosenRoot : worldRoot).resolve(CACHE_DIR_NAME);
            Files.createDirectories(cacheDir);
            // write small diagnostic marker to ensure we can write to resolved cacheDir
            try {
                // A failed diagnostic write is only logged; initialization still completes.
                testWriteMarker();
            } catch (Throwable t) {
                LCLogger.error("Cache dir diagnostic write failed: " + cacheDir.toAbsolutePath(), t);
            }
            // A store shut down before gets a new writer thread.
            if (ioExecutor.isShutdown()) ioExecutor = Executors.newSingleThreadExecutor(IO_THREADS);
            initialized = true;
            LCLogger.info("PrecomputedData spill store initialized at: " + cacheDir.toAbsolutePath());
            // The first size check runs on the writer thread, so init does not wait for a
            // directory scan.
            pruneAsync();
        } catch (IOException e) {
            LCLogger.warn("Failed to initialize spill store: " + e.getMessage());
        }
    }

    public static Path getCacheDir() {
        return cacheDir;
    }

    /**
     * Proves the directory is writable by creating, writing and deleting a small marker file. The
     * marker has no .pdat extension, so pruning and wiping never see it.
     */
    private static void testWriteMarker() throws IOException {
        if (cacheDir == null) throw new IOException("cacheDir == null");
        Path marker = cacheDir.resolve(".lcmultithreaded_test");
        try {
            Files.createDirectories(cacheDir);
            try (BufferedWriter w = Files.newBufferedWriter(marker, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                w.write("ok");
            }
            try { Files.deleteIfExists(marker); } catch (Throwable ignored) {}
            LCLogger.debug("Cache dir diagnostic write succeeded: " + cacheDir.toAbsolutePath());
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Example: "minecraft:overworld" becomes "minecraft_overworld". Null, empty or all-whitespace
     * input becomes "world".
     */
    private static String sanitize(String input) {
        if (input == null || input.isEmpty()) return "world";
        String sanitized = ILLEGAL_FS_CHARS.matcher(input).replaceAll(String.valueOf(REPLACEMENT_CHAR)).trim();
        if (sanitized.isEmpty()) return "world";
        return sanitized;
    }

    /**
     * Example: dimension "minecraft:the_nether" with chunk -3, 7 gives
     * "minecraft_the_nether_-3_7", stored on disk as that name plus ".pdat".
     */
    private static String key(ChunkCoord coord) {
        return sanitize(coord.dimension()) + "_" + coord.chunkX() + "_" + coord.chunkZ();
    }

    // --- Public API ---
    public static PrecomputedData get(ChunkCoord coord) {
        // Returns null when the store is not initialized, when no file exists, when the file's
        // version is not 1, or on any read error. Memory is checked before disk.
        if (!initialized) return null;
        String k = key(coord);
        PrecomputedData mem = memoryCache.get(k);
        if (mem != null) return mem;

        Path file = cacheDir.resolve(k + FILE_EXT);
        if (!Files.exists(file)) return null;

        // The field order must match writeToDisk exactly: version, dimension, x, z, preliminary
        // surface, 256 density doubles, 256 aquifer doubles, city level, city flag, style, then
        // min, max and average height.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
                int version = in.readInt();
                if (version != 1) return null;
                // Skip the stored dimension and chunk coordinates; the key already identifies the chunk.
                in.readUTF();
                in.readInt();
                in.readInt();
                int prelim = in.readInt();
                // Both grids are fixed at 16 by 16 and are read x-outer, z-inner, the same order
                // the writer uses.
                double[][] density = new double[16][16];
                double[][] aquifer = new double[16][16];
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        density[x][z] = in.readDouble();
                    }
                }
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        aquifer[x][z] = in.readDouble();
                    }
                }
                int cityLevel = in.readInt();
                boolean isCity = in.readBoolean();
                String cityStyle = in.readUTF();
                int minH = in.readInt();
                int maxH = in.readInt();
                int avgH = in.readInt();

                // Only noise and building data are persisted, so a chunk loaded from disk gets a
                // fresh, empty CacheData.
                PrecomputedData pd = new PrecomputedData(new PrecomputedData.NoiseData(density, aquifer, prelim),
                        new PrecomputedData.BuildingData(cityLevel, isCity, cityStyle, new PrecomputedData.HeightData(minH, maxH, avgH)),
                        new PrecomputedData.CacheData());
                // Caching the decoded result means later gets for this chunk skip the file until
                // it is evicted.
                memoryCache.put(k, pd);
                return pd;
        } catch (IOException e) {
            return null;
        }
    }

    public static void put(ChunkCoord coord, PrecomputedData data) {
        // The memory entry is stored before any disk work, so a get on this chunk succeeds at
        // once, even while the write is still queued or has failed.
        if (!initialized || data == null) return;
        String k = key(coord);
        memoryCache.put(k, data);

        try {
            // Once the executor has stopped, the write runs on the caller's thread instead.
            if (ioExecutor.isShutdown() || ioExecutor.isTerminated()) {
                // If executor shutdown, attempt synchronous write as best-effort fallback
                writeToDisk(k, coord, data);
                return;
            }
            
            try {
                // The second task only waits for the write's future and discards its outcome. Both
                // tasks go to the same single thread.
                Future<?> f = ioExecutor.submit(() -> writeToDisk(k, coord, data));
                ioExecutor.submit(() -> {
                    try { f.get(); } catch (Throwable ignored) {}
                });
            } catch (Throwable t) {
                try {
                    writeToDisk(k, coord, data);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            LCLogger.warn("Failed to schedule spill write for " + k + ": " + t.getMessage());
            try {
                writeToDisk(k, coord, data);
            } catch (Throwable t2) {
                LCLogger.error("Synchronous spill write also failed for " + k, t2);
            }
        }
    }

    /**
     * Each write replaces any earlier file for the same key and is followed by a size check and
     * prune. Errors during the write are ignored, so the chunk then exists only in memory.
     */
    private static void writeToDisk(String k, ChunkCoord coord, PrecomputedData data) {
        try {
            Path file = cacheDir.resolve(k + FILE_EXT);
            
            // The directory is recreated in case it was deleted while the store was running.
            try { Files.createDirectories(cacheDir); } catch (Throwable ignored) {}
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)))) {
                out.writeInt(1); // version
                out.writeUTF(coord.dimension());
                out.writeInt(coord.chunkX());
                out.writeInt(coord.chunkZ());
                out.writeInt(data.noiseData.preliminarySurface);
                for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) out.writeDouble(data.noiseData.densityValues[x][z]);
                for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) out.writeDouble(data.noiseData.aquiferData[x][z]);
                out.writeInt(data.buildingData.cityLevel);
                out.writeBoolean(data.buildingData.isCity);
                // A null style is written as an empty string, so get returns "" rather than null
                // for it.
                out.writeUTF(data.buildingData.cityStyle != null ? data.buildingData.cityStyle : "");
                out.writeInt(data.buildingData.heightData.minHeight);
                out.writeInt(data.buildingData.heightData.maxHeight);
                out.writeInt(data.buildingData.heightData.avgHeight);
            }
        } catch (IOException ignored) {
        } catch (Throwable t) {
        }
        pruneIfNeeded();
    }

    private static void pruneAsync() {
        ioExecutor.submit(() -> {
            try {
                pruneIfNeeded();
            } catch (Exception ignored) {}
        });
    }

    /**
     * Synchronized so a prune on the writer thread and one on a caller's thread doing a fallback
     * write cannot delete files at the same time.
     */
    private static synchronized void pruneIfNeeded() {
        if (!initialized) return;
        try {
            long total = 0L;
            List<Path> files = new ArrayList<>();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(cacheDir, "*" + FILE_EXT)) {
                for (Path p : ds) {
                    files.add(p);
                    total += Files.size(p);
                }
            }
            if (total <= EARLY_PRUNE_THRESHOLD) return;

            // Sort ascending by mtime
            files.sort(Comparator.comparingLong(p -> p.toFile().lastModified()));
            Iterator<Path> it = files.iterator();
            // min(500 MB, 100 MB) is 100 MB, so once pruning starts, files are deleted until the
            // total is at most 100 MB. For example, 130 MB of 1 MB files loses its 30 oldest.
            long target = Math.min(DISK_CAP_BYTES, EARLY_PRUNE_THRESHOLD);
            while (total > target && it.hasNext()) {
                Path p = it.next();
                try {
                    // The size is read before deleting. If either call throws, that file is
                    // skipped and the total is left unchanged.
                    long sz = Files.size(p);
                    Files.deleteIfExists(p);
                    total -= sz;
                } catch (IOException ignored) {}
            }
        } catch (IOException ignored) {}
    }

    /**
     * Deletes only .pdat files and clears memory. The store stays initialized and usable.
     */
    public static void wipeDisk() {
        if (!initialized) return;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(cacheDir, "*" + FILE_EXT)) {
            for (Path p : ds) {
                try { Files.deleteIfExists(p); } catch (IOException ignored) {}
            }
        } catch (IOException ignored) {}
        memoryCache.clear();
        LCLogger.info("PrecomputedData spill store wiped");
    }

    public static void shutdown() {
        // shutdownNow interrupts the running task and discards queued ones, so pending disk writes
        // for entries held only in memory are lost.
        try { ioExecutor.shutdownNow(); } catch (Throwable ignored) {}
        // Note: We DO NOT delete the disk cache here.
        // Pruning happens on the next init instead, so the cache persists across sessions.
        memoryCache.clear();
        // A later init starts a new executor for its writes and prune.
        initialized = false;
        LCLogger.debug("PrecomputedData spill store shutdown");
    }
}
