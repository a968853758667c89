/*
 * Reads the stable and beta release descriptions over HTTP and installs a chosen release.
 * installChannelAsync reads the channel again and stops if its build changed since the check, is
 * not newer than the installed version code, or the app may not request installs. Otherwise it
 * downloads the APK while hashing it, compares the SHA-256 and writes the file into a
 * PackageInstaller session. InstallStatusReceiver gets the session's status, keeps the installer's
 * confirmation intent in pendingConfirmation, opens it and tells the foreground listener what the
 * user must do.
 */
package com.aldefen.tunnel.update;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.content.pm.PackageInfoCompat;

import com.aldefen.tunnel.AldeFenApp;
import com.aldefen.tunnel.net.ControlPlaneHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Release channels of the control plane and manual installs through PackageInstaller. Each channel
 * is app_updates/stable.json or beta.json:
 * {"version":"2.4.350","build":590,"url":"https://vpn.example/...apk","sha256":"hex","notes":"..."}.
 */
public final class UpdateManager {
    /**
     * A channel's file is its enum name in lower case plus .json, so BETA gives beta.json under
     * this base.
     */
    private static final String CATALOG_URL = "https://vpn.example/app_updates/";
    /**
     * Carries the release version through the status intent, so the receiver can name it to the
     * listener.
     */
    private static final String EXTRA_VERSION = "com.aldefen.tunnel.update.VERSION";
    /**
     * Set while inspectAsync's worker runs, so only one check is in flight at a time.
     */
    private static final AtomicBoolean CHECKING = new AtomicBoolean();
    /**
     * Read and written only under the class lock: in the synchronized static setters and in the
     * receiver's synchronized block.
     */
    private static PendingUserActionListener foregroundListener;
    /** The installer's confirmation screen for the last committed session that asked for one. */
    private static volatile Intent pendingConfirmation;

    private UpdateManager() {}

    public enum ReleaseChannel { STABLE, BETA }

    public record ReleaseInfo(String version, int build, String notes, String url, String sha256) {}

    /** A channel that could not be read is null, with its error text beside it (else ""). */
    public record UpdateCatalog(ReleaseInfo stable, ReleaseInfo beta,
                                String stableError, String betaError) {}

    public record UpdateRun(boolean started) {}

    /**
     * release is null when the channel could not be read or an exception ended the install.
     */
    public record ManualInstallResult(Status status, String message,
                                      ReleaseChannel channel, ReleaseInfo release) {
        public enum Status {
            INSTALL_STARTED, PERMISSION_REQUIRED, RELEASE_CHANGED, ALREADY_CURRENT,
            CHANNEL_UNAVAILABLE, FAILED
        }
    }

    /** percent is -1 while the download's size is unknown. */
    public record ManualInstallProgress(Stage stage, int percent, long bytesPerSecond,
                                        long downloadedBytes, long totalBytes) {
        public enum Stage { DOWNLOADING, VERIFYING, INSTALLING }
    }

    public record PendingUserAction(Type type, String version) {
        public enum Type { UNKNOWN_SOURCES_PERMISSION, INSTALL_CONFIRMATION }
    }

    public interface PendingUserActionListener {
        void onPendingUserAction(PendingUserAction action);
    }

    /**
     * Replaces any earlier listener; at most one is held.
     */
    public static synchronized void setForegroundUserActionListener(PendingUserActionListener l) {
        foregroundListener = l;
    }

    /** Clears only the given listener, so a newer screen keeps its own. */
    public static synchronized void clearForegroundUserActionListener(PendingUserActionListener l) {
        if (foregroundListener == l) foregroundListener = null;
    }

    public static boolean betaUpdatesEnabled(Context ctx) {
        return prefs(ctx).getBoolean("beta_updates", false);
    }

    /** Says whether the setting was saved. */
    public static boolean setBetaUpdatesEnabled(Context ctx, boolean enabled) {
        // commit() writes synchronously and returns false when the write failed.
        return prefs(ctx).edit().putBoolean("beta_updates", enabled).commit();
    }

    /** Reads both channels on a worker thread; started() is false while another check runs. */
    public static UpdateRun inspectAsync(Context ctxIn, Consumer<UpdateCatalog> callback) {
        // A second call while a check runs returns started false at once, and its callback is
        // never called.
        if (!CHECKING.compareAndSet(false, true)) return new UpdateRun(false);
        Context ctx = ctxIn.getApplicationContext();
        new Thread(() -> {
            // Indexed by ordinal, STABLE 0 and BETA 1, which is the order UpdateCatalog takes them
            // in.
            ReleaseInfo[] found = new ReleaseInfo[2];
            String[] errors = {"", ""};
            for (ReleaseChannel channel : ReleaseChannel.values()) {
                try {
                    // A failing channel leaves its slot null and records its error, and the other
                    // channel is still read.
                    found[channel.ordinal()] = fetchRelease(ctx, channel);
                } catch (Exception e) {
                    errors[channel.ordinal()] = errorText(e);
                }
            }
            // Cleared before the callback, so the callback itself may start a new check.
            CHECKING.set(false);
            callback.accept(new UpdateCatalog(found[0], found[1], errors[0], errors[1]));
        }, "update-check").start();
        return new UpdateRun(true);
    }

