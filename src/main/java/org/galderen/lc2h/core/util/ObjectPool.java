/*
 * Keeps up to max idle objects for reuse. borrow takes one from the queue or builds a new one with
 * the factory, and release puts one back unless the pool already counts max.
 */
package org.galderen.lc2h.core.util;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

public final class ObjectPool<T> {

    private final ConcurrentLinkedQueue<T> pool = new ConcurrentLinkedQueue<>();
    private final LongAdder size = new LongAdder();
    private final int max;
    private final Supplier<T> factory;

    public ObjectPool(int max, Supplier<T> factory) {
        if (max <= 0) {
            throw new IllegalArgumentException("max must be > 0");
        }
        this.max = max;
        this.factory = factory;
    }

    public T borrow() {
        T t = pool.poll();
        if (t != null) {
            size.add(-1);
            return t;
        }
        // An empty pool never blocks; the factory builds a fresh object, which can later be
        // released into the pool.
        return factory.get();
    }

    public void release(T obj) {
        // Null is dropped, since ConcurrentLinkedQueue rejects null elements.
        if (obj == null)
            return;
        long cur = size.sum();
        if (cur >= max)
            return;
        pool.offer(obj);
        size.increment();
    }
}
