/*
 * Checks that ChunkCoord.packWorldKey gives 25 distinct keys for the 5 by 5 grid of x and z from
 * -2 to 2, and different keys per dimension. It also checks that "overworld" and
 * "minecraft:overworld" name one dimension in packed keys and in ChunkCoord equality, hashCode and
 * offset.
 */
package org.galderen.lc2h.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ChunkCoordTest {
    @Test
    void packsOneKeyPerBlockColumnAndDimension() {
        Set<Long> keys = new HashSet<>();
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) keys.add(ChunkCoord.packWorldKey("overworld", x, z));
        }
        assertEquals(25, keys.size());
        assertEquals(ChunkCoord.packWorldKey("overworld", -1, 7), ChunkCoord.packWorldKey("minecraft:overworld", -1, 7));
        assertNotEquals(ChunkCoord.packWorldKey("overworld", 8, 8), ChunkCoord.packWorldKey("the_nether", 8, 8));
    }

    @Test
    void bothOverworldSpellingsAreOneCoord() {
        ChunkCoord a = ChunkCoord.of("overworld", 3, -7);
        ChunkCoord b = new ChunkCoord("minecraft:overworld", 3, -7);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // offset(1, -2) moves (3, -7) to (4, -9), which must equal a coord built with the short
        // spelling.
        assertEquals(ChunkCoord.of("overworld", 4, -9), b.offset(1, -2));
    }
}
