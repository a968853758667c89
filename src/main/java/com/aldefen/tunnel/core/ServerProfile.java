/*
 * Turns the control plane's profile JSON into immutable fields, with a default for each missing
 * key. A profile is rejected only for unreadable JSON, a non-numeric prefix or an empty server. A
 * separate static check tells whether a dotted-quad string is a globally routable IPv4 address.
 */
package com.aldefen.tunnel.core;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The signed-in profile as the control plane gives it, for example
 * {"server":"203.0.113.7","port":443,"credential":"…","address":"172.19.0.2/30",
 * "dns":["1.1.1.1"],"mtu":1400,"anonymous_auto_route":true}.
 */
public final class ServerProfile {
    public final String server;
    public final int port;
    public final String credential;
    public final String address;
    public final int prefixLength;
    public final List<String> dns;
    public final int mtu;
    private final boolean anonymousAutoRoute;

    private ServerProfile(JSONObject o) {
        server = o.optString("server", "");
        port = o.optInt("port", 443);
        credential = o.optString("credential", "");
        String[] addr = o.optString("address", "172.19.0.2/30").split("/", 2);
        address = addr[0];
        prefixLength = addr.length > 1 ? Integer.parseInt(addr[1]) : 32;
        List<String> servers = new ArrayList<>();
        JSONArray d = o.optJSONArray("dns");
        // optString turns a non-string element into its string form; a missing array leaves the
        // list empty.
        if (d != null) for (int i = 0; i < d.length(); i++) servers.add(d.optString(i));
        dns = Collections.unmodifiableList(servers);
        mtu = o.optInt("mtu", 1500);
        anonymousAutoRoute = o.optBoolean("anonymous_auto_route", false);
    }

    /** Null for an empty, unreadable or server-less profile. */
    public static ServerProfile parse(String json) {
        if (json == null || json.trim().isEmpty()) return null;
        try {
            ServerProfile p = new ServerProfile(new JSONObject(json));
            // A profile without a server is treated as having no profile at all.
            return p.server.isEmpty() ? null : p;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean hasAnonymousAutoRoute() { return anonymousAutoRoute; }

    /**
     * A dotted-quad IPv4 address outside the private, loopback, link-local, shared (100.64/10),
     * multicast, documentation, benchmarking and reserved ranges.
     */
    public static boolean isGlobalIpv4(String ip) {
        if (ip == null || !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return false;
        String[] parts = ip.split("\\.");
        int[] b = new int[4];
        for (int i = 0; i < 4; i++) {
            b[i] = Integer.parseInt(parts[i]);
            if (b[i] > 255) return false;
        }
        int a = b[0], c = b[1];
        // a >= 224 covers both multicast (224/4) and the reserved block 240/4, including
        // broadcast.
        if (a == 0 || a == 10 || a == 127 || a >= 224) return false;
        if (a == 100 && c >= 64 && c <= 127) return false;
        if (a == 169 && c == 254) return false;
        if (a == 172 && c >= 16 && c <= 31) return false;
        if (a == 192 && c == 168) return false;
        // Covers 192.0.0/24 and 192.0.2/24.
        if (a == 192 && c == 0 && (b[2] == 0 || b[2] == 2)) return false;
        // 198.18/15 is the benchmarking range.
        if (a == 198 && (c == 18 || c == 19)) return false;
        if (a == 198 && c == 51 && b[2] == 100) return false;
        return !(a == 203 && c == 0 && b[2] == 113);
    }
}
