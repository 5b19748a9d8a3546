/*
 * Works out which variant of the C2ME mod is loaded, and whether its chunk-system and scheduler
 * classes can be loaded, and reports this as a DetectionResult. detect() first tries the static
 * candidate table in order and returns the first result whose type is not UNKNOWN. If none
 * matches, it scans Forge's ModList for any mod id containing "c2me" and probes the union of every
 * candidate's anchor classes. After that it tries a classpath resource probe, and if that also
 * fails it returns an empty UNKNOWN result. Every probe catches its own failures and logs them
 * only at debug level, so detection never throws. The tables are filled once in the static
 * initializer and only read afterwards.
 */
package org.galderen.lc2h.integration.c2me.detection;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;

import org.galderen.lc2h.logging.LCLogger;

public final class C2MEDetector {

    /**
     * Order matters, because detect() stops at the first match: entries that share a mod id must
     * come before the id-only entry that would otherwise claim it.
     */
    private static final List<Candidate> CANDIDATES = new ArrayList<>();
    /**
     * LinkedHashSet keeps the first-seen order and drops duplicates; both sets are probed only by
     * detectViaModList when no candidate matched.
     */
    private static final Set<String> GENERIC_CHUNK_ANCHORS = new LinkedHashSet<>();
    private static final Set<String> GENERIC_SCHEDULER_ANCHORS = new LinkedHashSet<>();

    static {
        // This entry needs its anchor class to load; the "c2me" id lookup only supplies the mod
        // id, name and version when that mod is also loaded.
        CANDIDATES.add(new Candidate(
                DetectionResult.Type.C2ME_FABRIC,
                "com.ishland.c2me.base.common.C2MEConfig",
                List.of("c2me"),
                "C2ME (Fabric)",
                List.of(
                        "com.ishland.c2me.common.scheduler.ChunkSystem",
                        "com.ishland.c2me.opts.dfc.common.scheduler.DfcChunkScheduler"
                ),
                List.of(
                        "com.ishland.c2me.common.scheduler.Scheduler",
                        "com.ishland.c2me.common.scheduler.ChunkTaskScheduler"
                )
        ));
        // The modern build shares the "c2me" id with the id-only entry below, so it is tried first
        // and its own anchor class decides.
        CANDIDATES.add(new Candidate(
                DetectionResult.Type.C2ME_FORGE,
                "com.ishland.c2me.C2MEMod",
                List.of(
                        "c2me",
                        "c2me_base",
                        "c2me_threading_chunkio",
                        "c2me_threading_worldgen",
                        "c2me_opts_scheduling"
                ),
                "c2meF",
                List.of(
                        "com.ishland.c2me.threading.chunkio.common.AsyncSerializationManager",
                        "com.ishland.c2me.threading.chunkio.mixin.MixinThreadedAnvilChunkStorage",
                        "com.ishland.c2me.threading.worldgen.mixin.MixinThreadedAnvilChunkStorage"
                ),
                List.of(
                        "com.ishland.c2me.base.common.scheduler.SchedulingManager",
                        "com.ishland.c2me.base.common.scheduler.ScheduledTask",
                        "com.ishland.c2me.opts.scheduling.common.ServerMidTickTask",
                        "com.ishland.c2me.opts.scheduling.common.IThreadedAnvilChunkStorage",
                        "com.ishland.c2me.opts.scheduling.mixin.task_scheduling.MixinThreadedAnvilChunkStorage"
                )
        ));
        // A null anchor class makes this candidate match on the mod id alone, so any loaded "c2me"
        // mod reaches here if neither anchor class above is present.
        CANDIDATES.add(new Candidate(
                DetectionResult.Type.C2ME_FORGE,
                null,
                List.of("c2me"),
                "C2ME (Forge)",
                List.of(
                        "org.yatopiamc.c2me.common.threading.worldgen.C2MEChunkGenWorker",
                        "org.yatopiamc.c2me.common.config.C2MEConfig"
                ),
                List.of(
                        "org.yatopiamc.c2me.common.util.C2MEForkJoinWorkerThreadFactory",
                        "org.yatopiamc.c2me.mixin.C2MEMixinPlugin"
                )
        ));
        // This entry needs its anchor class; its separate mod id keeps it from colliding with the
        // "c2me" entries above.
        CANDIDATES.add(new Candidate(
                DetectionResult.Type.C2ME_SINYTRA,
                "org.sinytra.c2me.C2MELoader",
                List.of("c2me-sinytra"),
                "C2ME (Sinytra)",
                List.of("org.sinytra.c2me.common.scheduler.ChunkSystem"),
                List.of("org.sinytra.c2me.common.scheduler.ChunkTaskScheduler")
        ));

        // Must stay after every CANDIDATES.add, or a later candidate's anchors would be missing
        // from the generic sets.
        for (Candidate candidate : CANDIDATES) {
            GENERIC_CHUNK_ANCHORS.addAll(candidate.chunkSystemAnchors);
            GENERIC_SCHEDULER_ANCHORS.addAll(candidate.schedulerAnchors);
        }
    }

