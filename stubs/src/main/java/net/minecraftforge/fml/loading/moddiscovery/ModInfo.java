// Stand-in for Forge's ModInfo (host type): one [[mods]] entry of a mods.toml.
package net.minecraftforge.fml.loading.moddiscovery;

import net.minecraftforge.forgespi.language.IModInfo;

public record ModInfo(String modId, String displayName, String version) implements IModInfo {
    @Override public String getModId() { return modId; }
    @Override public String getDisplayName() { return displayName; }
    /**
     * String, not ArtifactVersion, here.
     */
    @Override public Object getVersion() { return version; }
}
