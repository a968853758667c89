/*
 * Each true returned by tryStart must be followed by exactly one complete call. Otherwise running
 * stays set and every later attempt is counted as suppressed.
 */
package com.aldefen.tunnel.net;

/**
 * Admits one background attempt at a time: after a success the next waits minIntervalMs, after
 * each failure in a row twice as long as before, at most maxBackoffMs.
 */
public final class BackgroundRequestGate {
    private final long minIntervalMs;
    private final long maxBackoffMs;
    private boolean running;
    /**
     * MIN_VALUE means no attempt has completed yet, so the first attempt is never held back by
     * time.
     */
    private long nextAllowedAtMs = Long.MIN_VALUE;
    private int failures;
    private long attempts;
    private long suppressed;

    public BackgroundRequestGate(long minIntervalMs, long maxBackoffMs) {
        this.minIntervalMs = minIntervalMs;
        // The cap is never allowed below the minimum interval.
        this.maxBackoffMs = Math.max(minIntervalMs, maxBackoffMs);
    }

    public synchronized boolean tryStart(long nowMs) {
        if (running || nowMs < nextAllowedAtMs) {
            suppressed++;
            return false;
        }
        running = true;
        attempts++;
        return true;
    }

    public synchronized void complete(long nowMs, boolean success) {
        running = false;
        long wait = minIntervalMs;
        if (success) {
            failures = 0;
        } else {
            failures++;
            // With min 1000 and max 8000, the first failure waits 2000, the second 4000 and the
            // third and later 8000. The loop stops once the cap is reached, so doubling cannot
            // overflow.
            for (int i = 0; i < failures && wait < maxBackoffMs; i++) wait *= 2;
        }
        nextAllowedAtMs = nowMs + Math.min(wait, maxBackoffMs);
    }

    public synchronized long attempts() { return attempts; }

    public synchronized long suppressed() { return suppressed; }

    public synchronized long remainingMs(long nowMs) {
        // Returns 0 before any attempt has completed.
        return nextAllowedAtMs == Long.MIN_VALUE ? 0 : Math.max(0, nextAllowedAtMs - nowMs);
    }
}
