// Stand-in for Forge's mod loading (host code): reads every META-INF/mods.toml on the class path
// into the ModList, builds the @Mod classes found in those class-path folders, registers their
// @Mod.EventBusSubscriber classes, then posts the common-setup and load-complete events.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

public class ModLoader {
    private static final String MODS_TOML = "META-INF/mods.toml";

    public static void loadMods() throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<ModContainer> containers = new ArrayList<>();
        List<Path> roots = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources(MODS_TOML))) {
            try (InputStream in = url.openStream()) {
                containers.addAll(parseMods(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
            // Only a mods.toml found on disk gives a class root, root/META-INF/mods.toml yielding
            // root; one inside a jar still joins the ModList, but its classes are never scanned or
            // built, unlike in Forge.
            if ("file".equals(url.getProtocol())) roots.add(Paths.get(url.toURI()).getParent().getParent());
        }
        ModList.set(new ModList(containers));

        List<Class<?>> modClasses = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        for (Path root : roots) {
            for (String name : classNames(root)) {
                Class<?> type;
                try {
                    type = Class.forName(name, false, loader);
                } catch (Throwable t) {
                    continue;
                }
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && ModList.get().isLoaded(mod.value())) modClasses.add(type);
                if (type.isAnnotationPresent(Mod.EventBusSubscriber.class)) subscribers.add(type);
            }
        }

        Map<String, IEventBus> modBuses = new LinkedHashMap<>();
        for (Class<?> type : modClasses) {
            IEventBus bus = new EventBus();
            modBuses.put(type.getAnnotation(Mod.class).value(), bus);
            FMLJavaModLoadingContext.set(new FMLJavaModLoadingContext(bus));
            try {
                type.getDeclaredConstructor().newInstance();
            } finally {
                FMLJavaModLoadingContext.set(null);
            }
        }
        for (Class<?> type : subscribers) {
            Mod.EventBusSubscriber sub = type.getAnnotation(Mod.EventBusSubscriber.class);
            IEventBus bus = sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBuses.get(sub.modid()) : MinecraftForge.EVENT_BUS;
            if (bus != null) bus.register(type);
        }
        // Only these two lifecycle events are posted, one bus after another on this thread,
        // whereas Forge posts more lifecycle events and dispatches these to mods in parallel.
        postToMods(modBuses, new FMLCommonSetupEvent());
        postToMods(modBuses, new FMLLoadCompleteEvent());
    }

    private static void postToMods(Map<String, IEventBus> modBuses, Event event) {
        for (IEventBus bus : modBuses.values()) bus.post(event);
    }

    private static List<ModContainer> parseMods(String toml) {
        List<ModContainer> mods = new ArrayList<>();
        for (String section : toml.split("(?m)^\\s*(?=\\[)")) {
            if (!section.startsWith("[[mods]]")) continue;
            String modId = value(section, "modId");
            if (modId != null) mods.add(new ModContainer(new ModInfo(modId, value(section, "displayName"), value(section, "version"))));
        }
        return mods;
    }

    private static String value(String section, String key) {
        // Reads only double-quoted values on one line, so a single-quoted TOML string, which
        // Forge's parser accepts, gives null here.
        Matcher m = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(section);
        return m.find() ? m.group(1) : null;
    }

    private static List<String> classNames(Path root) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            return files.map(p -> root.relativize(p).toString())
                .filter(n -> n.endsWith(".class"))
                .map(n -> n.substring(0, n.length() - ".class".length()).replace(root.getFileSystem().getSeparator(), "."))
                .toList();
        }
    }
}
