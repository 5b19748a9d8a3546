/*
 * Hooks LC2H into the Forge lifecycle and drives its static subsystems in a fixed order from event
 * handlers. The constructor registers this instance on the game event bus and adds the setup and
 * load-complete listeners to the mod bus. Load-complete reads configuration and sets up the
 * generation planner. Server-about-to-start brings up the thread pool, async manager and cache
 * manager when threading is enabled, and server-started opens the spill store and player
 * preloader. Server-stopping tears these down and clears the static initialized flag that the
 * start handler checks.
 */
package org.galderen.lc2h;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.galderen.lc2h.async.planner.GenerationPlanController;
import org.galderen.lc2h.cache.CacheManager;
import org.galderen.lc2h.commands.LC2HCommand;
import org.galderen.lc2h.config.MultithreadingConfig;
import org.galderen.lc2h.core.threading.ThreadPoolManager;
import org.galderen.lc2h.logging.LCLogger;
import org.galderen.lc2h.logging.LogSpamFilterInstaller;

@Mod(LC2H.MODID)
public class LC2H {
    public static final String MODID = "lc2h";
    // Initialization guard to prevent duplicate initialization
    private static boolean initialized = false;
    public LC2H() {
        LCLogger.initialize();
        LCLogger.info("LC2H mod is starting up");

        MinecraftForge.EVENT_BUS.register(this);
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.addListener(this::onCommonSetup);
        modBus.addListener(this::onLoadComplete);
    }

    @SubscribeEvent
    public void onLoadComplete(FMLLoadCompleteEvent event) {
        // Configuration is loaded before GenerationPlanController.initialiseFromConfig reads it. A
        // missing Lost Cities class is only logged, so loading carries on. Any other Exception
        // lands in the catch below and switches all threading off before any server starts.
        try {
            // Assess status before any heavy systems are initialized
            LCLogger.printBootBanner("LC2H Init", new String[] {
                "Loading configuration and probing Lost Cities"
            });
            
            // Load configuration
            MultithreadingConfig.loadConfig();

            // Check that the Lost Cities main class is present
            try {
                // The class is looked up only to prove it is present; the returned Class is used
                // for nothing but the log line.
                Class<?> lostCitiesClass = Class.forName("mcjty.lostcities.LostCities");
                LCLogger.info("Found Lost Cities mod main class: " + lostCitiesClass.getName());
            } catch (ClassNotFoundException e) {
                LCLogger.error("Lost Cities mod main class not found! Mixins will not work: " + e.getMessage());
            }

            LCLogger.info("Loading configuration...");
            MultithreadingConfig.loadConfig();
            // Initialize the generation planner from config
            GenerationPlanController.initialiseFromConfig();
    } catch (Exception e) {
            // Exceptions from config loading or planner setup are logged with their stack trace
            // here and never reach Forge, so the game keeps loading.
            LCLogger.error("Failed to initialize LC2H, disabling threading", e);
            // Disable threading to prevent further issues
            MultithreadingConfig.disableAllThreading();
        }
    }

    /**
     * Reached only through the mod-bus listener added in the constructor; it logs and keeps no
     * state.
     */
    private void onCommonSetup(FMLCommonSetupEvent event) {
    LCLogger.logInitialization();
        LCLogger.info("Boot complete: FMLCommonSetupEvent");
    }


