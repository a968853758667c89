/*
 * Runs the control plane's pending commands for a signed-in device. On each start a worker thread
 * posts the device's phone, session token and device id to the pending endpoint, then posts one
 * result per command, carrying the command's id and a status. Only upload_logs is carried out;
 * every other type is answered as unsupported. Any error, a non-2xx answer included, ends the run
 * and is written to the diagnostic log, and the service then stops itself.
 */
package com.aldefen.tunnel.remote;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.aldefen.tunnel.AldeFenApp;
import com.aldefen.tunnel.data.Storage;
import com.aldefen.tunnel.net.ControlPlaneHttpClient;
import com.aldefen.tunnel.net.LogUploader;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** Carries out the control plane's pending commands for this device, then stops. */
public final class RemoteControlService extends Service {
    private static final String BASE_URL = "https://vpn.example/client_commands/";
    private static final MediaType JSON =
            MediaType.parse("application/json; charset=utf-8");

    public static void start(Context ctx) {
        ctx.startService(new Intent(ctx, RemoteControlService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Context ctx = getApplicationContext();
        // Without a session nothing is sent, and the service stops at once.
        if (!new Storage(ctx).isLoggedIn()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The HTTP calls block, so they run off the main thread; Throwable is caught so that
        // stopSelf is reached whatever fails.
        new Thread(() -> {
            try {
                runPending(ctx);
            } catch (Throwable t) {
                AldeFenApp.appendDiag(ctx, "Удалённое управление: ошибка — " + t);
            }
            stopSelf();
        }, "remote-control").start();
        return START_NOT_STICKY;
    }

    /** Asks once for the pending commands and answers each with its result. */
    private static void runPending(Context ctx) throws Exception {
        Storage st = new Storage(ctx);
        OkHttpClient http = ControlPlaneHttpClient.create(ctx, 20);
        // A missing commands array gives null, and the loop then sends nothing.
        JSONArray commands = new JSONObject(post(http, "pending", device(st)))
                .optJSONArray("commands");
        for (int i = 0; commands != null && i < commands.length(); i++) {
            JSONObject c = commands.getJSONObject(i);
            // device() builds a new object on each call, so every result is separate: the three
            // device fields plus command_id and status.
            JSONObject result = device(st).put("command_id", c.optString("id"));
            if ("upload_logs".equals(c.optString("type"))) {
                LogUploader.uploadAsync(ctx, c.optString("reason", "удалённый запрос"), true);
                result.put("status", "done").put("log_upload", LogUploader.optimizationStatus());
            } else {
                // Only log upload is known here; the control plane is told so.
                result.put("status", "unsupported");
            }
            // A failed result post throws, and the later commands stay unanswered until the next
            // start.
            post(http, "result", result);
        }
    }

    private static JSONObject device(Storage st) throws Exception {
        return new JSONObject().put("phone", st.phone())
                .put("session_token", st.sessionToken())
                .put("device_id", st.deviceId());
    }

    /**
     * Throws on any non-2xx code, so a failed call never yields a body; try-with-resources closes
     * the response on both paths.
     */
    private static String post(OkHttpClient http, String path, JSONObject body) throws IOException {
        Request req = new Request.Builder().url(BASE_URL + path)
                .post(RequestBody.create(body.toString(), JSON)).build();
        try (Response resp = http.newCall(req).execute()) {
            if (!resp.isSuccessful()) throw new IOException("HTTP " + resp.code());
            return resp.body().string();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started; binding is not offered.
        return null;
    }
}
