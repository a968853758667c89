package com.aldefen.tunnel.net;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The exit catalog: {"api_version":"v2","route_authoritative":true,"routable_countries_count":1,
 * "countries":[{"cc":"DE","flag":"🇩🇪","count":2,"routable_count":1,"ips":[{"ip":"…",
 * "exit_id":"…","routable":true,"latency_ms":40,"city":"…"}]}]}. It is public, so no session is sent.
 */
public final class ExitsApi {
    private static final String CATALOG_URL = "https://vpn.example/exits/catalog";
    private static final String CATALOG_V2_URL = "https://vpn.example/exits/catalog_v2";
    /** An 8 second read timeout gives an 18 second call limit, short enough for a screen. */
    private static final OkHttpClient HTTP = ControlPlaneHttpClient.create(8);

    private Call call;
    private boolean cancelled;

    private ExitsApi() {}

    public static ExitsApi forInteractiveUse() { return new ExitsApi(); }

    public JSONObject fetch() { return get(CATALOG_URL); }

    /** The catalog from the v2 endpoint, bypassing caches; null unless it says api_version v2. */
    public JSONObject fetchV2Fresh() {
        JSONObject o = get(CATALOG_V2_URL);
        return o != null && "v2".equals(o.optString("api_version", "")) ? o : null;
    }

    /** Ends the call in flight; it and any later fetch on this instance give null. */
    public synchronized void cancel() {
        cancelled = true;
        if (call != null) call.cancel();
    }

    private JSONObject get(String url) {
        Call c;
        synchronized (this) {
            if (cancelled) return null;
            c = call = HTTP.newCall(new Request.Builder().url(url)
                    .cacheControl(CacheControl.FORCE_NETWORK).build());
        }
        try (Response r = c.execute()) {
            return r.isSuccessful() ? new JSONObject(r.body().string()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The query, trimmed and in any case, is part of the country code, an IP or a city. */
    public static boolean matchesCountry(JSONObject country, String query) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (country == null) return false;
        if (q.isEmpty() || country.optString("cc", "").toLowerCase(Locale.ROOT).contains(q)) return true;
        JSONArray ips = country.optJSONArray("ips");
        if (ips != null) for (int i = 0; i < ips.length(); i++) {
            JSONObject o = ips.optJSONObject(i);
            if (o != null && (o.optString("ip", "").contains(q)
                    || o.optString("city", "").toLowerCase(Locale.ROOT).contains(q))) return true;
        }
        return false;
    }

    /**
     * Whether the catalog can route the selector. "" and "auto" need no catalog entry; cc-XX needs
     * a routable count in XX, ip-IP~XX that IP of XX routable, id-EXIT a routable entry with that
     * exit_id in any case.
     */
    public static boolean selectorAvailable(JSONObject catalog, String selector) {
        if (catalog == null) return false;
        String s = selector == null ? "" : selector.trim();
        if (s.isEmpty() || "auto".equals(s)) return true;
        String cc = null, ip = null, id = null;
        if (s.startsWith("cc-")) cc = s.substring(3);
        else if (s.startsWith("ip-") && s.lastIndexOf('~') > 3) {
            ip = s.substring(3, s.lastIndexOf('~'));
            cc = s.substring(s.lastIndexOf('~') + 1);
        } else if (s.startsWith("id-")) id = s.substring(3);
        else return false;
        JSONArray countries = catalog.optJSONArray("countries");
        if (countries != null) for (int i = 0; i < countries.length(); i++) {
            JSONObject c = countries.optJSONObject(i);
            if (c == null || (cc != null && !cc.equalsIgnoreCase(c.optString("cc", "")))) continue;
            if (ip == null && id == null) return c.optInt("routable_count", 0) > 0;
            JSONArray ips = c.optJSONArray("ips");
            if (ips != null) for (int j = 0; j < ips.length(); j++) {
                JSONObject o = ips.optJSONObject(j);
                if (o == null || !o.optBoolean("routable", false)) continue;
                if (ip != null ? ip.equals(o.optString("ip", ""))
                        : id.equalsIgnoreCase(o.optString("exit_id", ""))) return true;
            }
        }
        return false;
    }
}
