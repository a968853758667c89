/*
 * Reacts to boot-completed, two quick-boot power-on actions and the app's own package replacement.
 * It starts the remote-control service, then reads stored settings through Storage in a fixed
 * order and, only if every check passes, starts AldeFenService in the foreground with the CONNECT
 * action. The Roblox DE Lock flag bypasses only the auto-connect and user-switched-off checks.
 * Recovery suspension, login and system consent still apply to it.
 */
package com.aldefen.tunnel.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import androidx.core.content.ContextCompat;

import com.aldefen.tunnel.AldeFenApp;
import com.aldefen.tunnel.data.Storage;
import com.aldefen.tunnel.remote.RemoteControlService;

/**
 * Авто‑запуск VPN после перезагрузки телефона и обновления приложения.
 *
 * Каждая причина пропуска пишется в журнал. Если VpnService.prepare()
 * возвращает не-null, согласия системы нет, и VPN отсюда не поднимается —
 * нужно открыть приложение.
 */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // String.valueOf turns a null action into "null", which matches none of the actions below,
        // so a null intent or action ends at the early return.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        boolean boot = Intent.ACTION_BOOT_COMPLETED.equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action)
                || "com.htc.intent.action.QUICKBOOT_POWERON".equals(action);
        boolean update = Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
        if (!boot && !update) return;
        String reason = boot ? "перезагрузка телефона" : "обновление приложения";
        // Runs on every boot or update before any setting is checked, and sits outside the try, so
        // a failure here is not logged by the catch below.
        RemoteControlService.start(ctx);
        try {
            Storage st = new Storage(ctx);
            // Checked before the DE Lock flag, so a suspended recovery blocks even DE Lock until
            // the user connects explicitly.
            if (st.vpnRecoverySuspended()) {
                AldeFenApp.appendDiag(ctx, "Автозапуск: VPN отозван системой; ожидаю явного подключения");
                return;
            }
            // DE Lock поднимается независимо от переключателя автоподключения
            // и от того, выключал ли пользователь ВПН.
            boolean robloxDelock = st.robloxDeLockEnabled();
            if (!robloxDelock && !st.autoConnect()) {
                AldeFenApp.appendDiag(ctx, "Автозапуск (" + reason + "): пропуск — автоподключение выключено в настройках");
                return;
            }
            if (!robloxDelock && !st.vpnDesired()) {
                AldeFenApp.appendDiag(ctx, "Автозапуск (" + reason + "): пропуск — ВПН был выключен пользователем");
                return;
            }
            // Applies to DE Lock too: without a session nothing is started.
            if (!st.isLoggedIn()) {
                AldeFenApp.appendDiag(ctx, "Автозапуск (" + reason + "): пропуск — нет активной сессии/профиля");
                return;
            }
            // VpnService.prepare() возвращает null только когда согласие уже
            // выдано этому приложению.
            Intent prep = VpnService.prepare(ctx);
            if (prep != null) {
                AldeFenApp.appendDiag(ctx, "Автозапуск (" + reason + "): пропуск — нет согласия системы на ВПН, откройте приложение");
                return;
            }
            AldeFenApp.appendDiag(ctx, "Автозапуск (" + reason + "): условия выполнены, поднимаю " +
                    (robloxDelock ? "Roblox DE Lock" : "ВПН"));
            Intent svc = new Intent(ctx, AldeFenService.class).setAction("com.aldefen.tunnel.CONNECT");
            // ContextCompat picks startForegroundService on newer platforms, where the started
            // service must promptly enter the foreground.
            ContextCompat.startForegroundService(ctx, svc);
        } catch (Throwable t) {
            // Catches Throwable so that any failure in the checks or the start only adds a
            // diagnostic line and never escapes the receiver.
            AldeFenApp.appendDiag(ctx, "Автозапуск (" + reason + "): ошибка — " + t);
        }
    }
}
