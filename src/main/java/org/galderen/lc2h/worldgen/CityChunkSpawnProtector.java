/*
 * Decides whether world-generation work should be suppressed in chunks judged to be city chunks:
 * single block placements, structure starts, and structure pieces given as bounding boxes. A chunk
 * counts as city when CityChunkRegistry has marked it, when the spill store holds precomputed
 * building data flagged as city, or when the block at the column's surface belongs to an allowed
 * city namespace. The surface height comes from the heightmap when the world is a Level and from a
 * downward block scan otherwise, and piece checks cache it per column. Each blocked decision that
 * names a foreign namespace bumps a per-namespace counter, which getBlockedCountsSnapshot exposes.
 * Dimension strings all come from normalizeDimensionId, so registry, spill-store and cache keys
 * agree.
 */
package org.galderen.lc2h.worldgen;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.galderen.lc2h.config.MultithreadingConfig;
import org.galderen.lc2h.data.PrecomputedData;
import org.galderen.lc2h.data.PrecomputedDataSpillStore;
import org.galderen.lc2h.debug.DebugInfo;
import org.galderen.lc2h.util.ChunkCoord;
import org.galderen.lc2h.util.RateLimitedLogger;
import org.galderen.lc2h.util.ThreadLocals;

/**
 * Blocks placement of foreign blocks, structure starts and structure pieces in city chunks,
 * as well as any block placed above the city surface level.
 */
public class CityChunkSpawnProtector {

    /**
     * Per-namespace counts of blocked placements, structures and pieces. Null namespaces are
     * counted under "<unknown>". Entries are created lazily by incrementBlocked and are never
     * removed here.
     */
    private static final ConcurrentHashMap<String, LongAdder> blockedCounts = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Boolean> chunkMarkers = new ConcurrentHashMap<>();
    
    /**
     * Check if a block placement should be blocked in a city chunk.
     *
     * @param world LevelAccessor
     * @param pos BlockPos being placed   
     * @param block Block being placed
     * @return true if placement should be blocked
     */
    public static boolean shouldBlockPlacement(LevelAccessor world, BlockPos pos, Block block) {
        // With protection disabled, no placement is ever blocked and none of the checks below run.
        if (!MultithreadingConfig.ENABLE_CITY_CHUNK_SPAWN_PROTECTION) {
            return false;
        }

        // An arithmetic shift by 4 turns a block coordinate into its chunk coordinate, rounding
        // toward negative infinity: 37 >> 4 = 2, and -1 >> 4 = -1.
        int cx = pos.m_123341_() >> 4;
        int cz = pos.m_123343_() >> 4;
        // The cheap registry lookup runs first. The surface-namespace sample is reached only for
        // unmarked chunks, and when both fail the chunk is left alone.
        if (!isMarkedCityChunk(world, cx, cz) && !isCityChunk(world, pos)) {
            return false;
        }
        
        // Any position above the computed surface is blocked regardless of namespace, so even
        // allowed city blocks cannot stack above it. These early returns do not bump the counter.
        int surfaceY = getCitySurfaceY(world, pos);

        if (pos.m_123342_() > surfaceY) {
            return true;
        }

        // The state directly beneath the target is tested next. When m_60795_ reports true for it,
        // placement is refused before the namespace is even considered.
        BlockPos below = pos.m_7495_();
        BlockState belowState = world.m_8055_(below);
        if (belowState.m_60795_()) {
            return true;
        }

        // Only a block that passes the height and support checks reaches the namespace test.
        // Foreign namespaces here are the only block placements that get counted.
        String namespace = getNamespaceForBlock(block);
        if (isAllowedNamespace(namespace)) {
            return false;
        }

        incrementBlocked(namespace);
        return true;
    }

