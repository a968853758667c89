/*
 * Builds the OkHttp client for control-plane calls, taking DNS from CanonicalDns and sockets from
 * ProtectedControlSocketFactory, with fixed connect and write timeouts and a read timeout chosen
 * by the caller.
 */
package com.aldefen.tunnel.net;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class ControlPlaneHttpClient {
    private ControlPlaneHttpClient() {}

    public static OkHttpClient create(long readTimeoutSeconds) {
        return create(null, readTimeoutSeconds);
    }

    public static OkHttpClient create(Context context,
                                      long readTimeoutSeconds) {
        // The read timeout is at least one second and the call timeout adds ten seconds to it: 0
        // gives 1 s read and 11 s call, 25 gives 35 s call.
        long read = Math.max(1, readTimeoutSeconds);
        return new OkHttpClient.Builder()
                .dns(CanonicalDns.create())
                .socketFactory(ProtectedControlSocketFactory.get(context))
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(read, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .callTimeout(10 + read, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }
}
