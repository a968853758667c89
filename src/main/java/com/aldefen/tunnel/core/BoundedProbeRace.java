/*
 * Runs up to four independent attempts at once on daemon threads and returns the first usable
 * result that arrives before one shared absolute deadline. firstSuccess wraps boolean attempts for
 * firstResult, mapping true to Boolean.TRUE and false to null, so only a true answer can win.
 * firstResult submits every attempt to a completion service and polls completions with the time
 * left. Its finally block then cancels every attempt, cancels unfinished futures and shuts the
 * pool down with interrupts.
 */
package com.aldefen.tunnel.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Starts independent origin attempts together and accepts the first terminal success. */
final class BoundedProbeRace {
    /**
     * execute receives an absolute System.nanoTime deadline, and true counts as a win. cancel is
     * called on every attempt after the race, whether it won, lost or never ran, and its
     * RuntimeExceptions are ignored.
     */
    interface Attempt {
        boolean execute(long deadlineNanos) throws Exception;
        void cancel();
    }

    interface ResultAttempt<T> {
        T execute(long deadlineNanos) throws Exception;
        void cancel();
    }

    private BoundedProbeRace() {}

    /**
     * Returns false for a null or empty list and throws for a null element before any thread
     * exists. A list of more than four attempts throws from firstResult.
     */
    static boolean firstSuccess(List<? extends Attempt> attempts, int hardTimeoutMs) {
        if (attempts == null || attempts.isEmpty()) return false;
        List<ResultAttempt<Boolean>> result = new ArrayList<>(attempts.size());
        for (Attempt attempt : attempts) {
            if (attempt == null) throw new IllegalArgumentException("null probe attempt");
            result.add(new ResultAttempt<Boolean>() {
                @Override public Boolean execute(long deadlineNanos) throws Exception {
                    // False becomes null, not Boolean.FALSE, because firstResult skips null
                    // results and would otherwise accept the first finished attempt as the winner.
                    return attempt.execute(deadlineNanos) ? Boolean.TRUE : null;
                }
                @Override public void cancel() { attempt.cancel(); }
            });
        }
        return Boolean.TRUE.equals(firstResult(result, hardTimeoutMs));
    }

    /**
     * Returns the first non-null result produced by independent attempts.
     * The absolute deadline is shared by the queue poll and every attempt.
     * The worker pool is shut down before return; the helper never waits for losers.
     */
    static <T> T firstResult(List<? extends ResultAttempt<T>> attempts, int hardTimeoutMs) {
        if (attempts == null || attempts.isEmpty()) return null;
        // The pool below has one thread per attempt, so this cap also bounds the threads created
        // per race.
        if (attempts.size() > 4) {
            throw new IllegalArgumentException("at most four probe origins");
        }
        // Math.max keeps a zero or negative timeout from producing a deadline already in the past:
        // hardTimeoutMs = 0 still gives now + 1,000,000 ns.
        long deadlineNanos = System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(Math.max(1, hardTimeoutMs));
        ExecutorService executor = Executors.newFixedThreadPool(
                attempts.size(), r -> {
                    Thread thread = new Thread(r, "aldefen-bounded-health");
                    thread.setDaemon(true);
                    return thread;
                });
        ExecutorCompletionService<T> completion = new ExecutorCompletionService<>(executor);
        List<Future<T>> futures = new ArrayList<>();
        try {
            // A caller already interrupted gets null at once. The finally block still runs and
            // shuts the empty pool down.
            if (Thread.currentThread().isInterrupted()) return null;
            for (ResultAttempt<T> attempt : attempts) {
                // A null found here throws after earlier attempts were submitted. The finally
                // block cancels those.
                if (attempt == null) {
                    throw new IllegalArgumentException("null probe attempt");
                }
                Callable<T> task = () -> {
                    // A task that only reaches a thread after the deadline or an interrupt returns
                    // null without starting its attempt.
                    if (Thread.currentThread().isInterrupted()
                            || deadlineNanos - System.nanoTime() <= 0) return null;
                    return attempt.execute(deadlineNanos);
                };
                futures.add(completion.submit(task));
            }
            // Takes at most one completion per attempt. With three attempts where the first two
            // finish with null, the third poll waits only for whatever time is left.
            for (int i = 0; i < attempts.size(); i++) {
                long remainingNanos = deadlineNanos - System.nanoTime();
                if (remainingNanos <= 0) break;
                Future<T> next = completion.poll(remainingNanos, TimeUnit.NANOSECONDS);
                // A null poll means the remaining time ran out with nothing completed, so the race
                // ends without a winner.
                if (next == null) break;
                try {
                    T value = next.get();
                    // A result that arrives after the deadline does not win the race.
                    if (value != null && !Thread.currentThread().isInterrupted()
                            && deadlineNanos - System.nanoTime() > 0) return value;
                } catch (ExecutionException ignored) {
                    // Losing an origin is expected; its sibling may still win.
                }
            }
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that poll cleared, so the caller can still see it.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            for (ResultAttempt<T> attempt : attempts) {
                if (attempt == null) continue;
                try { attempt.cancel(); } catch (RuntimeException ignored) { }
            }
            for (Future<T> future : futures) {
                if (!future.isDone()) future.cancel(true);
            }
            // Interrupts any worker still running. Being daemon threads, stragglers that ignore
            // the interrupt do not hold up process exit.
            executor.shutdownNow();
        }
    }
}
