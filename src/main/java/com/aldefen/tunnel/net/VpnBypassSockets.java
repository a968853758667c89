package com.aldefen.tunnel.net;

import android.net.VpnService;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;

/** Keeps a socket out of our own tunnel. */
public final class VpnBypassSockets {
    private VpnBypassSockets() {}

    /** Binds the socket to local when given, then protects it; true when the service protected it. */
    public static boolean protect(VpnService service, Socket socket, SocketAddress local) throws IOException {
        if (local != null) socket.bind(local);
        return service.protect(socket);
    }
}
