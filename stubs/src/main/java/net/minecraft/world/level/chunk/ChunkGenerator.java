// Stand-in for Minecraft's ChunkGenerator (host type): the features that decorate each new chunk,
// run in the order they were added.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.server.level.WorldGenRegion;

public class ChunkGenerator {
    public static final List<BiConsumer<WorldGenRegion, ChunkAccess>> FEATURES = new CopyOnWriteArrayList<>();

    public static void applyBiomeDecoration(WorldGenRegion region, ChunkAccess chunk) {
        for (BiConsumer<WorldGenRegion, ChunkAccess> feature : FEATURES) feature.accept(region, chunk);
    }
}
