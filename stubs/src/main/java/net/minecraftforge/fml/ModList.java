// Stand-in for Forge's ModList (host type): the mods declared by the mods.toml files found at load.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModList {
    private static volatile ModList instance = new ModList(List.of());

    private final List<ModContainer> mods;

    public ModList(List<ModContainer> mods) {
        this.mods = mods;
    }

    public static ModList get() {
        return instance;
    }

    public static void set(ModList list) {
        instance = list;
    }

    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    public List<IModInfo> getMods() {
        List<IModInfo> infos = new ArrayList<>();
        for (ModContainer c : mods) infos.add(c.getModInfo());
        return infos;
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(c -> c.getModId().equals(modId)).findFirst();
    }
}
