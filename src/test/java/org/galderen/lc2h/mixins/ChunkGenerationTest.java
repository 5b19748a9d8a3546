/*
 * Runs chunk generation through ChunkGenerator.applyBiomeDecoration on StandInServer's levels and
 * checks what ends up in the level. Writes made off the server thread are applied later on the
 * server thread, and tall plants arrive as exactly two halves. Vines in Dev's chunk are removed,
 * city chunks are marked, and LOD data and height cache entries are kept per dimension. A worker
 * thread's earlier plan must not be applied again. Results appear over later ticks, so most checks
 * poll through waitFor.
 */
package org.galderen.lc2h.mixins;

import static org.galderen.lc2h.StandInServer.dev;
import static org.galderen.lc2h.StandInServer.run;
import static org.galderen.lc2h.StandInServer.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

import org.galderen.lc2h.StandInServer;
import org.galderen.lc2h.cache.CacheManager;
import org.galderen.lc2h.lod.LODData;
import org.galderen.lc2h.lod.LODManager;
import org.galderen.lc2h.util.ChunkCoord;
import org.galderen.lc2h.worldgen.CityChunkRegistry;
import org.junit.jupiter.api.Test;

/**
 * Chunk generation on the stand-in server, through Lost Cities' feature and the woven hooks.
 */
