/*
 * Wraps the "aldefen" SharedPreferences and gives each getter a default. Writes whose callers
 * check the result use commit, which is synchronous and reports success; flags and the applied
 * route use apply, which is asynchronous. Route mode is normalized on both read and write, so only
 * "standard" or "anonymous_auto" comes out. The requested route (route_mode, exit_selector) is
 * kept apart from the applied route that the service records after a connect, so the two can be
 * compared.
 */
package com.aldefen.tunnel.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.aldefen.tunnel.core.ServerProfile;

import java.util.UUID;

/** The app's settings and session, in the preferences file "aldefen". */
public final class Storage {
    private final Context ctx;
    private final SharedPreferences sp;

    public Storage(Context ctx) {
        // Only the application context is kept for later lookups.
        this.ctx = ctx.getApplicationContext();
        sp = ctx.getSharedPreferences("aldefen", Context.MODE_PRIVATE);
    }

    public boolean vpnRecoverySuspended() { return sp.getBoolean("vpn_recovery_suspended", false); }
    public void setVpnRecoverySuspended(boolean v) { sp.edit().putBoolean("vpn_recovery_suspended", v).apply(); }
    public boolean robloxDeLockEnabled() { return sp.getBoolean("roblox_delock_enabled", false); }
    public boolean autoConnect() { return sp.getBoolean("auto_connect", true); }
    public boolean vpnDesired() { return sp.getBoolean("vpn_desired", false); }
    public void setVpnDesired(boolean v) { sp.edit().putBoolean("vpn_desired", v).apply(); }

    public boolean isLoggedIn() {
        // Needs both a non-empty token and a stored profile that parses with a server.
        return !sp.getString("session_token", "").isEmpty() && profile() != null;
    }

    public String sessionToken() { return sp.getString("session_token", ""); }
    public String phone() { return sp.getString("phone", ""); }

    /**
     * synchronized stops two threads that share this instance from minting two ids; separate
     * Storage instances do not share this lock.
     */
    public synchronized String deviceId() {
        String id = sp.getString("device_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /** The platform's per-app device identifier, which survives a reinstall. */
    public String deviceAnchor() {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * Parsed again on every call; it is null while nothing usable is stored.
     */
    public ServerProfile profile() { return ServerProfile.parse(sp.getString("profile_json", "")); }
    /**
     * Stores any string, even one that parse rejects; false means the write failed.
     */
    public boolean setProfileJson(String json) { return sp.edit().putString("profile_json", json).commit(); }

    public boolean profileHasAnonymousAutoRouteHint() {
        ServerProfile p = profile();
        return p != null && p.hasAnonymousAutoRoute();
    }

    public String routeMode() { return normalizeRouteMode(sp.getString("route_mode", "")); }
    public String routeModeApplied() { return normalizeRouteMode(sp.getString("route_mode_applied", "")); }
    public String exitSelector() { return sp.getString("exit_selector", ""); }
    public String exitApplied() { return sp.getString("exit_applied", ""); }
    public String exitLabel() { return sp.getString("exit_label", ""); }

    public boolean setRoutePolicy(String mode, String selector, String label) {
        // One commit writes all three keys, with nulls stored as "", so the mode, selector and
        // label change together.
        return sp.edit().putString("route_mode", normalizeRouteMode(mode))
                .putString("exit_selector", selector == null ? "" : selector)
                .putString("exit_label", label == null ? "" : label).commit();
    }

    public boolean setRouteMode(String mode) {
        return sp.edit().putString("route_mode", normalizeRouteMode(mode)).commit();
    }

    /** Records the route the running tunnel was built with. */
    public void setRouteApplied(String mode, String exit) {
        sp.edit().putString("route_mode_applied", normalizeRouteMode(mode))
                .putString("exit_applied", exit == null ? "" : exit).apply();
    }

    public static String normalizeRouteMode(String mode) {
        // Anything but an exact "anonymous_auto", including null, "" or "Anonymous_Auto", becomes
        // "standard".
        return "anonymous_auto".equals(mode) ? "anonymous_auto" : "standard";
    }
}
