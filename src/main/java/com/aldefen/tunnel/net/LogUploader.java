/*
 * Sends newly written lines of box/box.log, together with any saved last-crash.txt, as one JSON
 * POST on a background thread. uploadAsync asks the shared BackgroundRequestGate to start, runs
 * doUpload on a new thread and passes the outcome back to the gate. doUpload reads from a byte
 * offset kept in the "aldefen" preferences up to the current file size. It adds identity fields
 * from Storage and device metadata from buildMetadata. It advances the offset and deletes the
 * crash file only after a 2xx response. optimizationStatus reports the gate's counters as JSON.
 */
package com.aldefen.tunnel.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import com.aldefen.tunnel.data.Storage;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LogUploader {
    private static final String UPLOAD_URL =
            "https://vpn.example/client_logs/upload";
    private static final MediaType JSON =
            MediaType.parse("application/json; charset=utf-8");
    /**
     * Caps how many bytes one upload reads from the log tail and from the crash file; unsent log
     * bytes before that window are skipped but still counted as sent.
     */
    private static final int MAX_TAIL_BYTES = 200_000;
    /**
     * Per-entry character cap applied through truncate.
     */
    private static final int MAX_ENTRY_CHARS = 4000;
    private static final long MIN_INTERVAL_MS = 60_000;
    private static final BackgroundRequestGate UPLOAD_GATE =
            new BackgroundRequestGate(MIN_INTERVAL_MS, 15 * 60_000);
    /**
     * One shared client with a 25 s read timeout and so a 35 s call timeout, built without a
     * Context, so it uses the factory's context-free instance.
     */
    private static final OkHttpClient HTTP =
            ControlPlaneHttpClient.create(25);

    private LogUploader() {}

    public static void uploadAsync(final Context ctxIn, final String reason,
                                   final boolean force) {
        if (ctxIn == null) return;
        // The worker thread keeps the application context rather than the caller's context.
        final Context ctx = ctxIn.getApplicationContext();
        // When the gate refuses, no thread starts and complete is not called.
        if (!UPLOAD_GATE.tryStart(SystemClock.elapsedRealtime())) {
            return;
        }
        try {
            new Thread(() -> {
                boolean successful = false;
                try {
                    // Any throwable from doUpload counts as a failure, so complete below still
                    // runs with successful false.
                    successful = doUpload(ctx, reason, force);
                } catch (Throwable ignored) {
                }
                UPLOAD_GATE.complete(
                        SystemClock.elapsedRealtime(),
                        successful);
            }, "log-uploader").start();
        } catch (Throwable e) {
            // Creating or starting the thread failed, so the start the gate granted is closed here
            // with a failed outcome.
            UPLOAD_GATE.complete(SystemClock.elapsedRealtime(),
                    false);
        }
    }

    public static JSONObject optimizationStatus() {
        JSONObject result = new JSONObject();
        try {
            // Reads the three values while holding the gate's monitor; a JSONException only leaves
            // the result partly filled.
            synchronized (UPLOAD_GATE) {
                result.put("attempts", UPLOAD_GATE.attempts())
                        .put("suppressed", UPLOAD_GATE.suppressed())
                        .put("next_attempt_in_ms",
                                UPLOAD_GATE.remainingMs(
                                        SystemClock.elapsedRealtime()));
            }
        } catch (JSONException ignored) {
        }
        return result;
    }

    private static boolean doUpload(Context ctx, String reason,
                                    boolean force) throws Exception {
        SharedPreferences sp =
                ctx.getSharedPreferences("aldefen", Context.MODE_PRIVATE);
        Storage st = new Storage(ctx);

        File logFile = new File(ctx.getFilesDir(), "box/box.log");
        long fileSize = logFile.exists() ? logFile.length() : 0;
        long offset = sp.getLong("logup_offset", 0);
        if (offset > fileSize) offset = 0; // файл ротировался

        String tail = "";
        if (fileSize > offset) {
            // Example: with a 500_000-byte file and offset 100_000, start is max(100_000, 300_000)
            // = 300_000, so only the last 200_000 bytes are read.
            long start = Math.max(offset, fileSize - MAX_TAIL_BYTES);
            try (RandomAccessFile raf = new RandomAccessFile(logFile, "r")) {
                raf.seek(start);
                // The span is at most MAX_TAIL_BYTES, so it fits in an int.
                byte[] buf = new byte[(int) (fileSize - start)];
                raf.readFully(buf);
                // When bytes are skipped, reading can begin mid-line or mid-character, so the
                // first entry may be partial.
                tail = new String(buf, "UTF-8");
            }
        }

        String crash = readFile(new File(ctx.getFilesDir(), "last-crash.txt"));
        // Returning true reports success to the gate although no request is made; force sends a
        // report even with no entries.
        if (!force && tail.isEmpty()
                && (crash == null || crash.isEmpty())) {
            return true; // нечего слать
        }

        JSONArray entries = new JSONArray();
        if (crash != null && !crash.isEmpty()) {
            entries.put("=== LAST CRASH ===");
            // Split with limit -1 keeps empty and trailing crash lines, while the tail loop below
            // drops empty lines.
            for (String l : crash.split("\n", -1)) entries.put(truncate(l, MAX_ENTRY_CHARS));
            entries.put("=== END CRASH ===");
        }
        if (!tail.isEmpty()) {
            for (String l : tail.split("\n", -1)) {
                if (!l.isEmpty()) entries.put(truncate(l, MAX_ENTRY_CHARS));
            }
        }

        JSONObject body = new JSONObject();
        body.put("phone", st.phone());
        body.put("session_token", sp.getString("session_token", ""));
        body.put("platform", "android");
        body.put("device_id", st.deviceId());
        body.put("device_anchor", st.deviceAnchor());
        body.put("attempt_id", "android-auto");
        body.put("report_kind", "runtime");
        // from_seq and to_seq are byte offsets in box.log; the range can be wider than the entries
        // sent when the tail was capped.
        body.put("from_seq", offset);
        body.put("to_seq", fileSize);
        body.put("log_path", "box/box.log");
        body.put("entries", entries);
        body.put("events", new JSONArray());
        body.put("metadata", buildMetadata(ctx, reason));

        Request req = new Request.Builder().url(UPLOAD_URL)
                .post(RequestBody.create(body.toString(), JSON))
                .header("User-Agent", "AldeFen-Android/" + appVersion(ctx))
                .build();
        // The response is closed by try-with-resources; a non-2xx result returns false and leaves
        // the offset unchanged, so the next upload starts from the same offset.
        try (Response resp = HTTP.newCall(req).execute()) {
            if (resp.isSuccessful()) {
                // Только после 2xx двигаем оффсет и чистим last-crash.txt.
                SharedPreferences.Editor e = sp.edit();
                // Stores the size measured before reading, so bytes appended during the upload are
                // sent next time; apply writes asynchronously.
                e.putLong("logup_offset", fileSize);
                e.apply();
                if (crash != null && !crash.isEmpty()) {
                    try { new File(ctx.getFilesDir(), "last-crash.txt").delete(); } catch (Throwable ignored) {}
                }
            }
            return resp.isSuccessful();
        }
    }

    private static JSONObject buildMetadata(Context ctx, String reason) {
        JSONObject m = new JSONObject();
        try {
            m.put("reason", reason == null ? "" : reason);
            m.put("package_name", ctx.getPackageName());
            m.put("app_version", appVersion(ctx));
            m.put("manufacturer", Build.MANUFACTURER);
            m.put("model", Build.MODEL);
            m.put("device", Build.DEVICE);
            m.put("product", Build.PRODUCT);
            m.put("android_release", Build.VERSION.RELEASE);
            m.put("sdk_int", Build.VERSION.SDK_INT);
            // Primary ABI, or "?" when the list is missing or empty.
            String abi = (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0)
                    ? Build.SUPPORTED_ABIS[0] : "?";
            m.put("abi", abi);
            m.put("client_time_ms", System.currentTimeMillis());
            // Uses the default time zone with a numeric offset and a new formatter on each call;
            // any failure here leaves the metadata partial rather than failing the upload.
            m.put("client_time_iso", new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date()));
        } catch (Throwable ignored) {}
        return m;
    }

    private static String appVersion(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Throwable e) {
            return "?";
        }
    }

    /**
     * Returns the last bytes of the file, up to MAX_TAIL_BYTES, or null when it is missing or a
     * read fails; a 300_000-byte file is read from 100_000 and keeps 200_000 bytes.
     */
    private static String readFile(File f) {
        try {
            if (f == null || !f.exists()) return null;
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                long size = raf.length();
                int keep = (int) Math.min(size, MAX_TAIL_BYTES);
                byte[] buffer = new byte[keep];
                raf.seek(size - keep);
                raf.readFully(buffer);
                return new String(buffer, StandardCharsets.UTF_8);
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static String truncate(String s, int max) {
        if (s == null) return "";
        // A cut line gets an ellipsis appended, so an entry can be max plus one characters long;
        // null becomes empty.
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }
}
