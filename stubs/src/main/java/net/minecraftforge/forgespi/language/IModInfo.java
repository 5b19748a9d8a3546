// Stand-in for Forge's IModInfo (host type): what a mods.toml says of one mod.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    /**
     * Forge's returns ArtifactVersion.
     */
    Object getVersion();
}
