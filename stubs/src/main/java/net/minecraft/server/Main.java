// Stand-in for the dedicated server's start (host code): loads the mods as Forge does, starts a
// server with one overworld and one operator, "Dev", and reads commands from standard input. A
// line starting with "/" is Dev's chat command, any other line runs from the console; "stop" or
// the end of input stops the server.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.server.ServerLifecycleHooks;

public class Main {
    /** Chunks generated around a joining player, in each direction. */
    public static final int VIEW_DISTANCE = 2;

    public static void main(String[] args) throws Exception {
        MinecraftServer server = start(Paths.get("world"));
        ServerPlayer player = server.m_6846_().m_11314_().get(0);
        CommandSourceStack playerSource = new CommandSourceStack(server, player, 4, player::m_213846_);
        CommandSourceStack console = new CommandSourceStack(server, null, 4, c -> System.out.println(c.getString()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String command = line.trim();
            if (command.isEmpty()) continue;
            if (command.equals("stop")) break;
            CommandSourceStack source = command.startsWith("/") ? playerSource : console;
            server.execute(() -> server.m_129892_().m_230957_(source, command));
        }
        stop(server);
        System.exit(0);
    }

    /**
     * Works in the current folder, as the game does: the world lives in worldDir, which gets a
     * level.dat on first start. Returns once the server has started, Dev has joined and the
     * chunks around Dev are generated.
     */
    public static MinecraftServer start(Path worldDir) throws Exception {
        Files.createDirectories(worldDir);
        Path levelDat = worldDir.resolve("level.dat");
        if (!Files.exists(levelDat)) Files.write(levelDat, new byte[0]);
        ModLoader.loadMods();

        MinecraftServer server = new MinecraftServer(worldDir);
        ServerLifecycleHooks.setCurrentServer(server);
        server.startTicking();
        server.executeBlocking(() -> {
            MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
            MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
            MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
            ServerLevel overworld = server.m_129783_();
            ServerPlayer dev = new ServerPlayer(overworld, "Dev", new Vec3(0.5, 64.0, 0.5), 4, System.out::println);
            overworld.addEntity(dev);
            server.m_6846_().m_11314_().add(dev);
            System.out.println("Dev joined the game");
        });
        server.generateChunksAround(server.m_6846_().m_11314_().get(0), VIEW_DISTANCE).join();
        return server;
    }

    public static void stop(MinecraftServer server) {
        server.executeBlocking(() -> {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                server.m_6846_().m_11314_().remove(player);
                player.m_9236_().removeEntity(player);
            }
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        });
        server.halt();
        ServerLifecycleHooks.setCurrentServer(null);
    }
}
