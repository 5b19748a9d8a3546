package org.galderen.lc2h.integration.distanthorizons;

public final class DistantHorizonsDetector {
    private DistantHorizonsDetector() {}

    private static volatile boolean checked = false;
    private static volatile boolean present = false;

    public static boolean isPresent() {
        // Double-checked: the volatile flag avoids taking the lock after the first probe, and
        // detect() re-checks under the lock.
        if (!checked) detect();
        return present;
    }

    /**
     * Runs the probe at most once per class load; the result is cached even when every probe
     * fails.
     */
    private static synchronized void detect() {
        if (checked) return;
        try {
            // Probe a few known Distant Horizons class names.
            try { Class.forName("com.distanthorizons.DistantHorizonsMod"); present = true; } catch (ClassNotFoundException ignored) {}
            // Only confirms loadability; present is left as it is, so only the first probe decides
            // the result.
            try { Class.forName("com.distanthorizons.world.WorldGenBridge"); } catch (ClassNotFoundException ignored) {}
        } catch (Throwable ignored) {}
        // Set last so readers that see checked as true also see the final value of present.
        checked = true;
    }

    // Detect whether the given thread appears to be a Distant Horizons worker thread.
    // Heuristics: thread name contains "dh-" or "distanthorizons", or the stack contains known DH class names.
    public static boolean isDistantHorizonsThread(Thread t) {
        if (t == null) return false;
        String tn = t.getName();
        if (tn == null) return false;
        String lower = tn.toLowerCase();
        // The startsWith test is covered by the contains test; any name containing "dh-" matches.
        if (lower.startsWith("dh-") || lower.contains("distanthorizons") || lower.contains("dh-")) return true;
        try {
            // Capturing another thread's stack can be costly and may come back empty, so this
            // fallback runs only when the name does not match.
            StackTraceElement[] st = t.getStackTrace();
            if (st == null) return false;
            for (StackTraceElement e : st) {
                if (e == null) continue;
                String cn = e.getClassName();
                // The detector's own frames are skipped: its package name holds "distanthorizons".
                if (cn == null || cn.equals(DistantHorizonsDetector.class.getName())) continue;
                String lcn = cn.toLowerCase();
                // Also matches this mod's own DHBridge and any class whose name holds these
                // fragments, not just Distant Horizons classes.
                if (lcn.contains("distanthorizons") || lcn.contains("dhlitworldgenregion") || lcn.contains("batchgenerationenvironment") || lcn.contains("worldgenbridge") || lcn.contains("dhbridge")) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    public static boolean isCurrentThreadDH() {
        return isDistantHorizonsThread(Thread.currentThread());
    }
}
