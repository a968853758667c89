package com.aldefen.tunnel.remote;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** Carries out the control plane's pending commands for this device, then stops. */
public final class RemoteControlService extends Service {

    public static void start(Context ctx) {
        ctx.startService(new Intent(ctx, RemoteControlService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
