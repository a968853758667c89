/*
 * Tests the update screen. It reads stable and beta release JSON, shows versions and notes, and
 * installs through PackageInstaller. An install is expected only when the downloaded bytes match
 * the listed SHA-256 and the release is unchanged since it was shown. Other tests cover the
 * install-permission handoff through UpdatePermissionActivity and the beta opt-in confirmation.
 * Another re-offers installer confirmation after a status broadcast, and the last covers the
 * UpdateCenterPolicy rules. Each test seeds ControlPlaneStub, opens the screen, waits for the
 * refresh button to come back, and checks texts or committed sessions.
 */
package com.aldefen.tunnel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aldefen.tunnel.ControlPlaneStub;
import com.aldefen.tunnel.R;
import com.aldefen.tunnel.update.UpdateManager;
import com.aldefen.tunnel.update.UpdatePermissionActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdatesActivityTest {
    /**
     * The body served at app_updates/app.apk. Tests hash it to make the listed checksum either
     * match or differ.
     */
    private static final byte[] APK = "PK stand-in apk".getBytes(StandardCharsets.UTF_8);
    private Application app;

    @Before
    public void setUp() throws Exception {
        ControlPlaneStub.reset();
        app = RuntimeEnvironment.getApplication();
        // Install permission is granted by default; one test withdraws it.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /**
     * Writes the channel's JSON with version 2.4.<build>, that build number, notes and the APK
     * url. Both channels point at the same app.apk path, so a second call rewrites identical
     * bytes.
     */
    private static void release(String channel, int build, String sha256) {
        ControlPlaneStub.put("app_updates/" + channel + ".json", "{\"version\":\"2.4." + build
                + "\",\"build\":" + build + ",\"notes\":\"Исправления\",\"url\":"
                + "\"https://vpn.example/app_updates/app.apk\",\"sha256\":\"" + sha256 + "\"}");
        ControlPlaneStub.put("app_updates/app.apk", APK);
    }

    private static String sha256(byte[] data) throws Exception {
        // Each byte becomes two lower-case hex digits, giving 64 characters. Formatter turns a
        // negative Byte into its unsigned value for %x, so no sign appears.
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 400 times every 25 ms, idling the main looper each round. The assert fails
        // the test if the condition never held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Shows the screen and waits for its first check. */
    private static UpdatesActivity open() throws InterruptedException {
        UpdatesActivity a = Robolectric.buildActivity(UpdatesActivity.class).setup().get();
        // The refresh button is re-enabled once the first check ends.
        await(() -> a.findViewById(R.id.btnRefresh).isEnabled());
        return a;
    }

    /**
     * An install counts as committed only if a PackageInstaller session exists and an intent
     * addressed to InstallStatusReceiver was broadcast.
     */
    private boolean committed() {
        return !app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty()
                && shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getComponent()
                .getClassName().equals(UpdateManager.InstallStatusReceiver.class.getName()));
    }

    @Test
    public void installsNewerStableReleaseThroughPackageInstaller() throws Exception {
        release("stable", 590, sha256(APK));
        // Beta build 591 is newer than stable 590. Both are displayed, but only the stable button
        // is pressed.
        release("beta", 591, sha256(APK));
        UpdatesActivity a = open();
        assertEquals(a.getString(R.string.updates_verified), text(a, R.id.tvStatus));
        assertEquals("v2.4.590 · build 590", text(a, R.id.tvGlobalVersion));
        assertEquals("v2.4.591 · build 591", text(a, R.id.tvCanaryVersion));
        assertEquals("Исправления", text(a, R.id.tvGlobalNotes));
        a.findViewById(R.id.btnInstallGlobal).performClick();
        await(() -> text(a, R.id.tvStatus).equals("Установка версии 2.4.590 запущена"));
        assertTrue(committed());
        // Refresh stays disabled once an install has started.
        assertFalse(a.findViewById(R.id.btnRefresh).isEnabled());
    }

    @Test
    public void refusesApkWhoseChecksumDiffers() throws Exception {
        // The listed hash is of other bytes. No beta channel is put, so the screen reports a
        // partial check with beta unavailable.
        release("stable", 590, sha256("another apk".getBytes(StandardCharsets.UTF_8)));
        UpdatesActivity a = open();
        assertEquals(a.getString(R.string.updates_partial), text(a, R.id.tvStatus));
        assertEquals(a.getString(R.string.updates_beta_unavailable), text(a, R.id.tvCanaryVersion));
        a.findViewById(R.id.btnInstallGlobal).performClick();
        // The re-enabled refresh button marks the end of the failed attempt.
        await(() -> a.findViewById(R.id.btnRefresh).isEnabled());
        assertTrue(text(a, R.id.tvStatus).startsWith("Контрольная сумма APK не совпадает"));
        assertFalse(committed());
    }

    @Test
    public void changedReleaseIsNotInstalledAndTheCatalogIsCheckedAgain() throws Exception {
        release("stable", 590, sha256(APK));
        UpdatesActivity a = open();
        // The release changes to build 592 after the screen showed 590. Install must re-check,
        // display 592 and commit nothing.
        release("stable", 592, sha256(APK));
        a.findViewById(R.id.btnInstallGlobal).performClick();
        await(() -> text(a, R.id.tvGlobalVersion).equals("v2.4.592 · build 592"));
        assertFalse(committed());
    }

    @Test
    public void missingInstallPermissionGoesThroughPermissionScreen() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        release("stable", 590, sha256(APK));
        UpdatesActivity a = open();
        a.findViewById(R.id.btnInstallGlobal).performClick();
        // Lacking permission, the update screen hands off to UpdatePermissionActivity for a
        // result.
        await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent permission = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(UpdatePermissionActivity.class.getName(),
                permission.getComponent().getClassName());

        UpdatePermissionActivity p = Robolectric.buildActivity(
                UpdatePermissionActivity.class, permission).setup().get();
        // The permission screen opens the system unknown-sources settings for this package.
        Intent settings = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.aldefen.tunnel", settings.getDataString());
        shadowOf(p).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(p.isFinishing());
        // The package manager still reports no install permission, so even a RESULT_OK from
        // settings is expected to end as RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());

        shadowOf(a).receiveResult(permission, Activity.RESULT_CANCELED, null);
        // A cancelled permission result shows the denied status and leaves install enabled for
        // another try.
        assertEquals(a.getString(R.string.updates_permission_denied), text(a, R.id.tvStatus));
        assertTrue(a.findViewById(R.id.btnInstallGlobal).isEnabled());
        assertFalse(committed());
    }

    @Test
    public void betaOptInIsStoredOnlyWhenConfirmed() throws Exception {
        UpdatesActivity a = open();
        TextView box = a.findViewById(R.id.cbBetaUpdates);
        box.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining closes the dialog and unchecks the box again. The flag stays off.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(UpdateManager.betaUpdatesEnabled(app));
        assertFalse(((android.widget.CheckBox) box).isChecked());

        box.performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming stores the opt-in and reports it in the status line.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UpdateManager.betaUpdatesEnabled(app));
        assertEquals(a.getString(R.string.updates_beta_opted_in), text(a, R.id.tvStatus));

        box.performClick(); // opting out needs no confirmation
        assertFalse(UpdateManager.betaUpdatesEnabled(app));
    }

    @Test
    public void installerConfirmationIsOpenedAndOfferedAgain() throws Exception {
        UpdatesActivity a = open();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Mimics the installer asking for user action. The receiver is expected to start the
        // carried confirmation intent and show a dialog naming version 2.4.590.
        app.sendBroadcast(new Intent(app, UpdateManager.InstallStatusReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm)
                .putExtra("com.aldefen.tunnel.update.VERSION", "2.4.590"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.update_confirmation_again, "2.4.590"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The dialog's positive button starts the same confirmation intent a second time.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void releaseStates() {
        // releaseState(remote build, installed build): null is unavailable, higher is available,
        // equal is installed and lower is older.
        assertEquals(UpdateCenterPolicy.ReleaseState.UNAVAILABLE,
                UpdateCenterPolicy.releaseState(null, 586));
        assertEquals(UpdateCenterPolicy.ReleaseState.AVAILABLE,
                UpdateCenterPolicy.releaseState(587, 586));
        assertEquals(UpdateCenterPolicy.ReleaseState.INSTALLED,
                UpdateCenterPolicy.releaseState(586, 586));
        assertEquals(UpdateCenterPolicy.ReleaseState.OLDER,
                UpdateCenterPolicy.releaseState(585, 586));
        // Install is allowed only for a newer build with both booleans false; either flag set
        // blocks it, as do equal or missing builds.
        assertTrue(UpdateCenterPolicy.canInstall(587, 586, false, false));
        assertFalse(UpdateCenterPolicy.canInstall(587, 586, true, false));
        assertFalse(UpdateCenterPolicy.canInstall(587, 586, false, true));
        assertFalse(UpdateCenterPolicy.canInstall(586, 586, false, false));
        assertFalse(UpdateCenterPolicy.canInstall(null, 586, false, false));
    }
}
