/*
 * Applies an element-wise function, a pairwise combination, a dot product or a noise function over
 * the index range [from, to) of double arrays, and returns only once the work is done. Each public
 * method checks its arguments and runs inline on the caller's thread when the range is at most
 * DEFAULT_CHUNK or parallelism is 1. Otherwise it halves the range recursively on one shared
 * ForkJoinPool down to chunk-sized leaves. Leaves write disjoint indices of out, so the work needs
 * no locking.
 */
package org.galderen.lc2h.core.threading;

import java.util.Objects;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.RecursiveTask;
import java.util.function.BiFunction;
import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;

/**
 * Parallelized helpers for heavy numeric work. All methods are synchronous
 * from the caller's perspective. Intended for hot paths where
 * ForkJoin parallelism can safely accelerate pure computations.
 */
public final class HighPerformanceCalculator {
    /**
     * No instances; every entry point is static.
     */
    private HighPerformanceCalculator() {}

    // Single shared ForkJoinPool to avoid creating many pools
    private static final int PARALLELISM = Math.max(1, Integer.getInteger("lc.calc.parallelism",
            Math.max(1, Runtime.getRuntime().availableProcessors() - 1)));
    /**
     * Parallelism defaults to the available processors minus one, with a minimum of 1, so 8
     * processors give 7. asyncMode true makes workers take their own forked tasks in FIFO order.
     * Exceptions thrown by a caller's function reach the caller through invoke.
     */
    private static final ForkJoinPool POOL = new ForkJoinPool(PARALLELISM, ForkJoinPool.defaultForkJoinWorkerThreadFactory, null, true);

    // Minimum segment size for splitting
    private static final int DEFAULT_CHUNK = Math.max(256, Integer.getInteger("lc.calc.chunk_size", 1024));

    /**
     * Parallel map-like transform over a range of an input array into an output array.
     * Synchronous; waits for completion.
     */
    public static void transform(double[] in, double[] out, int from, int to, DoubleUnaryOperator f) {
        Objects.requireNonNull(in); Objects.requireNonNull(out); Objects.requireNonNull(f);
        // Both ends are checked against every array, and from == to is a valid empty range that
        // writes nothing. Indices outside the range stay untouched, and in and out may be the same
        // array, since each index is read before it is written.
        if (from < 0 || to > in.length || to > out.length || from > to) {
            throw new IllegalArgumentException("Invalid range");
        }
        int len = to - from;
        if (len <= DEFAULT_CHUNK || PARALLELISM <= 1) {
            for (int i = from; i < to; i++) out[i] = f.applyAsDouble(in[i]);
            return;
        }
        // invoke blocks until every leaf finishes and rethrows any exception from f.
        POOL.invoke(new TransformAction(in, out, from, to, f));
    }

    private static final class TransformAction extends RecursiveAction {
        private final double[] in;
        private final double[] out;
        private final int lo, hi;
        private final DoubleUnaryOperator f;
        TransformAction(double[] in, double[] out, int lo, int hi, DoubleUnaryOperator f) {
            this.in = in; this.out = out; this.lo = lo; this.hi = hi; this.f = f;
        }
        @Override
        protected void compute() {
            int len = hi - lo;
            // Example: 5000 elements split into 2500, then 1250, then 625, which gives eight
            // leaves of 625 each.
            if (len <= DEFAULT_CHUNK) {
                // inline work
                for (int i = lo; i < hi; i++) out[i] = f.applyAsDouble(in[i]);
                return;
            }
            // Shifting the length, rather than adding lo and hi, keeps the midpoint from
            // overflowing.
            int mid = lo + (len >> 1);
            TransformAction left = new TransformAction(in, out, lo, mid, f);
            TransformAction right = new TransformAction(in, out, mid, hi, f);
            invokeAll(left, right);
        }
    }

