// Stand-in for Lost Cities' Config (host mod, not shipped): the selected profile, and the profile
// each dimension uses.
package mcjty.lostcities.setup;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.loading.MixinWeaver;

public class Config {
    private static final String CONFIG_VALUE_SET = "Lnet/minecraftforge/common/ForgeConfigSpec$ConfigValue;set(Ljava/lang/Object;)V";

    public static final ForgeConfigSpec.ConfigValue<String> SELECTED_PROFILE = new ForgeConfigSpec.ConfigValue<>("<CHECK>");
    public static final ForgeConfigSpec.ConfigValue<String> SELECTED_CUSTOM_JSON = new ForgeConfigSpec.ConfigValue<>("");
    public static final ForgeConfigSpec.ConfigValue<String> DEFAULT_PROFILE = new ForgeConfigSpec.ConfigValue<>("default");

    /** The overworld gets the default profile, other dimensions none; the choice is stored as selected. */
    public static String getProfileForDimension(ResourceKey<Level> type) {
        String profile = type == Level.f_46428_ ? DEFAULT_PROFILE.get() : "";
        MixinWeaver.redirect(Config.class, "getProfileForDimension", CONFIG_VALUE_SET, () -> SELECTED_PROFILE.set(profile), SELECTED_PROFILE, profile);
        MixinWeaver.redirect(Config.class, "getProfileForDimension", CONFIG_VALUE_SET, () -> SELECTED_CUSTOM_JSON.set(""), SELECTED_CUSTOM_JSON, "");
        return profile;
    }
}