    /**
     * Runs on each server start; the flag skips a repeated event for the same server and is cleared
     * when the server stops, so the next server in the same process sets up again.
     */
    @SubscribeEvent
    public void onServerAboutToStart(ServerAboutToStartEvent event) {
            // Guard: skip if already initialized
            if (initialized) {
                LCLogger.info("LC2H already initialized, skipping");
                return;
            }

        // Setup runs in a fixed order: thread pool, then async manager, then caches. initialized
        // becomes true only after every step has returned. If a step throws, the flag stays false,
        // so a later about-to-start event tries the whole setup again.
        try {
                // Install the log spam filter
                LogSpamFilterInstaller.install();

                // Log system information
                LCLogger.infoBox("LC2H Late Init", new String[]{
                    "Java: " + System.getProperty("java.version"),
                    "Cores: " + Runtime.getRuntime().availableProcessors(),
                    "Max memory: " + (Runtime.getRuntime().maxMemory() / 1024 / 1024) + "MB",
                    "Threading enabled: " + MultithreadingConfig.isThreadingEnabled()
                });

                LCLogger.info("Late initialization starting");
                // Expose server to logger for in-game logging
                try { org.galderen.lc2h.logging.LCLogger.setServer(event.getServer()); } catch (Throwable ignored) {}

                // With threading disabled, only the warning below runs, but initialized is still
                // set to true afterwards.
                if (MultithreadingConfig.isThreadingEnabled()) {
                    LCLogger.info("Initializing multithreading components...");

                    // Initialize thread pool manager first
                    LCLogger.info("1. Initializing ThreadPoolManager...");
                    org.galderen.lc2h.core.threading.ThreadPoolManager.initialize();

                    // Initialize async manager
                    LCLogger.info("2. Initializing AsyncManager...");
                    org.galderen.lc2h.core.async.AsyncManager.initialize();

                    // Initialize cache manager
                    LCLogger.info("3. Initializing CacheManager...");
                    CacheManager.initialize();

                    // Log final status
                    LCLogger.infoBox("Multithreading Status", new String[]{
                        "Threading enabled: " + ThreadPoolManager.isEnabled(),
                        "Noise processing: ACTIVE",
                        "Building optimization: ACTIVE",
                        "Cache management: ACTIVE",
                        "Thread safety: ENABLED"
                    });

                    // Memory and system info
                    Runtime runtime = Runtime.getRuntime();
                    // Each byte count is divided by 1024 twice, truncating to whole megabytes; for
                    // example 3,221,225,472 bytes gives 3,145,728 and then 3072 MB.
                    long totalMemory = runtime.totalMemory() / 1024 / 1024;
                    long maxMemory = runtime.maxMemory() / 1024 / 1024;
                    long freeMemory = runtime.freeMemory() / 1024 / 1024;

                    LCLogger.info("Memory: " + freeMemory + "MB free, " + totalMemory + "MB total, " + maxMemory + "MB max");
                    LCLogger.info("Java Version: " + System.getProperty("java.version"));
                    LCLogger.info("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.arch"));

                } else {
                    LCLogger.warn("Multithreading disabled by configuration");
                }

                // Mark as initialized
                initialized = true;

            } catch (Exception e) {
                // Unlike the load-complete handler, this also calls ThreadPoolManager.disable,
                // because ThreadPoolManager.initialize may already have run before the step that
                // failed.
                LCLogger.error("Failed to initialize LC2H, disabling threading", e);
                // Disable threading to prevent further issues
                MultithreadingConfig.disableAllThreading();
                ThreadPoolManager.disable();
            }
        }



    /**
     * Forge posts this event for each new command dispatcher, so LC2HCommand.register runs again
     * for every server that starts in the process.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        LC2HCommand.register(dispatcher);
        LCLogger.info("Registered LC2H commands");
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // Set server reference for in-game logging
        LCLogger.setServer(event.getServer());
        LCLogger.info("Server reference set for in-game logging");
        // Each startup step has its own try, so a spill store that fails to open does not stop the
        // player preloader from starting; only the Throwable's message is logged.
        try {
            // Initialize precomputed data spill store in the world root
            java.nio.file.Path worldRoot = event.getServer().m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_);
            org.galderen.lc2h.data.PrecomputedDataSpillStore.init(worldRoot);
        } catch (Throwable t) {
            LCLogger.warn("Failed to init spill store: " + t.getMessage());
        }
        try {
            org.galderen.lc2h.core.threading.PlayerPreloader.start(event.getServer());
            LCLogger.info("Player preloader started");
        } catch (Throwable t) {
            LCLogger.warn("Failed to start player preloader: " + t.getMessage());
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Teardown runs in this order: preloader, then async scheduler and caches, then
        // ThreadPoolManager.shutdownNow, then the spill store. Every step swallows its own
        // Throwable, so one failing step cannot skip the ones after it.
        LCLogger.info("Server stopping - shutting down LC2H components");
        try { org.galderen.lc2h.core.threading.PlayerPreloader.stop(); } catch (Throwable ignored) {}
        try {
            try { org.galderen.lc2h.core.async.AsyncManager.stopScheduler(); } catch (Throwable ignored) {}
            CacheManager.shutdownAll();
        } catch (Throwable ignored) {}
        try { ThreadPoolManager.shutdownNow(); } catch (Throwable ignored) {}
        // The next world inits the spill store in its own folder.
        try { org.galderen.lc2h.data.PrecomputedDataSpillStore.shutdown(); } catch (Throwable ignored) {}
        initialized = false;
        LCLogger.info("LC2H graceful shutdown complete");
    }
}
