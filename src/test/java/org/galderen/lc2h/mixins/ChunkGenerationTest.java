package org.galderen.lc2h.mixins;

import static org.galderen.lc2h.StandInServer.dev;
import static org.galderen.lc2h.StandInServer.run;
import static org.galderen.lc2h.StandInServer.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.galderen.lc2h.StandInServer;
import org.galderen.lc2h.lod.LODManager;
import org.galderen.lc2h.worldgen.CityChunkRegistry;
import org.junit.jupiter.api.Test;

/**
 * The chunks generated around Dev at start, through Lost Cities' feature and the woven hooks.
 */
class ChunkGenerationTest {
    private static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.sleep(20);
        return condition.getAsBoolean();
    }

    @Test
    void bufferedWritesLandOnTheServerThreadWithVetoPlantPairsHintsAndMarks() throws Exception {
        ServerLevel level = StandInServer.get().m_129783_();
        // Chunk (1, 1): its plan lands one column a tick, the vine's column last.
        assertTrue(waitFor(() -> level.m_8055_(new BlockPos(28, 70, 28)).m_60734_() == Blocks.f_50191_, 5000), "vine");
        BlockPos plant = new BlockPos(24, 65, 24);
        assertEquals(DoubleBlockHalf.LOWER, level.m_8055_(plant).m_61143_(BlockStateProperties.f_61401_));
        assertEquals(DoubleBlockHalf.UPPER, level.m_8055_(plant.m_7494_()).m_61143_(BlockStateProperties.f_61401_));

        // The floor sits on the preliminary surface served from precomputed data (64; the
        // original sampler gives 63), and the post on it is vetoed by the spawn protector.
        assertEquals(Blocks.f_50069_, level.m_8055_(new BlockPos(16, 64, 16)).m_60734_());
        assertTrue(level.m_8055_(new BlockPos(17, 65, 17)).m_60795_());

        WorldGenRegion region = new WorldGenRegion(level);
        assertTrue(CityChunkRegistry.isMarked(region, 3, -3));
        assertFalse(CityChunkRegistry.isMarked(region, 4, 0));
        LODManager lod = LODManager.get(level);
        assertNotNull(lod);
        assertNotNull(lod.getLODData(level, 1, 1));

        String caches = text(run(dev(), "/lc2h cache stats"));
        assertTrue(caches.matches("(?s).*Height: \\S+ [1-9]\\d*/.*"), caches);
        assertTrue(text(run(dev(), "/lc2h cache spill info")).matches(".*\\(files=[1-9]\\d*, .*"));
    }

    @Test
    void floatingVinesInDevsChunkAreCleanedUp() throws Exception {
        ServerLevel level = StandInServer.get().m_129783_();
        assertTrue(waitFor(() -> level.m_8055_(new BlockPos(-20, 70, -20)).m_60734_() == Blocks.f_50191_, 5000), "vine in chunk (-2, -2)");
        assertTrue(waitFor(() -> level.m_8055_(new BlockPos(12, 70, 12)).m_60795_(), 7000), "vine in Dev's chunk");
        assertEquals(Blocks.f_50191_, level.m_8055_(new BlockPos(-20, 70, -20)).m_60734_());
    }
}
