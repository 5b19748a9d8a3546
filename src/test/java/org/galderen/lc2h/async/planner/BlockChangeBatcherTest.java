/*
 * Checks how BlockChangeBatcher.sortBatch orders the block changes of a GenerationPlan, using five
 * adds made in scrambled order. With the double-block batcher flag on, changes come out grouped by
 * column and rising in height, and two writes to one position keep their call order. The single
 * tall-grass add also comes out as a lower half plus an upper half one block above, so five adds
 * give six changes. With the flag off, the order is the call order. The flag is a static config
 * field, so it is set back after each test.
 */
package org.galderen.lc2h.async.planner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.galderen.lc2h.config.MultithreadingConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BlockChangeBatcherTest {
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private static final BlockState GRASS = Blocks.f_50440_.m_49966_();

    /**
     * The flag is static and shared by every test in the run, so the test that turns it off must
     * not leave it off for later tests.
     */
    @AfterEach
    void restore() {
        MultithreadingConfig.ENABLE_ASYNC_DOUBLE_BLOCK_BATCHER = true;
    }

    /**
     * Position (1,70,0) is written twice, first stone and then grass, so the sort has to show that
     * the later write stays after the earlier one.
     */
    private static GenerationPlan plan() {
        GenerationPlan plan = new GenerationPlan();
        plan.add(new BlockPos(1, 70, 0), STONE, 2);
        plan.add(new BlockPos(0, 65, 5), Blocks.f_50359_.m_49966_(), 2);
        plan.add(new BlockPos(0, 64, 5), GRASS, 2);
        plan.add(new BlockPos(1, 70, 0), GRASS, 2);
        plan.add(new BlockPos(0, 60, 0), STONE, 2);
        return plan;
    }

    /**
     * Prints each change as x,y,z=state, separated by single spaces, so a whole ordering can be
     * compared as one string.
     */
    private static String describe(List<GenerationPlan.BlockChange> changes) {
        StringBuilder sb = new StringBuilder();
        for (GenerationPlan.BlockChange c : changes) sb.append(c.pos.m_123341_()).append(',').append(c.pos.m_123342_()).append(',').append(c.pos.m_123343_()).append('=').append(c.state).append(' ');
        return sb.toString().trim();
    }

    @Test
    void sortsByColumnThenUpwardKeepingLaterWritesAndPlantHalvesTogether() {
        // Expected trace: column (0,0) comes first, with y=60; then column (0,5) rising 64, 65,
        // 66; then column (1,0), where stone stays before grass.
        List<GenerationPlan.BlockChange> sorted = BlockChangeBatcher.sortBatch(plan().getChanges());
        assertEquals("0,60,0=Block{minecraft:stone} "
            + "0,64,5=Block{minecraft:grass_block} "
            + "0,65,5=Block{minecraft:tall_grass}[half=lower] "
            + "0,66,5=Block{minecraft:tall_grass}[half=upper] "
            + "1,70,0=Block{minecraft:stone} "
            + "1,70,0=Block{minecraft:grass_block}", describe(sorted));
        // The upper half at index 3 is checked through its property value as well, not only
        // through its printed form.
        assertEquals(DoubleBlockHalf.UPPER, sorted.get(3).state.m_61143_(BlockStateProperties.f_61401_));
    }

    @Test
    void keepsCallOrderWhenTheBatcherIsOff() {
        // Turned back on by restore() after this test.
        MultithreadingConfig.ENABLE_ASYNC_DOUBLE_BLOCK_BATCHER = false;
        GenerationPlan plan = plan();
        // Comparing the descriptions checks that the order and the states are unchanged and that
        // no plant half is added.
        assertEquals(describe(plan.getChanges()), describe(BlockChangeBatcher.sortBatch(plan.getChanges())));
    }
}
