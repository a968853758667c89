/*
 * Sets up process-wide state when the app starts. It gives CanonicalDns the application context
 * and installs a crash handler that writes the thread name and stack trace to last-crash.txt, then
 * passes the crash on to the handler that was installed before it. It also offers a static append
 * to a bounded diagnostics log. Each append rewrites the whole file under one lock, so concurrent
 * writers in this process do not drop each other's lines.
 */
package com.aldefen.tunnel;

import android.app.Application;
import android.content.Context;

import com.aldefen.tunnel.net.CanonicalDns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class AldeFenApp extends Application {
    /** The diagnostics ring keeps this many of the newest lines in files/diag.log. */
    private static final int DIAG_MAX_LINES = 500;
    /**
     * Guards the read-trim-write of diag.log; it only orders callers inside this process.
     */
    private static final Object DIAG_LOCK = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first so that CanonicalDns has a ConnectivityManager to use; until then its lookups
        // find none.
        CanonicalDns.init(this);
        // Captured before it is replaced, so the crash still reaches the earlier handler after the
        // file is written.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // LogUploader sends this file with the next upload and removes it once accepted.
            try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "last-crash.txt"))) {
                StringWriter trace = new StringWriter();
                error.printStackTrace(new PrintWriter(trace));
                out.write(("thread " + thread.getName() + "\n" + trace).getBytes(StandardCharsets.UTF_8));
            } catch (Throwable ignored) {
            }
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    public static void appendDiag(Context ctx, String line) {
        if (ctx == null || line == null) return;
        // The stamp is taken outside the lock, so under contention an entry can carry a slightly
        // earlier time than the entry before it.
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        File file = new File(ctx.getApplicationContext().getFilesDir(), "diag.log");
        synchronized (DIAG_LOCK) {
            try {
                List<String> lines = file.exists()
                        ? new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
                        : new ArrayList<>();
                // Newlines are flattened so that each entry is exactly one line, which keeps the
                // line-based trim counting entries.
                lines.add(stamp + " " + line.replace('\n', ' '));
                if (lines.size() > DIAG_MAX_LINES) {
                    // For example, with 500 lines already stored, the 501st append keeps
                    // subList(1, 501) and drops the oldest line.
                    lines = lines.subList(lines.size() - DIAG_MAX_LINES, lines.size());
                }
                Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
            } catch (Exception ignored) {
            }
        }
    }
}
