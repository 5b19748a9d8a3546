/*
 * Redirects each ConfigValue.set call made inside getProfileForDimension of the target config
 * class. Writes to its SELECTED_PROFILE and SELECTED_CUSTOM_JSON values are dropped, and every
 * other write passes through. The two values are looked up once by reflection in the static block
 * and then matched by identity.
 */
package org.galderen.lc2h.mixins;

import java.lang.reflect.Field;

import net.minecraftforge.common.ForgeConfigSpec;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "mcjty.lostcities.setup.Config", remap = false)
public class ConfigMixin {

    /**
     * Null when the field cannot be read or does not hold a ConfigValue.
     */
    private static ForgeConfigSpec.ConfigValue<?> SELECTED_PROFILE_REF = null;
    private static ForgeConfigSpec.ConfigValue<?> SELECTED_CUSTOM_JSON_REF = null;

    static {
        try {
            Class<?> cfg = Class.forName("mcjty.lostcities.setup.Config");
            Field profileField = cfg.getDeclaredField("SELECTED_PROFILE");
            Field customJsonField = cfg.getDeclaredField("SELECTED_CUSTOM_JSON");
            profileField.setAccessible(true);
            customJsonField.setAccessible(true);
            Object profileValue = profileField.get(null);
            Object customJsonValue = customJsonField.get(null);
            if (profileValue instanceof ForgeConfigSpec.ConfigValue) {
                SELECTED_PROFILE_REF = (ForgeConfigSpec.ConfigValue<?>) profileValue;
            }
            if (customJsonValue instanceof ForgeConfigSpec.ConfigValue) {
                SELECTED_CUSTOM_JSON_REF = (ForgeConfigSpec.ConfigValue<?>) customJsonValue;
            }
        } catch (Throwable ignored) {
        }
    }

    @Redirect(method = "getProfileForDimension", at = @At(value = "INVOKE", target = "Lnet/minecraftforge/common/ForgeConfigSpec$ConfigValue;set(Ljava/lang/Object;)V"))
    private static void lcmulti$guardConfigSet(ForgeConfigSpec.ConfigValue instance, Object value) {
        try {
            // Identity comparison: only the exact objects read at class load are blocked. If both
            // references stayed null, a set on any non-null value goes through.
            if (instance == SELECTED_PROFILE_REF || instance == SELECTED_CUSTOM_JSON_REF) {
                return;
            }
        } catch (Throwable ignored) {
        }
        // Any value other than the two guarded ones is written exactly as the original call would
        // have written it.
        instance.set(value);
    }
}
