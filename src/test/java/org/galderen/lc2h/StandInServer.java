package org.galderen.lc2h;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.galderen.lc2h.core.async.AsyncManager;
import org.galderen.lc2h.core.async.PriorityScheduler;

/**
 * One stand-in server for the whole test run, started as the README's start command starts it,
 * with the mods loaded from their mods.toml files and the chunks around Dev generated.
 */
public final class StandInServer {
    private static MinecraftServer server;

    private StandInServer() {}

    /**
     * Synchronized so that tests running in parallel start only one server.
     */
    public static synchronized MinecraftServer get() throws Exception {
        if (server == null) {
            // Relative to the working directory; LC2HTest checks the spill store against the same
            // path.
            server = Main.start(Path.of("world"));
            // Generation leaves precompute work queued; tests start once it has run.
            PriorityScheduler ps = AsyncManager.getPriorityScheduler();
            // The wait ends when the queue empties or after 15 s, whichever comes first. With no
            // scheduler it does not wait.
            long deadline = System.currentTimeMillis() + 15_000L;
            while (ps != null && ps.getPendingUniqueCount() > 0 && System.currentTimeMillis() < deadline) Thread.sleep(50);
            Thread.sleep(300);
        }
        return server;
    }

    public static ServerPlayer dev() throws Exception {
        // The first online player; throws if no player is online.
        return get().m_6846_().m_11314_().get(0);
    }

    /**
     * Runs a typed line on the server thread, as the player given or from the console (null), and
     * returns what the source was sent.
     */
    public static List<String> run(ServerPlayer player, String line) throws Exception {
        MinecraftServer s = get();
        List<String> out = new CopyOnWriteArrayList<>();
        CommandSourceStack source = new CommandSourceStack(s, player, 4, c -> out.add(c.getString()));
        // executeBlocking waits, so out is complete when this returns.
        s.executeBlocking(() -> s.m_129892_().m_230957_(source, line));
        return out;
    }

    public static String text(List<String> lines) {
        return String.join("\n", lines);
    }
}
