/*
 * Tests three deadline-bounded race helpers using fake attempts that really sleep on their
 * threads: BoundedProbeRace.firstSuccess, HealthyProbeRace with a primary and a hedged secondary,
 * and BoundedDnsFallback.lookup. Timing is measured by wall clock with nanoTime. Lower bounds
 * allow about 10 ms of slack, and upper bounds are loose.
 */
package com.aldefen.tunnel.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class ProbeRaceTest {
    /** Sleeps, then returns its result; a null result throws. */
    static final class Probe implements BoundedProbeRace.Attempt {
        final long sleepMs;
        final Boolean result;
        /**
         * These flags are volatile because the race calls execute and cancel on other threads
         * while the test reads them.
         */
        volatile boolean started, cancelled;

        Probe(long sleepMs, Boolean result) { this.sleepMs = sleepMs; this.result = result; }

        /**
         * deadlineNanos is ignored; sleepMs alone decides when the attempt ends.
         */
        @Override public boolean execute(long deadlineNanos) throws Exception {
            started = true;
            Thread.sleep(sleepMs);
            if (result == null) throw new IllegalStateException("origin down");
            return result;
        }

        @Override public void cancel() { cancelled = true; }
    }

    private static long ms(long startNanos) { return (System.nanoTime() - startNanos) / 1_000_000; }

    @Test
    public void boundedRaceFirstSuccessAndDeadline() {
        Probe no = new Probe(0, false), boom = new Probe(0, null);
        Probe win = new Probe(150, true), slow = new Probe(10_000, true);
        long t = System.nanoTime();
        // A false result and a thrown error do not end the race. win returns after 150 ms, long
        // before slow, and then all four attempts are cancelled, including the ones that had
        // finished.
        assertTrue(BoundedProbeRace.firstSuccess(Arrays.asList(no, boom, win, slow), 3_000));
        assertTrue(ms(t) < 2_000);
        for (Probe p : Arrays.asList(no, boom, win, slow)) assertTrue(p.cancelled);

        Probe a = new Probe(10_000, true), b = new Probe(0, false);
        t = System.nanoTime();
        // a outlasts the 300 ms budget and b returns false, so the result is false at the deadline
        // rather than after a's 10 s.
        assertFalse(BoundedProbeRace.firstSuccess(Arrays.asList(a, b), 300));
        assertTrue(ms(t) >= 290 && ms(t) < 2_000);
        assertTrue(a.cancelled && b.cancelled);
    }

    @Test
    public void hedgedSecondaryOnlyWhenNeeded() throws Exception {
        Probe primary = new Probe(10, true), secondary = new Probe(0, true);
        // The primary succeeds at 10 ms, before the 100 ms hedge delay. Sleeping a further 250 ms
        // shows the secondary was never started, not merely late.
        assertTrue(HealthyProbeRace.firstSuccess(primary, secondary, 2_000, 100));
        Thread.sleep(250);
        assertFalse(secondary.started);

        primary = new Probe(10_000, true);
        secondary = new Probe(50, true);
        long t = System.nanoTime();
        assertTrue(HealthyProbeRace.firstSuccess(primary, secondary, 2_000, 100));
        // The stuck primary leaves the secondary to start at 100 ms and succeed 50 ms later, about
        // 150 ms in total, hence the bound of at least 140.
        assertTrue(ms(t) >= 140 && ms(t) < 1_500);
        assertTrue(primary.cancelled && secondary.cancelled);

        // A failed primary still leaves the secondary to its hedge delay.
        t = System.nanoTime();
        assertTrue(HealthyProbeRace.firstSuccess(new Probe(0, null), new Probe(0, true), 3_000, 300));
        assertTrue(ms(t) >= 290);
    }

    static final class Query implements BoundedDnsFallback.AsyncQuery {
        /**
         * With a null answer the callback is never called; fails makes start throw instead.
         */
        final List<InetAddress> answer; // null: never answers
        final boolean fails;
        volatile boolean cancelled;

        Query(List<InetAddress> answer, boolean fails) { this.answer = answer; this.fails = fails; }

        @Override public void start(BoundedDnsFallback.Callback callback) {
            if (fails) throw new SecurityException("denied");
            if (answer != null) new Thread(() -> callback.complete(answer)).start();
        }

        @Override public void cancel() { cancelled = true; }
    }

    private static List<InetAddress> lookup(Query q, List<InetAddress> fallback, long budgetMs) {
        // The blocking fallback hangs for 10 s when it has no list, and the deadline is the budget
        // counted from now.
        return BoundedDnsFallback.lookup(q, () -> {
            if (fallback == null) Thread.sleep(10_000);
            return fallback;
        }, System.nanoTime() + budgetMs * 1_000_000);
    }

    @Test
    public void dnsFallbackBoundedByDeadline() throws Exception {
        List<InetAddress> async = Collections.singletonList(InetAddress.getLoopbackAddress());
        List<InetAddress> blocking = Collections.singletonList(
                InetAddress.getByAddress(new byte[] {127, 0, 0, 9}));
        // The async answer wins. A null query, an empty answer or a throwing start each fall back
        // to the blocking result.
        assertEquals(async, lookup(new Query(async, false), blocking, 2_000));
        assertEquals(blocking, lookup(null, blocking, 2_000));
        assertEquals(blocking, lookup(new Query(Collections.emptyList(), false), blocking, 2_000));
        assertEquals(blocking, lookup(new Query(null, true), blocking, 2_000));

        Query silent = new Query(null, false);
        long t = System.nanoTime();
        // When neither side answers, an empty list comes back at the deadline and the query is
        // cancelled. Finishing both 200 ms cases in under 1.5 s shows the 10 s fallback sleep is
        // not waited out.
        assertEquals(Collections.emptyList(), lookup(silent, blocking, 200));
        assertTrue(silent.cancelled);
        assertEquals(Collections.emptyList(), lookup(null, null, 200));
        assertTrue(ms(t) < 1_500);
    }
}
