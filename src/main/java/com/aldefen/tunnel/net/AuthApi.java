package com.aldefen.tunnel.net;

import android.content.Context;

import com.aldefen.tunnel.core.ServerProfile;
import com.aldefen.tunnel.data.Storage;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Sign-in session calls to the control plane. */
public final class AuthApi {
    private static final String PROFILE_URL = "https://vpn.example/auth/profile";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final Context ctx;

    public AuthApi(Context ctx) { this.ctx = ctx.getApplicationContext(); }

    /**
     * Fetches the signed-in profile with the stored session and stores it. Offline, on a non-2xx
     * answer or on a body that is not a profile, the stored profile stays as it is.
     */
    public void refreshProfileBlocking() {
        Storage st = new Storage(ctx);
        try {
            JSONObject body = new JSONObject().put("session_token", st.sessionToken());
            Request req = new Request.Builder().url(PROFILE_URL)
                    .post(RequestBody.create(body.toString(), JSON)).build();
            try (Response r = ControlPlaneHttpClient.create(ctx, 10).newCall(req).execute()) {
                if (!r.isSuccessful()) return;
                String profile = r.body().string();
                if (ServerProfile.parse(profile) != null) st.setProfileJson(profile);
            }
        } catch (Exception ignored) {
        }
    }
}
