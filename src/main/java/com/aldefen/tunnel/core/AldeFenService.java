/*
 * Runs the VPN as a foreground service. Each start command promotes the service and, for a
 * reconnect, tears the tunnel down; it builds a tunnel only when none is up. connect reads the
 * profile and route from Storage, establishes the interface with one IPv4 default route and starts
 * the engine with a JSON config. On success it records the applied route and clears the recovery
 * suspension, then runs a background health probe that logs to the diagnostics ring. A failure at
 * any step stops the service. The static state string can be read from any thread through state().
 */
package com.aldefen.tunnel.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.aldefen.tunnel.AldeFenApp;
import com.aldefen.tunnel.data.Storage;
import com.aldefen.tunnel.net.ProtectedControlSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.InetAddress;

import libbox.BoxEngine;

/** The tunnel: builds the interface from the stored profile and route and runs the engine on it. */
public final class AldeFenService extends VpnService {
    private static final String ACTION_RECONNECT = "com.aldefen.tunnel.RECONNECT";
    private static final String CHANNEL = "vpn";
    private static final int HEALTH_TIMEOUT_MS = 3_000;
    /**
     * Volatile because the service writes it and other threads read it through state().
     */
    private static volatile String state = "disconnected";

    /**
     * Non-null while a tunnel is up; onStartCommand checks it to skip a second connect.
     */
    private ParcelFileDescriptor tun;
    private BoxEngine engine;

    /** "connected", "connecting" or "disconnected". */
    public static String state() { return state; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must promote itself at once.
        promote();
        // Teardown clears tun, so the next line rebuilds the tunnel from the profile and route
        // stored now.
        if (intent != null && ACTION_RECONNECT.equals(intent.getAction())) teardown();
        // CONNECT to a tunnel that is already up keeps it.
        if (tun == null) connect();
        // If the process is killed, the system does not restart the service; a new start command
        // is needed.
        return START_NOT_STICKY;
    }

    private void promote() {
        // Notification channels exist only from API 26; creating the same channel again on later
        // starts is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Состояние ВПН", NotificationManager.IMPORTANCE_LOW));
        }
        // The fixed id 1 means that repeated start commands update a single notification.
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("AldeFen")
                .setContentText("ВПН включён")
                .setOngoing(true)
                .build());
    }

    private void connect() {
        // Set before any failure path; on failure, stop() in the catch resets it to disconnected.
        state = "connecting";
        Storage st = new Storage(this);
        ServerProfile p = st.profile();
        String mode = st.routeMode(), exit = st.exitSelector();
        try {
            if (p == null) throw new IllegalStateException("нет профиля");
            // The profile holds address literals, so getByName resolves nothing.
            Builder b = new Builder().setSession("AldeFen")
                    .addAddress(InetAddress.getByName(p.address), p.prefixLength)
                    .setMtu(p.mtu)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0);
            for (String dns : p.dns) b.addDnsServer(InetAddress.getByName(dns));
            tun = b.establish();
            // establish() returns null when the app is not prepared as a VPN, which is turned into
            // a failure here.
            if (tun == null) throw new IllegalStateException("система не выдала интерфейс");
            ProtectedControlSocketFactory.attach(this);
            engine = new BoxEngine(line -> {
                // Raw engine text may name hosts; only the sanitized event reaches the ring.
                String safe = EngineLogSanitizer.safeEvent(line, TransportHealthTracker.Action.NONE);
                if (!safe.isEmpty()) AldeFenApp.appendDiag(this, safe);
            });
            // The config is built inside the try, so a JSONException from config() also takes the
            // failure path.
            engine.start(tun, config(p, mode, exit));
        } catch (Exception e) {
            // A null exception message is appended as the text "null".
            AldeFenApp.appendDiag(this, "ВПН: подключение не удалось — " + e.getMessage());
            // Closes any interface or engine that was partly set up, marks the state disconnected
            // and ends the service.
            stop();
            return;
        }
        // The route is recorded as applied only after engine.start returns without throwing.
        st.setRouteApplied(mode, exit);
        st.setVpnDesired(true);
        st.setVpnRecoverySuspended(false);
        state = "connected";
        // The route key joins the normalized mode and the exit, e.g. "anonymous_auto" and "cc-US"
        // give "anonymous_auto:cc-US", or "standard:" for an empty exit.
        probeHealth(mode + ":" + exit);
    }

    /** Proves the tunnel on its own VPN Network, off the main thread, into the diagnostics ring. */
    private void probeHealth(String route) {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        new Thread(() -> {
            Network vpn = null;
            // The last VPN network listed wins. If none is listed yet, vpn stays null and the
            // probes receive null.
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) vpn = n;
            }
            SystemVpnApplicationProbe.Proof p = SystemVpnApplicationProbe.probeDetailed(vpn, HEALTH_TIMEOUT_MS);
            AldeFenApp.appendDiag(this, "ВПН: доступность " + p.result + " ip=" + p.observedIp
                    + " cc=" + p.observedCc + " source=" + p.source);
            SystemVpnApplicationProbe.GoogleGeminiProof g =
                    SystemVpnApplicationProbe.probeGoogleGeminiObserved(vpn, HEALTH_TIMEOUT_MS, route);
            AldeFenApp.appendDiag(this, "ВПН: Google " + g.result + " " + g.detail);
        }, "aldefen-health").start();
    }

    /**
     * Engine config: the tun inbound repeats the interface address, MTU and DNS, and the outbound
     * carries the server with the route mode and exit it should use.
     */
    private String config(ServerProfile p, String mode, String exit) throws JSONException {
        return new JSONObject()
                .put("log", new JSONObject().put("level", "info")
                        .put("output", new File(getFilesDir(), "box/box.log").getPath()))
                .put("inbound", new JSONObject().put("type", "tun")
                        .put("address", p.address + "/" + p.prefixLength)
                        .put("mtu", p.mtu).put("dns", new JSONArray(p.dns)))
                .put("outbound", new JSONObject().put("server", p.server).put("port", p.port)
                        .put("credential", p.credential).put("route_mode", mode).put("exit", exit))
                .toString();
    }

    private void teardown() {
        if (engine != null) engine.stop();
        // Both fields are cleared even if a close fails, so the next connect always builds a new
        // tunnel.
        engine = null;
        if (tun != null) {
            try { tun.close(); } catch (Exception ignored) {}
        }
        tun = null;
    }

    private void stop() {
        teardown();
        state = "disconnected";
        // STOP_FOREGROUND_REMOVE also takes the ongoing notification away.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onRevoke() {
        // Another VPN or the user took the tunnel away; auto-start waits for an explicit connect.
        new Storage(this).setVpnRecoverySuspended(true);
        stop();
    }

    @Override
    public void onDestroy() {
        // Unlike stop(), this does not call stopSelf, because the service is already being
        // destroyed.
        teardown();
        ProtectedControlSocketFactory.detach(this);
        state = "disconnected";
        super.onDestroy();
    }
}
