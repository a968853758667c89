/*
 * Supplies sockets for control-plane traffic. When a VpnService is attached, each socket is passed
 * to VpnBypassSockets.protect with that service. When no service is attached, or protect fails or
 * returns false, it checks whether the current default network is a VPN. If it is, it takes a
 * socket from the physical network that CanonicalDns prefers. Otherwise it returns a plain socket
 * when no service is attached, or throws SocketException when protect failed. attach and detach
 * set the shared service under LOCK. The connecting overloads build the socket first and then
 * connect it.
 */
package com.aldefen.tunnel.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import javax.net.SocketFactory;

public final class ProtectedControlSocketFactory extends SocketFactory {
    private static final Object LOCK = new Object();
    /**
     * A weak reference, so this static field does not keep the service from being collected; it is
     * read and written only under LOCK.
     */
    private static WeakReference<VpnService> activeService =
            new WeakReference<>(null);

    /**
     * The context-free instance: with no application context, physicalSocketIfForeignVpn always
     * returns null, so only the protect path or a plain socket is used.
     */
    private static final ProtectedControlSocketFactory INSTANCE =
            new ProtectedControlSocketFactory(null);

    private final Context applicationContext;

    private ProtectedControlSocketFactory(Context context) {
        applicationContext =
                context == null ? null : context.getApplicationContext();
    }

    public static SocketFactory get() {
        return INSTANCE;
    }

    public static SocketFactory get(Context context) {
        // Each call with a context creates a new instance holding that context's application
        // context.
        return context == null ? INSTANCE :
                new ProtectedControlSocketFactory(context);
    }

    /**
     * Replaces any earlier service; sockets created afterwards are protected through this one.
     */
    public static void attach(VpnService service) {
        if (service == null) return;
        synchronized (LOCK) {
            activeService = new WeakReference<>(service);
        }
    }

    public static void detach(VpnService service) {
        if (service == null) return;
        synchronized (LOCK) {
            // Only the currently attached service can clear itself, so a late detach from an older
            // service leaves a newer one in place.
            if (activeService.get() == service) {
                activeService.clear();
                activeService = new WeakReference<>(null);
            }
        }
    }

    private static VpnService activeService() {
        synchronized (LOCK) {
            return activeService.get();
        }
    }

    private Socket createProtectedSocket(
            SocketAddress requestedLocalAddress) throws IOException {
        // The plain socket is created first and is closed whenever a different socket is returned
        // or an exception is thrown.
        Socket s = new Socket();
        VpnService svc = activeService();
        if (svc == null) {
            Socket physical = physicalSocketIfForeignVpn(
                    requestedLocalAddress);
            if (physical != null) {
                closeQuietly(s);
                return physical;
            }
            // With no service, the requested local address is bound here; with a service, it is
            // passed to VpnBypassSockets.protect instead.
            if (requestedLocalAddress != null) {
                try {
                    s.bind(requestedLocalAddress);
                } catch (IOException e) {
                    closeQuietly(s);
                    throw e;
                }
            }
            return s; // VPN down / вызов вне VPN-процесса — обычный сокет
        }
        boolean protectedOk = false;
        try {
            protectedOk = VpnBypassSockets.protect(
                    svc, s, requestedLocalAddress);
        } catch (Throwable e) {
            closeQuietly(s);
            Socket physical = physicalSocketIfForeignVpn(
                    requestedLocalAddress);
            if (physical != null) return physical;
            throw new SocketException("AldeFen control socket protect failed: "
                    + e.getClass().getSimpleName());
        }
        // A false result is handled like an error: physical fallback first, then a
        // SocketException.
        if (!protectedOk) {
            closeQuietly(s);
            Socket physical = physicalSocketIfForeignVpn(
                    requestedLocalAddress);
            if (physical != null) return physical;
            throw new SocketException(
                    "AldeFen control socket protect returned false");
        }
        return s;
    }

    private Socket physicalSocketIfForeignVpn(
            SocketAddress local) {
        Context app = applicationContext;
        if (app == null) return null;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            NetworkCapabilities current = null;
            Network active = cm.getActiveNetwork();
            if (active != null) {
                current = cm.getNetworkCapabilities(active);
            }
            if (current == null ||
                    !current.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                // Not a foreign VPN network: keep the default behavior.
                return null;
            }

            // The default network is a VPN but the service path did not apply, so the network
            // CanonicalDns prefers is used when there is one; its socket factory gives sockets for
            // that network.
            Network physical = CanonicalDns.preferredValidatedPhysicalNetwork();
            if (physical == null) {
                return null;
            }
            Socket socket = null;
            try {
                socket = physical.getSocketFactory().createSocket();
                if (local != null) {
                    socket.bind(local);
                }
                return socket;
            } catch (IOException | RuntimeException ignored) {
                closeQuietly(socket);
                return null;
            }
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Connects without a timeout and closes the socket when connect throws, so the caller only
     * ever gets a connected socket back.
     */
    private static Socket connect(Socket socket, SocketAddress remote)
            throws IOException {
        boolean connected = false;
        try {
            socket.connect(remote);
            connected = true;
            return socket;
        } finally {
            if (!connected) {
                closeQuietly(socket);
            }
        }
    }

    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        return createProtectedSocket(null);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return connect(createProtectedSocket(null),
                new InetSocketAddress(host, port));
    }

    @Override
    public Socket createSocket(String host, int port,
            InetAddress localHost, int localPort) throws IOException {
        return connect(
                createProtectedSocket(new InetSocketAddress(localHost, localPort)),
                new InetSocketAddress(host, port));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return connect(createProtectedSocket(null),
                new InetSocketAddress(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
            InetAddress localAddress, int localPort) throws IOException {
        return connect(
                createProtectedSocket(new InetSocketAddress(localAddress, localPort)),
                new InetSocketAddress(address, port));
    }
}
