package com.aldefen.tunnel.core;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** An asynchronous DNS query with a blocking fallback, both bounded by one absolute deadline. */
final class BoundedDnsFallback {
    interface Callback { void complete(List<InetAddress> answers); }

    interface AsyncQuery {
        void start(Callback callback);
        void cancel();
    }

    // A blocking lookup cannot be interrupted, so it runs on a daemon thread the caller stops
    // waiting for at the deadline.
    private static final ExecutorService FALLBACK = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "aldefen-dns-fallback");
        thread.setDaemon(true);
        return thread;
    });

    private BoundedDnsFallback() {}

    /** Never null and never past the deadline; an empty list means no answer. */
    static List<InetAddress> lookup(AsyncQuery asyncQuery,
                                    Callable<List<InetAddress>> blockingFallback,
                                    long deadlineNanos) {
        if (asyncQuery != null) {
            CompletableFuture<List<InetAddress>> answer = new CompletableFuture<>();
            try {
                asyncQuery.start(answer::complete);
                List<InetAddress> list = answer.get(remaining(deadlineNanos), TimeUnit.NANOSECONDS);
                if (list != null && !list.isEmpty()) return list;
            } catch (TimeoutException | InterruptedException e) {
                // Out of time (or interrupted): the query is abandoned and there is no time for
                // the fallback.
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                asyncQuery.cancel();
                return Collections.emptyList();
            } catch (Exception e) {
                // The query could not start or failed; the fallback gets the remaining time.
            }
        }
        if (blockingFallback == null || remaining(deadlineNanos) <= 0) return Collections.emptyList();
        Future<List<InetAddress>> future = FALLBACK.submit(blockingFallback);
        try {
            List<InetAddress> list = future.get(remaining(deadlineNanos), TimeUnit.NANOSECONDS);
            return list == null ? Collections.emptyList() : list;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
            // A failed or late fallback is no answer.
        } finally {
            future.cancel(true);
        }
        return Collections.emptyList();
    }

    private static long remaining(long deadlineNanos) {
        return Math.max(0L, deadlineNanos - System.nanoTime());
    }
}
