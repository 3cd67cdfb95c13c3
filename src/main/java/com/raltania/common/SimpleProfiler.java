/*
 * Stopwatch that measures System.nanoTime differences from a start point, set at construction and
 * reset by mark. The getters and report read the clock on each call without stopping it, so
 * repeated calls return growing values.
 */
package com.raltania.common;

import java.util.concurrent.TimeUnit;

/**
 * A simple class for profiling runtime using a stopwatch.
 */
public class SimpleProfiler {

    private String mTag;
    private long mStartTimeNs;

    public SimpleProfiler() {
        this(null);
    }

    public SimpleProfiler(String tag) {
        // A null tag falls back to this instance's identity hash in hex, so untagged reports still
        // carry a per-instance label.
        this.mTag = tag == null ? Integer.toHexString(System.identityHashCode(this)) : tag;
        this.mStartTimeNs = System.nanoTime();
    }

    /**
     * Mark the current time.
     */
    public void mark() {
        mStartTimeNs = System.nanoTime();
    }

    /**
     * Calculates elapsed duration in milliseconds.
     */
    public long getElapsedMillis() {
        long elapsedNs = getElapsedNanos();
        // toMillis truncates, so 1,999,999 ns reports 1 ms.
        long elapsedMs = TimeUnit.NANOSECONDS.toMillis(elapsedNs);
        return elapsedMs;
    }

    /**
     * Calculates elapsed duration in nanoseconds.
     */
    public long getElapsedNanos() {
        long stopTime = System.nanoTime();
        long elapsedNs = stopTime - mStartTimeNs;
        return elapsedNs;
    }

    /**
     * Profile closure in milliseconds.
     */
    public long profileMillis(Runnable closure) {
        mark();
        closure.run();
        return getElapsedMillis();
    }

    public String report(TimeUnit unit) {
        long elapsedNs = getElapsedNanos();
        long elapsed = unit.convert(elapsedNs, TimeUnit.NANOSECONDS);
        // The unit name is appended with no space, giving text such as "elapsed = 12MILLISECONDS".
        return "SimpleProfiler(" + mTag + "): elapsed = " + elapsed + unit.name();
    }

    public String report() {
        return this.report(TimeUnit.MILLISECONDS);
    }
}
