/*
 * Makes the City class's static city-style map usable from many threads by replacing it with a
 * ConcurrentHashMap once the class's static initializer has finished.
 */
package org.galderen.lc2h.mixins;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.worldgen.lost.cityassets.CityStyle;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "mcjty.lostcities.worldgen.lost.City", remap = false)
public class CityConcurrencyMixin {

    /**
     * Mutable lets the injected code reassign this final static field.
     */
    @Shadow
    @Final
    @Mutable
    private static Map<ChunkCoord, CityStyle> CITY_STYLE_MAP;

    @Inject(method = "<clinit>", at = @At("TAIL"))
    private static void lcmulti$wrapCityStyleMap(CallbackInfo ci) {
        // The copy keeps the entries present at the end of static initialization.
        // ConcurrentHashMap accepts no null keys or values, so entries stored later must not be
        // null.
        if (!(CITY_STYLE_MAP instanceof ConcurrentHashMap)) {
            CITY_STYLE_MAP = new ConcurrentHashMap<>(CITY_STYLE_MAP);
        }
    }
}