    /**
     * Parallel pairwise combination (e.g., elementwise max/min/add) of two arrays into an output.
     * Synchronous.
     */
    public static void combine(double[] a, double[] b, double[] out, int from, int to, DoubleBinaryOperator comb) {
        Objects.requireNonNull(a); Objects.requireNonNull(b); Objects.requireNonNull(out); Objects.requireNonNull(comb);
        if (from < 0 || to > a.length || to > b.length || to > out.length || from > to) {
            throw new IllegalArgumentException("Invalid range");
        }
        int len = to - from;
        if (len <= DEFAULT_CHUNK || PARALLELISM <= 1) {
            for (int i = from; i < to; i++) out[i] = comb.applyAsDouble(a[i], b[i]);
            return;
        }
        // The anonymous action captures the validated arguments, and computeRange creates two new
        // actions at each split.
        POOL.invoke(new RecursiveAction() {
            @Override protected void compute() {
                computeRange(from, to);
            }
            private void computeRange(int lo, int hi) {
                int l = hi - lo;
                if (l <= DEFAULT_CHUNK) {
                    for (int i = lo; i < hi; i++) out[i] = comb.applyAsDouble(a[i], b[i]);
                    return;
                }
                int mid = lo + (l >> 1);
                // invokeAll forks one half, runs the other, and returns only after both complete.
                invokeAll(new RecursiveAction() {
                    @Override protected void compute() { computeRange(lo, mid); }
                }, new RecursiveAction() {
                    @Override protected void compute() { computeRange(mid, hi); }
                });
            }
        });
    }

    /**
     * Parallel Dot product reduction.
     */
    public static double dot(double[] a, double[] b, int from, int to) {
        Objects.requireNonNull(a); Objects.requireNonNull(b);
        if (from < 0 || to > a.length || to > b.length || from > to) {
            throw new IllegalArgumentException("Invalid range");
        }
        int len = to - from;
        if (len <= DEFAULT_CHUNK || PARALLELISM <= 1) {
            double s = 0.0;
            for (int i = from; i < to; i++) s += a[i] * b[i];
            return s;
        }
        // Floating-point addition is not associative, so the split sum can differ in its last bits
        // from the sequential loop on the same data.
        return POOL.invoke(new DotTask(a, b, from, to));
    }

    private static final class DotTask extends RecursiveTask<Double> {
        private final double[] a, b; private final int lo, hi;
        DotTask(double[] a, double[] b, int lo, int hi) { this.a = a; this.b = b; this.lo = lo; this.hi = hi; }
        @Override protected Double compute() {
            int len = hi - lo;
            if (len <= DEFAULT_CHUNK) {
                double r = 0.0; for (int i = lo; i < hi; i++) r += a[i] * b[i]; return r;
            }
            int mid = lo + (len >> 1);
            DotTask left = new DotTask(a, b, lo, mid);
            DotTask right = new DotTask(a, b, mid, hi);
            // Forking the left half and computing the right half on this thread keeps the thread
            // busy instead of idle; the join comes last.
            left.fork();
            double rr = right.compute();
            double lr = left.join();
            return lr + rr;
        }
    }

    /**
     * Example domain-specific heavy compute: evaluate a noise function over arrays XY in parallel.
     * Synchronous; waits for completion.
     */
    public static void evalNoise2D(double[] xs, double[] ys, double[] out, int from, int to,
                                   BiFunction<Double, Double, Double> noiseFunc) {
        // Each call boxes both coordinates and unboxes the result, so a null returned by noiseFunc
        // throws a NullPointerException.
        Objects.requireNonNull(xs); Objects.requireNonNull(ys); Objects.requireNonNull(out); Objects.requireNonNull(noiseFunc);
        if (from < 0 || to > xs.length || to > ys.length || to > out.length || from > to) {
            throw new IllegalArgumentException("Invalid range");
        }
        int len = to - from;
        if (len <= DEFAULT_CHUNK || PARALLELISM <= 1) {
            for (int i = from; i < to; i++) {
                out[i] = noiseFunc.apply(xs[i], ys[i]);
            }
            return;
        }
        POOL.invoke(new RecursiveAction() {
            @Override protected void compute() { computeRange(from, to); }
            private void computeRange(int lo, int hi) {
                int l = hi - lo;
                if (l <= DEFAULT_CHUNK) {
                    for (int i = lo; i < hi; i++) out[i] = noiseFunc.apply(xs[i], ys[i]);
                    return;
                }
                int mid = lo + (l >> 1);
                // Same halving as in combine: both halves run before this returns, and each leaf
                // writes only its own indices.
                invokeAll(new RecursiveAction() { @Override protected void compute() { computeRange(lo, mid); } },
                          new RecursiveAction() { @Override protected void compute() { computeRange(mid, hi); } });
            }
        });
    }
}
