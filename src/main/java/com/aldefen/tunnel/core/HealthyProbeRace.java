package com.aldefen.tunnel.core;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** A hedged two-origin race on {@link BoundedProbeRace}: the secondary starts after the hedge delay. */
final class HealthyProbeRace {
    private HealthyProbeRace() {}

    /** A third of the budget, so a hedged secondary still has two thirds of it to finish. */
    static int hedgeDelayMs(int timeoutMs) {
        return Math.max(1, timeoutMs) / 3;
    }

    /**
     * The primary runs at once; the secondary waits the hedge delay (bounded by the shared
     * deadline) and is skipped when the primary has won by then.
     */
    static boolean firstSuccess(BoundedProbeRace.Attempt primary,
                                BoundedProbeRace.Attempt secondary,
                                int timeoutMs, long hedgeDelayMs) {
        AtomicBoolean primaryWon = new AtomicBoolean();
        BoundedProbeRace.Attempt first = new BoundedProbeRace.Attempt() {
            @Override public boolean execute(long deadlineNanos) throws Exception {
                boolean won = primary.execute(deadlineNanos);
                if (won) primaryWon.set(true);
                return won;
            }
            @Override public void cancel() { primary.cancel(); }
        };
        BoundedProbeRace.Attempt hedged = new BoundedProbeRace.Attempt() {
            private volatile boolean cancelled;
            @Override public boolean execute(long deadlineNanos) throws Exception {
                long waitNanos = Math.min(TimeUnit.MILLISECONDS.toNanos(Math.max(0, hedgeDelayMs)),
                        deadlineNanos - System.nanoTime());
                // A primary win ends the race, which interrupts this wait.
                if (waitNanos > 0) TimeUnit.NANOSECONDS.sleep(waitNanos);
                if (cancelled || primaryWon.get() || deadlineNanos - System.nanoTime() <= 0) return false;
                return secondary.execute(deadlineNanos);
            }
            @Override public void cancel() {
                cancelled = true;
                secondary.cancel();
            }
        };
        return BoundedProbeRace.firstSuccess(Arrays.asList(first, hedged), timeoutMs);
    }
}
