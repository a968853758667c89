package com.aldefen.tunnel;

import android.app.Application;
import android.content.Intent;
import android.net.IVpnManager;
import android.os.ParcelFileDescriptor;

import com.aldefen.tunnel.core.AldeFenService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The host's VPN side: consent is given, and each establish hands out a new interface. */
public final class TunnelHost {
    /** Every interface the system handed out, in order. */
    public final List<ParcelFileDescriptor> tuns = new ArrayList<>();
    private final Application app;

    public TunnelHost(Application app) {
        this.app = app;
        ShadowVpnService.setPrepareResult(null);
        // Robolectric's VPN manager gives a null interface; this one gives a file descriptor.
        ShadowServiceManager.addBinderService("vpn_management", IVpnManager.class,
                (IVpnManager) Proxy.newProxyInstance(IVpnManager.class.getClassLoader(),
                        new Class<?>[] {IVpnManager.class},
                        (proxy, m, args) -> "establishVpn".equals(m.getName()) ? tun() : null));
    }

    /** Runs the tunnel service with this intent, as the host does after startForegroundService. */
    public ServiceController<AldeFenService> start(Intent intent) {
        return Robolectric.buildService(AldeFenService.class, intent).create().startCommand(0, 1);
    }

    /** Runs the tunnel service with com.aldefen.tunnel.CONNECT. */
    public ServiceController<AldeFenService> connect() {
        return start(new Intent(app, AldeFenService.class).setAction("com.aldefen.tunnel.CONNECT"));
    }

    private ParcelFileDescriptor tun() throws Exception {
        File f = new File(app.getCacheDir(), "tun" + tuns.size());
        f.createNewFile();
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE);
        tuns.add(pfd);
        return pfd;
    }
}
