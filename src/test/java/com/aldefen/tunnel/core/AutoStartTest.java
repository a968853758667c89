/*
 * Tests the auto-start receiver and the tunnel service lifecycle under Robolectric. Each test
 * seeds the "aldefen" preferences, usually through login(). It then either sends a broadcast or
 * starts the service through TunnelHost. Finally it checks the last diag.log line, the static
 * AldeFenService.state(), the Storage route fields and the interfaces TunnelHost handed out.
 * Preferences stay written between steps of one test, which is why later cases call clear() before
 * writing the next set of switches.
 */
package com.aldefen.tunnel.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import com.aldefen.tunnel.TunnelHost;
import com.aldefen.tunnel.data.Storage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoStartTest {
    private static final String PROFILE = "{\"server\":\"203.0.113.7\",\"port\":8443,\"credential\":\"c\","
            + "\"address\":\"172.19.0.2/30\",\"dns\":[\"1.1.1.1\"],\"mtu\":1400}";
    private final Application app = RuntimeEnvironment.getApplication();
    private TunnelHost host;

    @Before
    public void setUp() {
        // A new host per test installs the consent result and the VPN manager stub again, and
        // starts with an empty tuns list.
        host = new TunnelHost(app);
    }

    @Test
    public void bootBringsTheTunnelUp() throws Exception {
        // Without vpn_desired the boot broadcast is skipped, as the cleared-preferences case in
        // receiverLogsEachReasonToSkip shows.
        login().putBoolean("vpn_desired", true).commit();
        new Storage(app).setRoutePolicy("standard", "cc-NL", "Нидерланды");
        // The receiver only queues a service start. Robolectric records that intent without
        // running the service, so the test takes it from startedTunnel and runs it through
        // host.start.
        assertTrue(broadcast(Intent.ACTION_BOOT_COMPLETED).endsWith("поднимаю ВПН"));
        AldeFenService svc = host.start(startedTunnel()).get();
        assertEquals("connected", AldeFenService.state());
        assertNotNull(shadowOf(svc).getLastForegroundNotification());
        Storage st = new Storage(app);
        // The route policy written before boot shows up as applied only once the service has
        // connected.
        assertEquals("standard", st.routeModeApplied());
        assertEquals("cc-NL", st.exitApplied());
        assertTrue(read("box/box.log").contains("INFO started"));
    }

    @Test
    public void receiverLogsEachReasonToSkip() throws Exception {
        // SCREEN_ON is not a trigger: nothing is started and diag.log is never created.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(new File(app.getFilesDir(), "diag.log").exists());

        // A suspension stops even DE Lock.
        prefs().putBoolean("vpn_recovery_suspended", true).putBoolean("roblox_delock_enabled", true).commit();
        // The suspension check comes before every other check and outranks roblox_delock_enabled.
        // Its line has no trigger label in parentheses, unlike the later ones.
        assertEquals("Автозапуск: VPN отозван системой; ожидаю явного подключения",
                broadcast(Intent.ACTION_MY_PACKAGE_REPLACED));
        login().clear().putBoolean("auto_connect", false).putBoolean("vpn_desired", true).commit();
        assertEquals("Автозапуск (обновление приложения): пропуск — автоподключение выключено в настройках",
                broadcast(Intent.ACTION_MY_PACKAGE_REPLACED));
        login().clear().commit();
        assertEquals("Автозапуск (перезагрузка телефона): пропуск — ВПН был выключен пользователем",
                broadcast("android.intent.action.QUICKBOOT_POWERON"));
        // DE Lock passes both switches but still needs a session and consent.
        prefs().clear().putBoolean("roblox_delock_enabled", true).putBoolean("auto_connect", false).commit();
        // With DE Lock on, auto_connect false and an absent vpn_desired no longer skip, so the
        // next reason, the missing session, is reported. The HTC quickboot action is labelled as a
        // reboot too.
        assertEquals("Автозапуск (перезагрузка телефона): пропуск — нет активной сессии/профиля",
                broadcast("com.htc.intent.action.QUICKBOOT_POWERON"));
        login().commit();
        // A non-null prepare result makes VpnService.prepare return an intent, meaning consent is
        // not granted yet.
        ShadowVpnService.setPrepareResult(new Intent());
        assertEquals("Автозапуск (перезагрузка телефона): пропуск — нет согласия системы на ВПН, откройте приложение",
                broadcast(Intent.ACTION_BOOT_COMPLETED));
        // The consent skip queues no tunnel start.
        assertNull(startedTunnel());
        ShadowVpnService.setPrepareResult(null);
        // With DE Lock enabled, the success line names DE Lock, whereas bootBringsTheTunnelUp ends
        // with the plain VPN wording.
        assertEquals("Автозапуск (перезагрузка телефона): условия выполнены, поднимаю Roblox DE Lock",
                broadcast(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("com.aldefen.tunnel.CONNECT", startedTunnel().getAction());
    }

    @Test
    public void reconnectTakesTheNewRouteAndRevokeSuspends() throws Exception {
        login().commit();
        // The first connect establishes tuns[0].
        ServiceController<AldeFenService> c = host.connect();
        new Storage(app).setRoutePolicy("standard", "ip-198.51.100.4~NL", "NL");
        // RECONNECT reaches the same service instance with start id 2. It stops the engine, which
        // writes INFO stopped, then establishes tuns[1] and closes tuns[0].
        c.withIntent(new Intent(app, AldeFenService.class).setAction("com.aldefen.tunnel.RECONNECT"))
                .startCommand(0, 2);
        Storage st = new Storage(app);
        assertEquals("connected", AldeFenService.state());
        assertEquals("ip-198.51.100.4~NL", st.exitApplied());
        assertEquals(2, host.tuns.size());
        assertFalse(host.tuns.get(0).getFileDescriptor().valid());
        assertTrue(host.tuns.get(1).getFileDescriptor().valid());
        assertTrue(read("box/box.log").contains("INFO stopped"));

        // onRevoke is called directly, as the system would call it. It sets the suspension flag
        // that the receiver's first skip reads, stops the service and closes the current
        // interface.
        c.get().onRevoke();
        assertTrue(st.vpnRecoverySuspended());
        assertEquals("disconnected", AldeFenService.state());
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertFalse(host.tuns.get(1).getFileDescriptor().valid());
    }

    @Test
    public void connectWithoutProfileStopsDisconnected() throws Exception {
        // No login here, so no profile exists. The service stops foreground and itself,
        // establishes nothing and leaves vpn_desired false.
        AldeFenService svc = host.connect().get();
        assertEquals("disconnected", AldeFenService.state());
        assertTrue(shadowOf(svc).isForegroundStopped());
        assertTrue(shadowOf(svc).isStoppedBySelf());
        assertTrue(lastDiag().endsWith("нет профиля"));
        assertTrue(host.tuns.isEmpty());
        assertFalse(new Storage(app).vpnDesired());
    }

    @Test
    public void connectProbesHealthOnTheVpnNetwork() throws Exception {
        login().commit();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network vpn = ShadowNetwork.newInstance(42);
        // A connected network with the VPN transport lets the service find a VPN Network to bind
        // its probes to.
        shadowOf(cm).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(vpn, caps);
        host.connect();
        File diag = new File(app.getFilesDir(), "diag.log");
        // The probes run off the test thread. This loop polls every 50 ms, at most 200 times
        // (about 10 s), until diag.log holds the Google line.
        for (int i = 0; i < 200 && (!diag.exists() || !read("diag.log").contains("Google")); i++) Thread.sleep(50);
        // The network resolves nothing here, so both proofs fail on it.
        assertTrue(read("diag.log").contains("ВПН: доступность FAILURE ip= cc= source=\n"));
        assertTrue(read("diag.log").contains("ВПН: Google FAILURE google=0 gstatic=0"));
    }

    private SharedPreferences.Editor prefs() {
        return app.getSharedPreferences("aldefen", 0).edit();
    }

    private SharedPreferences.Editor login() {
        // Returns an editor that is not yet committed, so callers can chain more puts or clear()
        // before commit().
        return prefs().putString("session_token", "s").putString("profile_json", PROFILE);
    }

    /** Delivers the broadcast as the host does and returns the diagnostics line it wrote. */
    private String broadcast(String action) throws Exception {
        app.sendBroadcast(new Intent(action));
        // Idling the main looper runs the receiver, so its diagnostics line exists before lastDiag
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return lastDiag();
    }

    private String lastDiag() throws Exception {
        List<String> lines = Files.readAllLines(new File(app.getFilesDir(), "diag.log").toPath());
        // Drops a fixed 20-character prefix so assertions compare only the message. This throws if
        // diag.log is missing or empty.
        return lines.get(lines.size() - 1).substring(20);
    }

    private Intent startedTunnel() {
        // Drains the started-services queue and skips intents for other components. Consumed
        // intents are gone, so a second call returns null unless something new was started.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(AldeFenService.class.getName())) return i;
        }
        return null;
    }

    private String read(String path) throws Exception {
        // Decoded as UTF-8 because the diagnostics lines contain Cyrillic text.
        return new String(Files.readAllBytes(new File(app.getFilesDir(), path).toPath()), StandardCharsets.UTF_8);
    }
}
