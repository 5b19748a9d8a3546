/*
 * Concurrent set of threads that have been marked as workers. Null is ignored when marking and is
 * never reported as a worker. Nothing shown removes entries, so marked threads stay referenced.
 */
package org.galderen.lc2h.integration.c2me;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class C2MEWorkerRegistry {
    private static final Set<Thread> MARKED_THREADS = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private C2MEWorkerRegistry() {}

    public static void mark(Thread thread) {
        if (thread != null) {
            MARKED_THREADS.add(thread);
        }
    }

    public static boolean isWorker(Thread thread) {
        return thread != null && MARKED_THREADS.contains(thread);
    }
}
