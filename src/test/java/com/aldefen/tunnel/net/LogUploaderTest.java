/*
 * Tests LogUploader against ControlPlaneStub. An upload sends the saved crash text first and then
 * only the box.log lines after the stored byte offset. The offset moves and the crash file is
 * deleted only when the server accepts. The uploader's gate is static, so every upload goes
 * through openGate and awaitCompleted to avoid being throttled by the one before.
 */
package com.aldefen.tunnel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.aldefen.tunnel.ControlPlaneStub;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class LogUploaderTest {
    /** The gate is static and outlives tests: the clock is moved to its next allowed time. */
    public static void openGate() throws Exception {
        // Advances Robolectric's system clock by the wait the gate reports, so the next attempt is
        // allowed at once.
        ShadowSystemClock.advanceBy(Duration.ofMillis(
                LogUploader.optimizationStatus().getLong("next_attempt_in_ms")));
    }

    /** After openGate, the gate waits again once the attempt has completed. */
    public static void awaitCompleted() throws Exception {
        // Polls every 50 ms, at most 200 times, while the reported wait is still 0. A positive
        // wait after openGate means the attempt has completed.
        for (int i = 0; i < 200 && LogUploader.optimizationStatus().getLong("next_attempt_in_ms") == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue("upload did not complete", LogUploader.optimizationStatus().getLong("next_attempt_in_ms") > 0);
    }

    private static void append(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f, true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONArray upload(Context ctx) throws Exception {
        openGate();
        LogUploader.uploadAsync(ctx, "test", false);
        awaitCompleted();
        List<JSONObject> posted = ControlPlaneStub.posted("client_logs/upload");
        // Returns the entries of the most recent post, whatever its outcome.
        return posted.get(posted.size() - 1).getJSONArray("entries");
    }

    @Test
    public void uploadSendsCrashAndNewLinesOnlyOnceAccepted() throws Exception {
        ControlPlaneStub.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences sp = ctx.getSharedPreferences("aldefen", Context.MODE_PRIVATE);
        sp.edit().putString("session_token", "tok").putString("phone", "+79990000000").commit();
        File log = new File(ctx.getFilesDir(), "box/box.log");
        File crash = new File(ctx.getFilesDir(), "last-crash.txt");
        append(log, "line one\nline two\n");
        // The application's crash handler saves the crash text.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(
                Thread.currentThread(), new IllegalStateException("boom"));

        JSONArray first = upload(ctx);
        // The crash section comes first under its header, and the log lines follow it, ending with
        // the last line.
        assertEquals("=== LAST CRASH ===", first.getString(0));
        assertTrue(first.toString().contains("IllegalStateException: boom"));
        assertEquals("line two", first.getString(first.length() - 1));
        // On acceptance the offset equals the log's byte length and the crash file is removed.
        assertEquals(log.length(), sp.getLong("logup_offset", -1));
        assertFalse(crash.exists());

        append(log, "line three\n");
        JSONArray second = upload(ctx);
        // Only the line appended since the stored offset is sent.
        assertEquals("[\"line three\"]", second.toString());
        assertEquals(log.length(), sp.getLong("logup_offset", -1));

        // A refused upload keeps the offset and the crash text for the next run.
        ControlPlaneStub.status("client_logs/upload", 500);
        long offset = log.length();
        append(log, "line four\n");
        append(crash, "thread worker\n");
        upload(ctx);
        // The refused upload was still posted, making three posts in all.
        assertEquals(3, ControlPlaneStub.posted("client_logs/upload").size());
        assertEquals(offset, sp.getLong("logup_offset", -1));
        assertTrue(crash.exists());
    }
}