    /**
     * Installs the channel's current release if it is still expectedBuild. Progress and the
     * result arrive on a worker thread.
     */
    public static void installChannelAsync(Context ctxIn, ReleaseChannel channel, int expectedBuild,
                                           Consumer<ManualInstallProgress> progress,
                                           Consumer<ManualInstallResult> result) {
        // The worker thread keeps only the application context.
        Context ctx = ctxIn.getApplicationContext();
        new Thread(() -> {
            ManualInstallResult r;
            try {
                // Any exception from the version lookup, the download or the session becomes
                // FAILED, so result is called exactly once on every path.
                r = install(ctx, channel, expectedBuild, progress);
            } catch (Exception e) {
                r = new ManualInstallResult(ManualInstallResult.Status.FAILED,
                        "Не удалось установить обновление: " + errorText(e), channel, null);
            }
            AldeFenApp.appendDiag(ctx, "update: " + channel + " " + r.status() + " " + r.message());
            result.accept(r);
        }, "update-install").start();
    }

    /** Opens the installer's confirmation screen again, if a session is waiting for it. */
    public static void retryPendingInstallConfirmation(Context ctx) {
        // The volatile field is read once, so a clear from another thread cannot null it between
        // the check and the start.
        Intent confirm = pendingConfirmation;
        if (confirm == null) return;
        try {
            // The copy gets NEW_TASK because ctx may be the application or a receiver context
            // rather than an activity.
            ctx.startActivity(new Intent(confirm).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException e) {
            AldeFenApp.appendDiag(ctx, "update: confirmation not opened: " + e);
        }
    }

    private static ManualInstallResult install(Context ctx, ReleaseChannel channel,
            int expectedBuild, Consumer<ManualInstallProgress> progress) throws Exception {
        ReleaseInfo release;
        try {
            // The channel is read again instead of trusting the result of the earlier check.
            release = fetchRelease(ctx, channel);
        } catch (Exception e) {
            return new ManualInstallResult(ManualInstallResult.Status.CHANNEL_UNAVAILABLE,
                    "Канал обновлений недоступен: " + errorText(e), channel, null);
        }
        // If the check showed build 590 and the channel now says 591, nothing is downloaded and
        // the new release is returned so the list can refresh.
        if (release.build() != expectedBuild)
            return new ManualInstallResult(ManualInstallResult.Status.RELEASE_CHANGED,
                    "Выпуск изменился после проверки, список обновлён", channel, release);
        PackageManager pm = ctx.getPackageManager();
        long installed = PackageInfoCompat.getLongVersionCode(
                pm.getPackageInfo(ctx.getPackageName(), 0));
        // A release of 590 with version code 590 installed gives ALREADY_CURRENT; only 591 or
        // higher goes on.
        if (release.build() <= installed)
            return new ManualInstallResult(ManualInstallResult.Status.ALREADY_CURRENT,
                    "Эта или более новая версия уже установлена", channel, release);
        // From API 26 the user must allow this app to install apps; this is checked before any
        // download.
        if (Build.VERSION.SDK_INT >= 26 && !pm.canRequestPackageInstalls())
            return new ManualInstallResult(ManualInstallResult.Status.PERMISSION_REQUIRED,
                    "Разрешите AldeFen устанавливать приложения", channel, release);
        // One fixed file in the cache directory, replaced by each install run.
        File apk = new File(ctx.getCacheDir(), "update.apk");
        try {
            // The hash is taken from the same bytes as they are written, so the file is not read a
            // second time.
            byte[] digest = download(ctx, release.url(), apk, progress);
            progress.accept(new ManualInstallProgress(ManualInstallProgress.Stage.VERIFYING,
                    100, 0, apk.length(), apk.length()));
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lower-case hex digits; the comparison ignores case, so an
            // upper-case sha256 in the channel also matches.
            for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b));
            if (!hex.toString().equalsIgnoreCase(release.sha256()))
                return new ManualInstallResult(ManualInstallResult.Status.FAILED,
                        "Контрольная сумма APK не совпадает, установка отменена", channel, release);
            progress.accept(new ManualInstallProgress(ManualInstallProgress.Stage.INSTALLING,
                    100, 0, apk.length(), apk.length()));
            // commitSession copies the APK into the session, so the file is no longer needed once
            // it returns.
            commitSession(ctx, apk, release);
        } finally {
            // Runs on every path, a checksum mismatch and a thrown error included.
            apk.delete();
        }
        // INSTALL_STARTED only means the session was committed; the outcome reaches
        // InstallStatusReceiver later.
        return new ManualInstallResult(ManualInstallResult.Status.INSTALL_STARTED,
                "Установка версии " + release.version() + " запущена", channel, release);
    }

    private static ReleaseInfo fetchRelease(Context ctx, ReleaseChannel channel) throws Exception {
        String url = CATALOG_URL + channel.name().toLowerCase(Locale.ROOT) + ".json";
        try (Response response = get(ctx, url)) {
            // version, build, url and sha256 are required and throw when absent; a missing notes
            // becomes an empty string.
            JSONObject o = new JSONObject(response.body().string());
            return new ReleaseInfo(o.getString("version"), o.getInt("build"),
                    o.optString("notes"), o.getString("url"), o.getString("sha256"));
        }
    }

    /** Saves the APK to file and gives its SHA-256. */
    private static byte[] download(Context ctx, String url, File file,
                                   Consumer<ManualInstallProgress> progress) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (Response response = get(ctx, url);
             InputStream in = response.body().byteStream();
             OutputStream out = new FileOutputStream(file)) {
            // contentLength is -1 when the server sends no length, and percent is then -1.
            long total = response.body().contentLength(), done = 0;
            // reported starts at 0, so the first chunk is reported at once.
            long start = SystemClock.elapsedRealtime(), reported = 0;
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
                sha.update(buf, 0, n);
                done += n;
                long now = SystemClock.elapsedRealtime();
                // At most four reports a second, and always the last one.
                if (now - reported >= 250 || done == total) {
                    reported = now;
                    // With 300,000 of 1,200,000 bytes read after 500 ms this gives 25 percent and
                    // 600,000 bytes per second; Math.max keeps the divisor at least 1 ms.
                    progress.accept(new ManualInstallProgress(
                            ManualInstallProgress.Stage.DOWNLOADING,
                            total > 0 ? (int) (done * 100 / total) : -1,
                            done * 1000 / Math.max(1, now - start), done, total));
                }
            }
        }
        return sha.digest();
    }

    /**
     * A successful response is returned open and the caller must close it; a failed one is closed
     * here before the throw.
     */
    private static Response get(Context ctx, String url) throws IOException {
        Response response = ControlPlaneHttpClient.create(ctx, 30)
                .newCall(new Request.Builder().url(url).build()).execute();
        if (response.isSuccessful()) return response;
        response.close();
        throw new IOException("сервер ответил HTTP " + response.code());
    }

    /** Writes the APK into a new session and commits it; the status goes to the receiver. */
    private static void commitSession(Context ctx, File apk, ReleaseInfo release)
            throws IOException {
        PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(ctx.getPackageName());
        int id = installer.createSession(params);
        // From here on any failure abandons the session, so it is not left open with the
        // installer.
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (OutputStream out = session.openWrite("base.apk", 0, apk.length());
                 InputStream in = new FileInputStream(apk)) {
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                // fsync makes sure the written bytes are stored before the session is committed.
                session.fsync(out);
            }
            // The session id serves as the request code, so each session gets its own
            // PendingIntent; FLAG_UPDATE_CURRENT replaces the extras of a matching one.
            Intent status = new Intent(ctx, InstallStatusReceiver.class)
                    .putExtra(EXTRA_VERSION, release.version());
            // Mutable: the installer adds its status to this intent.
            session.commit(PendingIntent.getBroadcast(ctx, id, status,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
                    .getIntentSender());
        } catch (IOException | RuntimeException e) {
            // Abandoned, then rethrown, so install's finally deletes the APK and the caller
            // reports FAILED.
            installer.abandonSession(id);
            throw e;
        }
    }

    private static String errorText(Exception e) {
        // An exception without a message is named by its simple class name.
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    private static SharedPreferences prefs(Context ctx) {
        // The beta_updates flag lives in the private aldefen preferences file.
        return ctx.getSharedPreferences("aldefen", Context.MODE_PRIVATE);
    }

    /** The installer's status for a committed session (manifest: not exported). */
    public static final class InstallStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // A missing status counts as failure.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            AldeFenApp.appendDiag(ctx, "update: installer status " + status + " "
                    + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            // Any other status means the session no longer waits for confirmation, so the stored
            // intent is cleared and a later retry opens nothing.
            if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
                pendingConfirmation = null;
                return;
            }
            // The confirmation is opened at once; the screen in front offers to open it again.
            pendingConfirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // The intent is stored before it is opened, so it can be opened again if this start
            // fails.
            retryPendingInstallConfirmation(ctx);
            // Tells the listener whether the user must first allow installs from this app or only
            // confirm.
            boolean permission = Build.VERSION.SDK_INT >= 26
                    && !ctx.getPackageManager().canRequestPackageInstalls();
            PendingUserActionListener listener;
            // The listener is read under the lock, but the call itself holds no lock.
            synchronized (UpdateManager.class) {
                listener = foregroundListener;
            }
            if (listener != null) listener.onPendingUserAction(new PendingUserAction(permission
                    ? PendingUserAction.Type.UNKNOWN_SOURCES_PERMISSION
                    : PendingUserAction.Type.INSTALL_CONFIRMATION,
                    intent.getStringExtra(EXTRA_VERSION)));
        }
    }
}