    /**
     * Mark chunk as containing city blocks (during generation).
     */
    public static void markChunkAsCity(LevelAccessor world, int chunkX, int chunkZ) {
        // CityChunkRegistry.mark already swallows its own failures, so this catch only guards the
        // call itself.
        try {
            CityChunkRegistry.mark(world, chunkX, chunkZ);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clear chunk from city tracking (after generation completes).
     */
    public static void clearChunkMarker(LevelAccessor world, int chunkX, int chunkZ) {
        // Marks set through markChunkAsCity live in CityChunkRegistry, so they are cleared there.
        try {
            // chunkKey produces the same "dim:x:z" string format that CityChunkRegistry builds
            // internally.
            String key = chunkKey(world, chunkX, chunkZ);
            chunkMarkers.remove(key);
            CityChunkRegistry.clear(world, chunkX, chunkZ);
        } catch (Throwable ignored) {
        }
    }

    private static boolean isMarkedCityChunk(LevelAccessor world, int chunkX, int chunkZ) {
        try {
            return CityChunkRegistry.isMarked(world, chunkX, chunkZ);
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Builds keys such as "the_nether:3:-7". If dimension lookup throws, it falls back to the
     * "overworld" prefix, matching the registry's own fallback.
     */
    private static String chunkKey(LevelAccessor world, int chunkX, int chunkZ) {
        try {
            String dim = normalizeDimensionId(world);
            return dim + ":" + chunkX + ":" + chunkZ;
        } catch (Throwable ignored) {
            return "overworld:" + chunkX + ":" + chunkZ;
        }
    }

    /**
     * Public wrapper for normalized dimension id used by registry helpers.
     */
    public static String normalizeDimensionIdPublic(LevelAccessor world) {
        // CityChunkRegistry builds its keys through this wrapper, which keeps registry keys in
        // line with the spill-store coordinates built below.
        return normalizeDimensionId(world);
    }

    /**
     * Public wrapper to compute a block's namespace id.
     */
    public static String getNamespaceForBlockPublic(Block block) {
        return getNamespaceForBlock(block);
    }

    /**
     * Public wrapper to check whether a given namespace is allowed.
     */
    public static boolean isAllowedNamespacePublic(String ns) {
        // Lets outside callers apply exactly the same lowercase and substring rules that block
        // placement uses.
        return isAllowedNamespace(ns);
    }

    private static String getNamespaceForBlock(Block block) {
        try {
            // A block that is missing from the block registry, or whose lookup throws, yields "".
            // isAllowedNamespace rejects "", so such a block is treated as foreign.
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(block);
            if (id == null) {
                return "";
            }
            return id.m_135827_();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static boolean isAllowedNamespace(String namespace) {
        if (namespace == null) {
            return false;
        }

        // Matching is case-insensitive. For example, "LostCities" and "MCJTY" are allowed.
        String ns = namespace.toLowerCase();
        if (ns.isEmpty()) {
            return false;
        }

        if (ns.equals("lostcities") || ns.equals("mcjty")) {
            return true;
        }

        // A substring match covers any namespace embedding either name, such as
        // "my_lostcities_addon". This also makes the equality and prefix tests for these two names
        // redundant.
        if (ns.contains("lostcities") || ns.contains("mcjty")) {
            return true;
        }

        // These two names are allowed only as an exact match or with an underscore suffix.
        // "keerdm_extra" passes, but "keerdmx" does not.
        if (ns.equals("keerdm") || ns.equals("chaoszpack")) {
            return true;
        }

        if (ns.startsWith("lostcities_") || ns.startsWith("mcjty_") || ns.startsWith("keerdm_") || ns.startsWith("chaoszpack_")) {
            return true;
        }

        return false;
    }

    /**
     * Check if a structure start should be blocked at its position.
     */
    public static boolean shouldBlockStructurePlacement(LevelAccessor world, BlockPos pos, String structureNamespace) {
        // The same global switch as block placement. When it is off, structure starts are never
        // blocked.
        if (!MultithreadingConfig.ENABLE_CITY_CHUNK_SPAWN_PROTECTION) {
            return false;
        }

        // A null namespace becomes "", which matches none of the allowed names, so the start goes
        // on to the city-chunk check.
        if (structureNamespace == null) {
            structureNamespace = "";
        }

        // Unlike isAllowedNamespace, this test is case-sensitive and has no substring rule. For
        // example, "xlostcities" passes for blocks but not for structures.
        boolean allowed = structureNamespace.equals("lostcities")
            || structureNamespace.equals("mcjty")
            || structureNamespace.equals("keerdm")
            || structureNamespace.equals("chaoszpack")
            || structureNamespace.startsWith("lostcities_")
            || structureNamespace.startsWith("mcjty_")
            || structureNamespace.startsWith("keerdm_")
            || structureNamespace.startsWith("chaoszpack_");
        if (allowed) {
            return false;
        }

        // Only the surface-namespace sample at the start position decides here; registry marks and
        // spill-store data are not consulted.
        if (isCityChunk(world, pos)) {
            incrementBlocked(structureNamespace != null ? structureNamespace : "<unknown>");
            // The key passed to the rate-limited logger includes the namespace, so each namespace
            // gets its own entry.
            RateLimitedLogger.warn("blocked_structure_" + structureNamespace, "Blocked structure start - ns=" + structureNamespace + " at " + pos);
            return true;
        }
        return false;
    }

    /**
     * Returns the dimension location without a "minecraft:" prefix, e.g. "overworld" or
     * "the_nether"; modded ids keep their namespace. A world-gen region gives its level's
     * dimension. Never throws.
     */
    private static String normalizeDimensionId(LevelAccessor world) {
        try {
            // A world-gen region is swapped for the level it belongs to before the dimension is
            // read. Any other non-Level accessor is reported as "overworld".
            if (world instanceof WorldGenRegion region) world = region.m_6018_();
            if (!(world instanceof Level lvl)) return "overworld";
            try {
                Object dim = lvl.m_46472_();
                if (dim == null) return "overworld";
                try {
                    // The key's location string is preferred, e.g. "minecraft:the_nether" becomes
                    // "the_nether". A non-vanilla id such as "mymod:sky" is kept whole.
                    Object loc = ((ResourceKey<?>) dim).m_135782_();
                    if (loc != null) {
                        String s = loc.toString();
                        if (s != null && s.startsWith("minecraft:")) {
                            return s.substring("minecraft:".length());
                        }
                        if (s != null) return s;
                    }
                } catch (Throwable ignored) {
                    // fallback to toString of dim
                }
                try {
                    // Used only when the location path failed or gave nothing usable. The key's
                    // own toString is stripped of the "minecraft:" prefix in the same way.
                    String s = dim.toString();
                    if (s == null) return "overworld";
                    if (s.startsWith("minecraft:")) return s.substring("minecraft:".length());
                    return s;
                } catch (Throwable ignored) {
                    return "overworld";
                }
            } catch (Throwable ignored) {
                return "overworld";
            }
        } catch (Throwable ignored) {
            return "overworld";
        }
    }

    /**
     * Three tiers are tried in order: registry mark, spill-store precomputed data, then a surface
     * sample at the chunk centre. Each true result from a tier increments its own debug counter.
     */
    private static boolean isCityChunkByChunkCoord(LevelAccessor world, int chunkX, int chunkZ) {
        // Track that we checked a chunk
        try { DebugInfo.incChunkCheck(); } catch (Throwable ignored) {}

        try {
            // Marked by generation-time registry - fast check
            if (CityChunkRegistry.isMarked(world, chunkX, chunkZ)) {
                try { DebugInfo.incMarkedTrue(); } catch (Throwable ignored) {}
                return true;
            }
        } catch (Throwable ignored) {}

        // Precomputed data from the spill store - next check
        try {
            String dim = normalizeDimensionId(world);
            ChunkCoord cc = new ChunkCoord(dim, chunkX, chunkZ);
            PrecomputedData pd = PrecomputedDataSpillStore.get(cc);
            // When precomputed data exists, it is final even if it says not-city. The heuristic
            // sample is used only when the spill store has no entry or its lookup threw.
            if (pd != null) {
                try {
                    boolean r = (pd.buildingData != null && pd.buildingData.isCity);
                    if (r) {
                        try { DebugInfo.incPrecomputedTrue(); } catch (Throwable ignored) {}
                    }
                    return r;
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        // Heuristic fallback - sample block at chunk center
        try {
            BlockPos.MutableBlockPos center = ThreadLocals.mutablePos();
            // The centre column of chunk (2, -3) is block x=40, z=-40. The Y value matters only if
            // the heightmap path fails and the windowed scan needs a starting height.
            center.m_122178_((chunkX << 4) + 8, world.m_151558_() / 2, (chunkZ << 4) + 8);
            boolean r = isCityChunk(world, center);
            if (r) {
                try { DebugInfo.incHeuristicTrue(); } catch (Throwable ignored) {}
            }
            return r;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Public wrapper for external callers to query chunk-based city status.
     */
    public static boolean isCityChunkByChunkCoordPublic(LevelAccessor world, int chunkX, int chunkZ) {
        return isCityChunkByChunkCoord(world, chunkX, chunkZ);
    }

    /**
     * Check if a structure start should be blocked at its position, using the namespace of the structure id.
     */
    public static boolean shouldBlockStructurePlacement(LevelAccessor world, BlockPos pos, ResourceLocation structureId) {
        // A null id maps to "", which is never allowed, so the start is then judged only by the
        // city-chunk check.
        String namespace = structureId != null ? structureId.m_135827_() : "";
        return shouldBlockStructurePlacement(world, pos, namespace);
    }

    /**
     * A position counts as city when the block at the computed surface Y belongs to an allowed
     * (city) namespace; ordinary terrain and air do not.
     */
    private static boolean isCityChunk(LevelAccessor world, BlockPos pos) {
        // Only the x and z of pos are kept. The Y used for the namespace test is the computed
        // surface, not the caller's Y.
        int surfaceY = getCitySurfaceY(world, pos);
        BlockPos.MutableBlockPos surface = org.galderen.lc2h.util.ThreadLocals.mutablePos();
        surface.m_122178_(pos.m_123341_(), surfaceY, pos.m_123343_());
        return isAllowedNamespace(getNamespaceForBlock(world.m_8055_(surface).m_60734_()));
    }

    /**
     * Keyed by dimension and packed x/z, so each dimension's columns have their own entries.
     */
    private static final java.util.concurrent.ConcurrentHashMap<Long, Integer> surfaceCache = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Once the cache grows past this many columns, getCachedCitySurfaceY drops about half its
     * entries.
     */
    private static final int SURFACE_CACHE_MAX = 16384;

    private static void incrementBlocked(String ns) {
        try {
            String key = ns != null ? ns : "<unknown>";
            // The get-then-putIfAbsent sequence ensures that concurrent first hits on a namespace
            // share one LongAdder instead of losing a count.
            LongAdder adder = blockedCounts.get(key);
            if (adder == null) {
                LongAdder newAdder = new LongAdder();
                LongAdder prev = blockedCounts.putIfAbsent(key, newAdder);
                adder = prev != null ? prev : newAdder;
            }
            adder.increment();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Copies current totals into a fresh map. Each value is read separately, so counts may advance
     * between keys while the copy is being made.
     */
    public static Map<String, Long> getBlockedCountsSnapshot() {
        Map<String, Long> out = new HashMap<>();
        for (Map.Entry<String, LongAdder> e : blockedCounts.entrySet()) {
            out.put(e.getKey(), e.getValue().longValue());
        }
        return out;
    }

    private static int getCitySurfaceY(LevelAccessor world, BlockPos pos) {
        try {
            if (world instanceof Level lvl) {
                try {
                    // Starts one below the WORLD_SURFACE heightmap value, clamped to no lower than
                    // m_141937_. If m_60795_ is true at that candidate, the block scan is used
                    // instead.
                    int h = lvl.m_6924_(Heightmap.Types.WORLD_SURFACE, pos.m_123341_(), pos.m_123343_());
                    int candidate = Math.max(lvl.m_141937_(), h - 1);
                    BlockPos.MutableBlockPos candidatePos = org.galderen.lc2h.util.ThreadLocals.mutablePos();
                    candidatePos.m_122178_(pos.m_123341_(), candidate, pos.m_123343_());
                    if (!lvl.m_8055_(candidatePos).m_60795_()) {
                        return candidate;
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        // Reached for any non-Level world, when the heightmap candidate is rejected, or on
        // exceptions.
        return getCitySurfaceYScan(world, pos);
    }

    public static boolean shouldBlockPiece(LevelAccessor world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        return shouldBlockPiece(world, minX, minY, minZ, maxX, maxY, maxZ, null);
    }

    public static boolean shouldBlockPiece(LevelAccessor world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, String namespace) {
        try {
            // A null namespace is not allowed, so namespace-less pieces are always checked against
            // city chunks.
            if (isAllowedNamespace(namespace)) return false;

            final int SUSPENSION_THRESHOLD = 4;

            // floorDiv keeps negative coordinates in the right chunk. A box from x=-5 to x=20
            // covers chunk columns -1, 0 and 1.
            int minChunkX = Math.floorDiv(minX, 16);
            int maxChunkX = Math.floorDiv(maxX, 16);
            int minChunkZ = Math.floorDiv(minZ, 16);
            int maxChunkZ = Math.floorDiv(maxZ, 16);

            boolean intersectsCity = false;

            // The same dimension id as the spill-store writers use, so their entries are found.
            String dim = normalizeDimensionId(world);

            for (int cx = minChunkX; cx <= maxChunkX; cx++) {
                for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                    // A spill-store entry, when present, decides for that chunk. Without one, the
                    // chunk centre is sampled. An exception skips only that chunk.
                    try {
                        ChunkCoord cc = new ChunkCoord(dim, cx, cz);
                        PrecomputedData pd = PrecomputedDataSpillStore.get(cc);
                        if (pd != null) {
                            if (pd.buildingData != null && pd.buildingData.isCity) {
                                incrementBlocked(namespace != null ? namespace : "<unknown>");
                                RateLimitedLogger.warn("blocked_piece_chunk_intersect", "Blocked piece because chunk " + cx + "," + cz + " is a city chunk");
                                return true;
                            }
                        } else {
                            BlockPos.MutableBlockPos chunkCenter = org.galderen.lc2h.util.ThreadLocals.mutablePos();
                            chunkCenter.m_122178_((cx << 4) + 8, world.m_151558_() / 2, (cz << 4) + 8);
                            if (isCityChunk(world, chunkCenter)) {
                                incrementBlocked(namespace != null ? namespace : "<unknown>");
                                RateLimitedLogger.warn("blocked_piece_chunk_intersect_fallback", "Blocked piece because chunk " + cx + "," + cz + " sampled as city chunk");
                                return true;
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }

            // If no covered chunk was found to be city, the piece is allowed.
            if (!intersectsCity) return false;

            // Five sample positions per axis: the two edges, the quarter points and the midpoint.
            // For minX=0 and maxX=40 they are 0, 10, 20, 30 and 40, giving 25 columns.
            int[] xs = new int[]{minX, minX + (maxX - minX) / 4, (minX + maxX) / 2, maxX - (maxX - minX) / 4, maxX};
            int[] zs = new int[]{minZ, minZ + (maxZ - minZ) / 4, (minZ + maxZ) / 2, maxZ - (maxZ - minZ) / 4, maxZ};

            for (int x : xs) {
                for (int z : zs) {
                    BlockPos.MutableBlockPos sample = org.galderen.lc2h.util.ThreadLocals.mutablePos();
                    // Sampling starts 16 above the piece's top, capped one below m_151558_, with a
                    // 128-block scan window.
                    sample.m_122178_(x, Math.min(maxY + 16, world.m_151558_() - 1), z);
                    int surfaceY = getCachedCitySurfaceY(world, sample, 128);
                    // A surface inside the piece's vertical span means the piece would cut through
                    // the city surface.
                    if (surfaceY >= minY && surfaceY <= maxY) {
                        incrementBlocked(namespace != null ? namespace : "<unknown>");
                        RateLimitedLogger.warn("blocked_piece_" + namespace, "Blocked piece - ns=" + namespace + " bbox=" + minX + "," + minY + "," + minZ + "-" + maxX + "," + maxY + "," + maxZ + " sampleY=" + surfaceY);
                        return true;
                    }

                    // With surface 70 and minY 75, the gap is 5, which meets the threshold of 4,
                    // so the block at y=74 just under the piece is tested.
                    int floorGap = minY - surfaceY;
                    if (floorGap >= SUSPENSION_THRESHOLD) {
                        BlockPos.MutableBlockPos below = org.galderen.lc2h.util.ThreadLocals.mutablePos();
                        below.m_122178_(x, minY - 1, z);
                        try {
                            if (world.m_8055_(below).m_60795_()) {
                                incrementBlocked(namespace != null ? namespace : "<unknown>");
                                RateLimitedLogger.warn("blocked_suspended_" + namespace, "Blocked suspended piece - ns=" + namespace + " bbox=" + minX + "," + minY + "," + minZ + "-" + maxX + "," + maxY + "," + maxZ + " sampleY=" + surfaceY);
                                return true;
                            }
                        } catch (Throwable ignored) {}
                    }

                    try {
                        // Reserved footprints block the piece immediately, without bumping the
                        // counter or logging.
                        if (org.galderen.lc2h.world.FootprintReservationManager.isReserved(x, surfaceY, z)) return true;
                    } catch (Throwable ignored) {
                    }
                }
            }
            return false;
        } catch (Throwable ignored) {
            // Any unexpected failure lets the piece through.
            return false;
        }
    }

    /**
     * Same heightmap-first logic as the two-argument version, but it falls back to a scan limited
     * to the given window and builds a fresh BlockPos for the candidate.
     */
    private static int getCitySurfaceY(LevelAccessor world, BlockPos pos, int window) {
        try {
            if (world instanceof Level lvl) {
                try {
                    int h = lvl.m_6924_(Heightmap.Types.WORLD_SURFACE, pos.m_123341_(), pos.m_123343_());
                    int candidate = Math.max(lvl.m_141937_(), h - 1);
                    if (!lvl.m_8055_(new BlockPos(pos.m_123341_(), candidate, pos.m_123343_())).m_60795_()) {
                        return candidate;
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return getCitySurfaceYScan(world, pos, window);
    }

    /**
     * The scan goes downward from up to 128 above pos.y. With pos.y=64, worldMin=-64 and
     * m_151558_=320, the first loop covers 192 down to -64 and the second loop starts at -65, so
     * it does nothing. Columns with no matching state report worldMin.
     */
    private static int getCitySurfaceYScan(LevelAccessor world, BlockPos pos) {
        int worldMax = world.m_151558_() - 1;
        int worldMin = world.m_141937_();

        int scanTop = Math.min(worldMax, pos.m_123342_() + 128);
        int scanBottom = Math.max(worldMin, pos.m_123342_() - 128);

        for (int y = scanTop; y >= scanBottom; y--) {
            BlockPos.MutableBlockPos check = org.galderen.lc2h.util.ThreadLocals.mutablePos();
            check.m_122178_(pos.m_123341_(), y, pos.m_123343_());
            BlockState state = world.m_8055_(check);
            if (!state.m_60795_()) {
                return y;
            }
        }

        // This loop continues below the window only when the window's bottom was clamped above
        // worldMin. It never looks above scanTop.
        for (int y = Math.min(worldMax, scanBottom - 1); y >= worldMin; y--) {
            BlockPos.MutableBlockPos check = org.galderen.lc2h.util.ThreadLocals.mutablePos();
            check.m_122178_(pos.m_123341_(), y, pos.m_123343_());
            BlockState state = world.m_8055_(check);
            if (!state.m_60795_()) {
                return y;
            }
        }

        return worldMin;
    }

    /**
     * Unlike the two-argument scan, nothing outside the window is checked. A column whose blocks
     * all lie below the window therefore reports worldMin.
     */
    private static int getCitySurfaceYScan(LevelAccessor world, BlockPos pos, int window) {
        int worldMax = world.m_151558_() - 1;
        int worldMin = world.m_141937_();

        int scanTop = Math.min(worldMax, pos.m_123342_() + window);
        int scanBottom = Math.max(worldMin, pos.m_123342_() - window);

        for (int y = scanTop; y >= scanBottom; y--) {
            BlockPos.MutableBlockPos check = org.galderen.lc2h.util.ThreadLocals.mutablePos();
            check.m_122178_(pos.m_123341_(), y, pos.m_123343_());
            BlockState state = world.m_8055_(check);
            if (!state.m_60795_()) {
                return y;
            }
        }

        return worldMin;
    }

    private static int getCachedCitySurfaceY(LevelAccessor world, BlockPos pos, int window) {
        // The same column key as the chunk caches: x and z packed, with the dimension mixed in.
        long key = ChunkCoord.packWorldKey(normalizeDimensionId(world), pos.m_123341_(), pos.m_123343_());
        // The key ignores pos.y and the window, so the first height computed for a column is
        // returned for every later sample there.
        Integer cached = surfaceCache.get(key);
        if (cached != null) return cached;
        int surface = getCitySurfaceY(world, pos, window);
        surfaceCache.put(key, surface);
        // When the size limit is exceeded, about half the keys are removed in iteration order
        // rather than by age. If removal throws, the whole cache is cleared.
        if (surfaceCache.size() > SURFACE_CACHE_MAX) {
            try {
                Iterator<Long> it = surfaceCache.keySet().iterator();
                int toRemove = (surfaceCache.size() / 2);
                while (it.hasNext() && toRemove-- > 0) { it.next(); it.remove(); }
            } catch (Throwable ignored) { surfaceCache.clear(); }
        }
        return surface;
    }
}
