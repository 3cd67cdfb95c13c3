package com.raltania.changesets.diff;

/**
 * Controls how far processRange skips after finding a match, trading match quality for speed.
 */
public enum DiffPrecision {
    /**
     * Fastest; skips past every match found, so the result may not be optimal.
     */
    FAST_IMPERFECT,

    /**
     * Skips past a match only when it is the current best match.
     */
    MEDIUM,

    /**
     * Checks every position without skipping; the slowest mode.
     */
    SLOW_PERFECT;
}
