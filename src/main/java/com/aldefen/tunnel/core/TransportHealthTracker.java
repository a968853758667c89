package com.aldefen.tunnel.core;

/** Health of the tunnel's transport and the recovery it calls for. */
final class TransportHealthTracker {
    enum Action { NONE, RESET_CONNECTIONS, RESTART_ENGINE, RECONNECT }

    private TransportHealthTracker() {}
}
