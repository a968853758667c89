package com.aldefen.tunnel.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.Arrays;

import okhttp3.Dns;

/** Control-plane name resolution that steps around another app's VPN. */
public final class CanonicalDns {
    private static volatile Context appContext;

    private CanonicalDns() {}

    /** Called once by the application, so the static lookups can reach the ConnectivityManager. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** Resolves on the preferred validated physical network while a VPN is active, else as the system does. */
    public static Dns create() {
        return hostname -> {
            Network physical = activeNetworkIsVpn() ? preferredValidatedPhysicalNetwork() : null;
            if (physical != null) return Arrays.asList(physical.getAllByName(hostname));
            return Dns.SYSTEM.lookup(hostname);
        };
    }

    /** A validated network that is not a VPN, or null. */
    public static Network preferredValidatedPhysicalNetwork() {
        ConnectivityManager cm = connectivity();
        if (cm == null) return null;
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return n;
            }
        }
        return null;
    }

    private static boolean activeNetworkIsVpn() {
        ConnectivityManager cm = connectivity();
        Network active = cm == null ? null : cm.getActiveNetwork();
        NetworkCapabilities caps = active == null ? null : cm.getNetworkCapabilities(active);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    private static ConnectivityManager connectivity() {
        Context c = appContext;
        return c == null ? null : (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