class ChunkGenerationTest {
    /**
     * Returns the condition's value at the end, so a state that turns true right at the deadline
     * still counts.
     */
    private static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.sleep(20);
        return condition.getAsBoolean();
    }

    /** Whether the column holds a block, such as the street floor Lost Cities lays at a chunk's corner. */
    private static boolean built(Level level, int x, int z) {
        // A WORLD_SURFACE height above the minimum build height means the column holds at least
        // one block.
        return level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) > level.m_141937_();
    }

    private static void generate(ServerLevel level, int chunkX, int chunkZ) {
        // Builds a fresh region and chunk access on each call, for chunk (chunkX, chunkZ).
        ChunkGenerator.applyBiomeDecoration(new WorldGenRegion(level), new ChunkAccess(new ChunkPos(chunkX, chunkZ)));
    }

    @Test
    void bufferedWritesLandOnTheServerThreadWithVetoPlantPairsHintsAndMarks() throws Exception {
        MinecraftServer server = StandInServer.get();
        ServerLevel level = server.m_129783_();
        // A visitor far from Dev gets chunks 61..63 generated around it, as a joining player does.
        ServerPlayer visitor = new ServerPlayer(level, "Visitor", new Vec3(1000.5, 64.0, 1000.5), 0, m -> {});
        // x=1000.5 lies in chunk 62 (1000/16 = 62.5), so radius 1 covers chunks 61 to 63 on both
        // axes.
        server.generateChunksAround(visitor, 1).join();

        // Chunk (62, 62): its plan lands one column a tick, the vine's column last.
        assertTrue(waitFor(() -> level.m_8055_(new BlockPos(1004, 70, 1004)).m_60734_() == Blocks.f_50191_, 5000), "vine");
        // Lower half at y=65 and upper half at y=66. Air at y=67 shows that no extra half was
        // placed.
        BlockPos plant = new BlockPos(1000, 65, 1000);
        assertEquals(DoubleBlockHalf.LOWER, level.m_8055_(plant).m_61143_(BlockStateProperties.f_61401_));
        assertEquals(DoubleBlockHalf.UPPER, level.m_8055_(plant.m_7494_()).m_61143_(BlockStateProperties.f_61401_));
        assertTrue(level.m_8055_(plant.m_7494_().m_7494_()).m_60795_(), "no third half");

        // The floor sits on the preliminary surface served from precomputed data (64; the
        // original sampler gives 63), and the post on it is placed: the chunk is Lost Cities'
        // own, marked city, so the spawn protector does not veto its writes.
        assertEquals(Blocks.f_50069_, level.m_8055_(new BlockPos(992, 64, 992)).m_60734_());
        assertEquals(Blocks.f_50069_, level.m_8055_(new BlockPos(993, 65, 993)).m_60734_());

        WorldGenRegion region = new WorldGenRegion(level);
        // The registry is queried with chunk coordinates through a region. One chunk is expected
        // to be marked and its neighbour is not.
        assertTrue(CityChunkRegistry.isMarked(region, 64, 60));
        assertFalse(CityChunkRegistry.isMarked(region, 65, 62));
        LODManager lod = LODManager.get(level);
        assertNotNull(lod);
        assertNotNull(lod.getLODData(level, 62, 62));

        // Polls the cache dashboard for up to 5 s until the Height line shows a count of 1 or
        // more. A command that throws counts as not yet.
        assertTrue(waitFor(() -> {
            try {
                return text(run(dev(), "/lc2h cache stats")).matches("(?s).*Height: \\S+ [1-9]\\d*/.*");
            } catch (Exception e) {
                return false;
            }
        }, 5000), "height cache");
        // Generation has also spilled at least one file to disk.
        assertTrue(text(run(dev(), "/lc2h cache spill info")).matches(".*\\(files=[1-9]\\d*, .*"));
    }

    @Test
    void floatingVinesInDevsChunkAreCleanedUp() throws Exception {
        ServerLevel level = StandInServer.get().m_129783_();
        // (-20,-20) is in chunk (-2,-2), and its vine is placed first. Only then is the vine at
        // (12,12) expected to turn into air.
        assertTrue(waitFor(() -> level.m_8055_(new BlockPos(-20, 70, -20)).m_60734_() == Blocks.f_50191_, 5000), "vine in chunk (-2, -2)");
        assertTrue(waitFor(() -> level.m_8055_(new BlockPos(12, 70, 12)).m_60795_(), 7000), "vine in Dev's chunk");
        // Checked again after the removal, to show that the cleanup touched Dev's chunk only.
        assertEquals(Blocks.f_50191_, level.m_8055_(new BlockPos(-20, 70, -20)).m_60734_());
    }

    @Test
    void netherChunksAreBuiltMarkedAndCachedInTheNether() throws Exception {
        MinecraftServer server = StandInServer.get();
        // A separate nether level, so the test can check where each write and cache entry goes.
        ServerLevel nether = new ServerLevel(server, new ResourceKey<>(new ResourceLocation("minecraft", "dimension"), new ResourceLocation("minecraft", "the_nether")));
        // x=-1992.5 and z=2008.5 fall in chunk (-125,125), and radius 0 generates only that chunk.
        // Column (-2000,2000) lies inside it.
        ServerPlayer visitor = new ServerPlayer(nether, "Visitor", new Vec3(-1992.5, 64.0, 2008.5), 0, m -> {});
        server.generateChunksAround(visitor, 0).join();

        assertTrue(waitFor(() -> built(nether, -2000, 2000), 5000), "floor in the nether");
        // The same column in the overworld stays empty, so the writes went to the nether level
        // only.
        assertFalse(built(server.m_129783_(), -2000, 2000));
        assertTrue(CityChunkRegistry.isMarked(nether, -125, 125));
        assertNotNull(LODManager.get(nether).getLODData(nether, -125, 125));
        // Height entries are keyed by dimension name plus block coordinates: the nether key is
        // present and the overworld key is absent.
        assertTrue(waitFor(() -> CacheManager.getHeightCache().get(ChunkCoord.packWorldKey("the_nether", -2000, 2000)) != null, 3000), "nether heights");
        assertNull(CacheManager.getHeightCache().get(ChunkCoord.packWorldKey("overworld", -2000, 2000)));
    }

    @Test
    void generationOnTheServerThreadWritesDirectly() throws Exception {
        MinecraftServer server = StandInServer.get();
        ServerLevel level = server.m_129783_();
        boolean[] placed = new boolean[1];
        // Runs on the server thread, so the column is checked straight away with no waiting. Chunk
        // (-90,90) covers column (-1440,1440).
        server.executeBlocking(() -> {
            generate(level, -90, 90);
            placed[0] = built(level, -1440, 1440);
        });
        assertTrue(placed[0]);
    }

    @Test
    void aWorkerKeepsNoPlanForItsNextGeneration() throws Exception {
        ServerLevel level = StandInServer.get().m_129783_();
        Throwable[] failure = new Throwable[1];
        // Generating chunk (-80,80) from this non-server thread lands later, so the test waits for
        // column (-1280,1280).
        Thread worker = new Thread(() -> {
            try {
                generate(level, -80, 80);
                assertTrue(waitFor(() -> built(level, -1280, 1280), 5000));
                BlockPos floor = new BlockPos(-1280, level.m_6924_(Heightmap.Types.WORLD_SURFACE, -1280, 1280) - 1, 1280);
                // Overwrites the floor, leaving the column empty, which the final check expects to
                // stay true.
                level.m_7731_(floor, Blocks.f_50016_.m_49966_(), 3);
                // The same thread then runs a job that builds no plan of its own.
                Thread.currentThread().setName("DH-Job");
                generate(level, -80, 82);
                // Checked immediately, so this second generation must have written directly rather
                // than through a plan.
                assertTrue(built(level, -1280, 1312), "written directly");
                // After 500 ms the column must still be empty. If the first generation's plan were
                // applied again, the floor would be back.
                Thread.sleep(500);
                assertFalse(built(level, -1280, 1280), "old plan applied again");
            } catch (Throwable t) {
                failure[0] = t;
            }
        }, "Worker-Test");
        worker.start();
        worker.join();
        // Assertion errors thrown on the worker would not fail the test, so they are caught there
        // and rethrown on the test thread.
        if (failure[0] != null) throw new AssertionError(failure[0]);
    }

    @Test
    void lodDataOfOneWorldIsNotServedForAnother() throws Exception {
        MinecraftServer server = StandInServer.get();
        // Two separate levels built with the same dimension key.
        ServerLevel first = new ServerLevel(server, Level.f_46428_);
        ServerLevel second = new ServerLevel(server, Level.f_46428_);
        // Stored only in the first level's manager, under the key "overworld:7:7".
        LODManager.get(first).put("overworld:7:7", new LODData("overworld", 7, 7, 60, 70, 1L).toTag());
        assertNotNull(LODManager.get(first).getLODData(first, 7, 7));
        // The second level's manager has nothing at the same coordinates, because LOD entries are
        // kept per level instance.
        assertNull(LODManager.get(second).getLODData(second, 7, 7));
    }
}
