/*
 * Drives the location picker in Russian against canned exit catalogs served by ControlPlaneStub.
 * It checks row order and search, and picking an IP from a country's dialog with what Storage then
 * saves. It also covers refusal when the v2 catalog marks the chosen exit unroutable, and the
 * anonymous route row that depends on the profile. The remaining tests cover the fallback when no
 * catalog loads and the ExitsApi.selectorAvailable rules. The helpers open the screen, wait for
 * its first load with looper idling, and bind every adapter position into a view for inspection.
 */
package com.aldefen.tunnel.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.aldefen.tunnel.ControlPlaneStub;
import com.aldefen.tunnel.R;
import com.aldefen.tunnel.TunnelHost;
import com.aldefen.tunnel.core.AldeFenService;
import com.aldefen.tunnel.data.Storage;
import com.aldefen.tunnel.net.ExitsApi;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Russian resources make the country names and subtitles below compare as Russian text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class LocationActivityTest {
    /**
     * The catalog carries this id upper-cased while selectors use it as written, so the id checks
     * expect a case-insensitive match.
     */
    private static final String ID = "ex-fra-1-de-0123456789abcdef";
    private final Application app = RuntimeEnvironment.getApplication();

    private static String catalog(boolean v2, boolean idRoutable) {
        return "{" + (v2 ? "\"api_version\":\"v2\",\"route_authoritative\":true," : "")
                + "\"routable_countries_count\":2,\"countries\":["
                + "{\"cc\":\"de\",\"flag\":\"🇩🇪\",\"count\":3,\"routable_count\":2,\"ips\":["
                + "{\"ip\":\"5.1.1.1\",\"routable\":true,\"latency_ms\":40,\"city\":\"Frankfurt\"},"
                + "{\"ip\":\"5.1.1.2\",\"exit_id\":\"" + ID.toUpperCase() + "\",\"routable\":" + idRoutable + "},"
                + "{\"ip\":\"5.1.1.3\",\"routable\":false}]},"
                + "{\"cc\":\"NL\",\"flag\":\"🇳🇱\",\"routable_count\":1,\"ips\":["
                + "{\"ip\":\"7.2.2.2\",\"routable\":true,\"city\":\"Amsterdam\"}]}]}";
    }

    @Before
    public void setUp() throws Exception {
        // Clears canned answers and recorded posts so earlier tests cannot leak into this one.
        ControlPlaneStub.reset();
        // A tunnel left up by an earlier test goes down, as the host destroys its service.
        Robolectric.buildService(AldeFenService.class).create().destroy();
    }

    @Test
    public void choosesAnIpOfACountry() throws Exception {
        // Both endpoints agree here. The refusal test makes them differ.
        ControlPlaneStub.put("exits/catalog", catalog(false, true));
        ControlPlaneStub.put("exits/catalog_v2", catalog(true, true));
        LocationActivity a = open();
        List<View> rows = rows(a);
        // Three fixed route rows come first, then one row per country in catalog order.
        assertEquals(5, rows.size());
        assertEquals(app.getString(R.string.route_anonymous_auto), text(rows.get(0), R.id.name));
        assertEquals(app.getString(R.string.route_standard_de), text(rows.get(1), R.id.name));
        assertEquals(app.getString(R.string.route_standard_auto), text(rows.get(2), R.id.name));
        assertEquals("Германия", text(rows.get(3), R.id.name));
        // Germany has routable_count 2 of count 3, plus the 40 ms of its only IP with latency_ms.
        // NL shows "1 из 1" with no latency part, since its IP has no latency_ms.
        assertEquals("Доступно 2 из 3 · ~40 мс", text(rows.get(3), R.id.sub));
        assertEquals("Нидерланды", text(rows.get(4), R.id.name));
        assertEquals("Доступно 1 из 1", text(rows.get(4), R.id.sub));

        SearchView search = a.findViewById(R.id.search);
        // "amster" matches only NL's city and no country name. It also hides the fixed rows,
        // leaving a single row.
        search.setQuery("amster", false);
        assertEquals("Нидерланды", text(rows(a).get(0), R.id.name));
        assertEquals(1, rows(a).size());
        // Clearing the query brings the full list back, so index 3 is Germany again.
        search.setQuery("", false);

        rows(a).get(3).performClick();
        ViewGroup options = ShadowDialog.getLatestDialog().findViewById(R.id.countryOptions);
        assertEquals(4, options.getChildCount());
        assertEquals(app.getString(R.string.location_any_fast_ip), text(options.getChildAt(0), R.id.optionTitle));
        assertEquals("5.1.1.3", text(options.getChildAt(3), R.id.optionTitle));
        options.getChildAt(1).performClick();
        // The screen finishes only once the choice is accepted, which does not happen within the
        // click itself, so the test waits.
        await(a::isFinishing);
        Storage st = new Storage(app);
        // The selector takes the form ip-<address>~<upper-case country>. The label joins flag,
        // localized name and address, and picking an IP sets the standard route mode.
        assertEquals("ip-5.1.1.1~DE", st.exitSelector());
        assertEquals("🇩🇪 Германия · 5.1.1.1", st.exitLabel());
        assertEquals("standard", st.routeMode());
    }

    @Test
    public void exitGoneUnroutableInFreshCatalogIsRefused() throws Exception {
        ControlPlaneStub.put("exits/catalog", catalog(false, true));
        ControlPlaneStub.put("exits/catalog_v2", catalog(true, false));
        LocationActivity a = open();
        rows(a).get(3).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.countryOptions)).getChildAt(2).performClick();
        String refused = app.getString(R.string.location_exit_unavailable);
        await(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        // An empty selector means nothing was saved.
        assertEquals("", new Storage(app).exitSelector());
    }

    @Test
    public void anonymousRowNeedsAProfileOfferingIt() throws Exception {
        Storage st = new Storage(app);
        app.getSharedPreferences("aldefen", 0).edit().putString("session_token", "tok").commit();
        st.setProfileJson("{\"server\":\"8.8.4.4\"}");
        // With the profile refresh failing, the stored profile has no anonymous_auto_route. Row 0
        // is therefore refused with a toast, and the mode stays standard.
        ControlPlaneStub.status("auth/profile", 503);
        LocationActivity a = open();
        rows(a).get(0).performClick();
        assertEquals(app.getString(R.string.location_no_mode_route), ShadowToast.getTextOfLatestToast());
        assertEquals("standard", st.routeMode());
        assertFalse(st.profileHasAnonymousAutoRouteHint());

        // The next screen refreshes the profile, which now offers the route, and saves it.
        ControlPlaneStub.status("auth/profile", 200);
        ControlPlaneStub.put("auth/profile", "{\"server\":\"8.8.4.4\",\"anonymous_auto_route\":true}");
        // With the tunnel connected, a route change is expected to send a RECONNECT start to
        // AldeFenService.
        ServiceController<AldeFenService> tunnel = new TunnelHost(app).connect();
        assertEquals("connected", AldeFenService.state());
        a = open();
        // Index 1 is the second profile request; the first came from the earlier open, so each
        // open refreshes the profile with the token.
        assertEquals("tok", ControlPlaneStub.posted("auth/profile").get(1).getString("session_token"));
        rows(a).get(0).performClick();
        assertTrue(a.isFinishing());
        assertEquals("anonymous_auto", st.routeMode());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.aldefen.tunnel.RECONNECT", started.getAction());
        assertEquals(AldeFenService.class.getName(), started.getComponent().getClassName());
        // Delivering the recorded intent to the running service makes it restart the engine. The
        // engine log must then show the profile's server on port 443 with route anonymous_auto.
        tunnel.withIntent(started).startCommand(0, 2);
        assertTrue(new String(Files.readAllBytes(Paths.get(app.getFilesDir().getPath(), "box", "box.log")),
                StandardCharsets.UTF_8).contains("INFO started tun 172.19.0.2/30 mtu 1500, outbound 8.8.4.4:443 route anonymous_auto"));
    }

    @Test
    public void failedFirstLoadKeepsFixedRows() throws Exception {
        // No catalog is put, so the first load fails. Only the three fixed rows stay, a toast
        // reports the failure, and no service is started.
        LocationActivity a = open();
        assertEquals(3, rows(a).size());
        assertEquals(app.getString(R.string.location_catalog_unavailable), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void selectorAvailableForEachForm() throws Exception {
        JSONObject c = new JSONObject(catalog(true, false));
        // With no catalog, even a country selector is unavailable.
        assertFalse(ExitsApi.selectorAvailable(null, "cc-DE"));
        // The empty selector and "auto" need no catalog entry.
        assertTrue(ExitsApi.selectorAvailable(c, ""));
        assertTrue(ExitsApi.selectorAvailable(c, "auto"));
        assertTrue(ExitsApi.selectorAvailable(c, "cc-NL"));
        assertFalse(ExitsApi.selectorAvailable(c, "cc-FR"));
        assertTrue(ExitsApi.selectorAvailable(c, "ip-5.1.1.1~DE"));
        assertFalse(ExitsApi.selectorAvailable(c, "ip-5.1.1.3~DE"));
        assertFalse(ExitsApi.selectorAvailable(c, "ip-5.1.1.1~NL"));
        // The ID exit is unroutable in this catalog. The next call uses a catalog where it is
        // routable.
        assertFalse(ExitsApi.selectorAvailable(c, "id-" + ID));
        assertTrue(ExitsApi.selectorAvailable(new JSONObject(catalog(true, true)), "id-" + ID));
    }

    /** Starts the screen and waits for its first catalog load to end. */
    private static LocationActivity open() throws Exception {
        LocationActivity a = Robolectric.buildActivity(LocationActivity.class).setup().get();
        View progress = a.findViewById(R.id.progress);
        // A hidden progress view marks the end of the first catalog load.
        await(() -> progress.getVisibility() == View.GONE);
        return a;
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Polls up to 400 times every 25 ms, about 10 s. Each round idles the main looper so
        // posted UI work runs, and the assert after the loop fails the test on timeout.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Each row the list shows, bound through its adapter. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static List<View> rows(LocationActivity a) {
        RecyclerView list = a.findViewById(R.id.list);
        RecyclerView.Adapter ad = list.getAdapter();
        List<View> out = new ArrayList<>();
        for (int i = 0; i < ad.getItemCount(); i++) {
            // Every position gets a fresh holder of view type 0 bound through the adapter. The
            // rows reflect adapter data, not what the RecyclerView has laid out.
            RecyclerView.ViewHolder h = ad.createViewHolder(list, 0);
            ad.bindViewHolder(h, i);
            out.add(h.itemView);
        }
        return out;
    }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }
}