    private C2MEDetector() {
    }

    /**
     * Example: when the mod "c2me" is loaded but neither com.ishland anchor class exists, the
     * first two entries return absent and the third, which has no anchor class, matches with type
     * C2ME_FORGE.
     */
    public static DetectionResult detect() {
        for (Candidate candidate : CANDIDATES) {
            DetectionResult result = candidate.tryDetect();
            if (result.isPresent()) {
                return result;
            }
        }
        // Reached only when no candidate matched, for example when the mod id is "c2me-extra",
        // which no candidate lists; null here means the scan found nothing.
        DetectionResult modListDetection = detectViaModList();
        if (modListDetection != null) {
            return modListDetection;
        }

        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // A hit still yields type UNKNOWN, so isPresent() is false, but the result carries a
            // display name; ModuleRegistry then resolves it to the conservative bridge under that
            // name.
            if (cl != null && cl.getResource("com/ishland/c2me") != null) {
                return new DetectionResult(
                        DetectionResult.Type.UNKNOWN,
                        null,
                        "C2ME namespace (resource)",
                        null,
                        false,
                        false
                );
            }
        } catch (Throwable t) {
            debug("C2ME resource fallback failed", t);
        }

        // Same shape as DetectionResultFactory.absent(): no type, no metadata, both flags false.
        return new DetectionResult(DetectionResult.Type.UNKNOWN, null, null, null, false, false);
    }

    /**
     * Separate from detect(): it looks only at jar file names in the "mods" directory, resolved
     * against the working directory, and matches "c2mef" case-insensitively; any I/O error gives
     * false.
     */
    public static boolean hasC2MEFJar() {
        try {
            java.nio.file.Path modsPath = java.nio.file.Paths.get("mods");
            if (!java.nio.file.Files.exists(modsPath) || !java.nio.file.Files.isDirectory(modsPath)) {
                return false;
            }

            // Try-with-resources closes the directory stream even when a match returns early.
            try (java.nio.file.DirectoryStream<java.nio.file.Path> stream = java.nio.file.Files.newDirectoryStream(modsPath, "*.jar")) {
                for (java.nio.file.Path jar : stream) {
                    String name = jar.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
                    if (name.contains("c2mef")) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * One way a variant can be recognised: an optional anchor class, the mod ids to look up for
     * metadata, a fallback name, and the classes that signal chunk-system and scheduler support.
     */
    private static final class Candidate {
        private final DetectionResult.Type type;
        private final String anchorClass;
        private final List<String> modIds;
        private final String friendlyName;
        private final List<String> chunkSystemAnchors;
        private final List<String> schedulerAnchors;

        Candidate(DetectionResult.Type type, String anchorClass, List<String> modIds, String friendlyName, List<String> chunkSystemAnchors, List<String> schedulerAnchors) {
            this.type = type;
            this.anchorClass = anchorClass;
            this.modIds = modIds;
            this.friendlyName = friendlyName;
            this.chunkSystemAnchors = chunkSystemAnchors;
            this.schedulerAnchors = schedulerAnchors;
        }

        /**
         * A candidate matches when its anchor class loads, or, when it has no anchor, when one of
         * its mod ids is loaded; otherwise the result is absent.
         */
        DetectionResult tryDetect() {
            try {
                boolean anchorPresent = anchorClass != null && !anchorClass.isBlank();
                if (anchorPresent && !classExists(anchorClass)) {
                    return DetectionResultFactory.absent();
                }

                // May be empty even when the anchor class loaded; the metadata below then falls
                // back to the candidate's own values.
                Optional<ModContainer> modContainer = resolveMod(modIds);
                if (!anchorPresent && modContainer.isEmpty()) {
                    return DetectionResultFactory.absent();
                }

                // Example: with the C2MEMod anchor present but no matching mod container, modId
                // becomes "c2me" (the first listed id), the name becomes "c2meF" and the version
                // is null.
                String modId = modContainer
                        .map(container -> container.getModId())
                        .orElseGet(() -> modIds.stream().findFirst().orElse(null));
                // A blank display name from the mod metadata is replaced with the candidate's
                // fallback name.
                String name = modContainer
                        .map(container -> container.getModInfo().getDisplayName())
                        .filter(display -> !display.isBlank())
                        .orElse(friendlyName);
                String version = modContainer
                        .map(container -> container.getModInfo().getVersion().toString())
                        .orElse(null);

                boolean chunkSystem = classExistsAny(chunkSystemAnchors);
                boolean scheduler = classExistsAny(schedulerAnchors);

                boolean fallbackScheduler = false;
                // Every candidate type is non-UNKNOWN, and this point is reached only with an
                // anchor or a mod container, so a matched candidate always reports scheduler
                // support; only chunkSystem reflects the actual class probe.
                if (!scheduler && type != DetectionResult.Type.UNKNOWN && (modContainer.isPresent() || anchorPresent)) {
                    scheduler = true;
                    fallbackScheduler = true;
                }
                if (fallbackScheduler) {
                    LCLogger.info("C2MEDetector: scheduler anchors missing for " + name + " (" + modId + ") - assuming scheduler support is present");
                }

                return new DetectionResult(type, modId, name, version, chunkSystem, scheduler);
            } catch (Throwable t) {
                debug("Candidate detection failed for " + anchorClass, t);
                return DetectionResultFactory.absent();
            }
        }
    }

    /**
     * The first mod in ModList order whose lowercased id contains "c2me" wins; the type is guessed
     * from its name and id, because no candidate claimed it.
     */
    private static DetectionResult detectViaModList() {
        try {
            ModList list = ModList.get();
            if (list == null) {
                return null;
            }
            for (IModInfo info : list.getMods()) {
                if (info == null) {
                    continue;
                }
                String modId = info.getModId();
                if (modId == null) {
                    continue;
                }
                String normalized = modId.toLowerCase(Locale.ROOT);
                if (!normalized.contains("c2me")) {
                    continue;
                }
                DetectionResult.Type type = guessTypeFromModId(normalized, info.getDisplayName());
                String displayName = info.getDisplayName();
                String version = info.getVersion().toString();
                // The generic sets are true if any variant's classes load, not just the guessed
                // variant's.
                boolean chunkSystem = classExistsAny(GENERIC_CHUNK_ANCHORS);
                boolean scheduler = classExistsAny(GENERIC_SCHEDULER_ANCHORS);
                LCLogger.info("C2MEDetector: detected mod via ModList scan: " + displayName + " (" + modId + ") type=" + type);
                return new DetectionResult(type, modId, displayName, version, chunkSystem, scheduler);
            }
        } catch (Throwable t) {
            debug("mod list scan failed", t);
        }
        return null;
    }

    /**
     * Passing false for initialize loads the class without running its static initializers; a
     * missing class is the expected case and is not logged.
     */
    private static boolean classExists(String className) {
        if (className == null || className.isBlank()) {
            return false;
        }
        try {
            Class.forName(className, false, Thread.currentThread().getContextClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        } catch (Throwable t) {
            debug("Failed to probe class " + className, t);
            return false;
        }
    }

    /**
     * Stops at the first class that loads; a null or empty collection gives false.
     */
    private static boolean classExistsAny(Iterable<String> classNames) {
        if (classNames == null) {
            return false;
        }
        for (String className : classNames) {
            if (classExists(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ids are tried in list order and lowercased before lookup. For example, if "c2me" is not
     * loaded but "c2me_base" is, the second candidate gets the "c2me_base" container.
     */
    private static Optional<ModContainer> resolveMod(List<String> modIds) {
        if (modIds == null || modIds.isEmpty()) {
            return Optional.empty();
        }
        try {
            ModList list = ModList.get();
            if (list == null) {
                return Optional.empty();
            }
            for (String modId : modIds) {
                if (modId == null || modId.isBlank()) {
                    continue;
                }
                String lowered = modId.toLowerCase(Locale.ROOT);
                Optional<? extends ModContainer> container = list.getModContainerById(lowered);
                if (container.isPresent()) {
                    // The identity map widens Optional<? extends ModContainer> to
                    // Optional<ModContainer>.
                    return container.map(c -> c);
                }
            }
        } catch (Throwable t) {
            debug("resolveMod (" + modIds + ") failed", t);
        }
        return Optional.empty();
    }

    private static DetectionResult.Type guessTypeFromModId(String modId, String displayName) {
        // The modId argument is already lowercased by the caller, so both parts of the search
        // string are lowercase.
        String source = (displayName == null ? "" : displayName.toLowerCase(Locale.ROOT)) + modId;
        // "sinytra" is checked before "fabric", so a name containing both maps to C2ME_SINYTRA;
        // anything else defaults to C2ME_FORGE, e.g. id "c2me-fabric" gives C2ME_FABRIC.
        if (source.contains("sinytra")) {
            return DetectionResult.Type.C2ME_SINYTRA;
        }
        if (source.contains("fabric")) {
            return DetectionResult.Type.C2ME_FABRIC;
        }
        return DetectionResult.Type.C2ME_FORGE;
    }

    /**
     * The message is built only when debug logging is on, and it records just the exception's
     * simple class name and message, with no stack trace.
     */
    private static void debug(String message, Throwable t) {
        if (LCLogger.isDebugEnabled()) {
            LCLogger.debug("C2MEDetector: " + message + " -> " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    private static final class DetectionResultFactory {
        private static DetectionResult absent() {
            return new DetectionResult(DetectionResult.Type.UNKNOWN, null, null, null, false, false);
        }
    }
}
