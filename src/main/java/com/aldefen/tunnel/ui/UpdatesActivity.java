/*
 * Shows an update screen that loads stable and beta release info through
 * UpdateManager.inspectAsync, renders both channels, and installs the chosen one through
 * UpdateManager.installChannelAsync. Background callbacks are posted to the UI thread, and each
 * handler checks that binding is still set and the activity is alive before touching views. Two
 * flags, catalogBusy and installBusy, gate refresh and install and decide every button's label
 * through setReleaseButtonState. A PERMISSION_REQUIRED result stores the channel and build, which
 * survive recreation through saved state, then opens UpdatePermissionActivity; onActivityResult
 * resumes or ends the attempt. All dialogs share the single updaterDialog slot.
 */
package com.aldefen.tunnel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.aldefen.tunnel.R;
import com.aldefen.tunnel.databinding.ActivityUpdatesBinding;
import com.aldefen.tunnel.update.UpdateManager;
import com.aldefen.tunnel.update.UpdatePermissionActivity;

import java.util.Locale;

/**
 * Update centre: shows the stable and beta release channels and installs
 * the selected release.
 */
public final class UpdatesActivity extends AppCompatActivity {
    /**
     * Request code that onActivityResult matches to resume an install after the permission screen.
     */
    private static final int REQ_INSTALL_PERMISSION = 501;
    private ActivityUpdatesBinding binding;
    /**
     * Held as one instance so the same reference can be cleared in onPause and onDestroy; it shows
     * the dialog on the UI thread whichever thread UpdateManager calls it from.
     */
    private final UpdateManager.PendingUserActionListener pendingUserActionListener =
            action -> runOnUiThread(() -> showPendingUserAction(action));
    /**
     * Shared by the beta confirmation, opt-in and pending-action dialogs; each checks isShowing
     * first, so only one is shown, and each dismiss listener nulls the field.
     */
    private AlertDialog updaterDialog;
    /**
     * Latest catalog entries, null before the first load or when a channel failed; they drive
     * button states and which build startInstall targets.
     */
    private UpdateManager.ReleaseInfo stable;
    private UpdateManager.ReleaseInfo beta;
    /**
     * True from refreshCatalog until renderCatalog runs; blocks installs and a second refresh.
     */
    private boolean catalogBusy;
    /**
     * True from startInstall until finishInstallAttempt; an INSTALL_STARTED result keeps it set.
     */
    private boolean installBusy;
    /**
     * Channel and build waiting on the permission screen; a build of 0 means none, and
     * onActivityResult only resumes for a build above 0.
     */
    private UpdateManager.ReleaseChannel pendingPermissionChannel;
    private int pendingPermissionBuild;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        binding = ActivityUpdatesBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        ScrollableWindowInsets.apply(this, binding.getRoot());
        // Restores the pending permission request so a result that arrives after recreation can
        // still resume the install.
        if (s != null) {
            pendingPermissionBuild = s.getInt("pending_permission_build", 0);
            try {
                String channel = s.getString("pending_permission_channel", "");
                if (!channel.isEmpty())
                    pendingPermissionChannel =
                            UpdateManager.ReleaseChannel.valueOf(channel);
            } catch (IllegalArgumentException ignored) {
                pendingPermissionBuild = 0;
            }
        }
        binding.btnBack.setOnClickListener(v -> finish());
        binding.btnRefresh.setOnClickListener(v -> refreshCatalog());
        binding.btnInstallGlobal.setOnClickListener(
                v -> startInstall(UpdateManager.ReleaseChannel.STABLE));
        binding.btnInstallCanary.setOnClickListener(v -> confirmBetaInstall());
        // A click listener rather than a checked-change listener, so the programmatic setChecked
        // calls elsewhere do not re-enter chooseBetaUpdates.
        binding.cbBetaUpdates.setChecked(UpdateManager.betaUpdatesEnabled(this));
        binding.cbBetaUpdates.setOnClickListener(v -> chooseBetaUpdates());
        binding.tvInstalled.setText("v2.4.345 · build 586");
        // Draws the buttons with no releases loaded; refreshCatalog then marks the catalog busy
        // and redraws them.
        setReleaseButtonState();
        refreshCatalog();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        // Saves the pending request, which onCreate reads back under the same keys.
        out.putInt("pending_permission_build", pendingPermissionBuild);
        if (pendingPermissionChannel != null)
            out.putString("pending_permission_channel",
                    pendingPermissionChannel.name());
        super.onSaveInstanceState(out);
    }

    @Override protected void onResume() {
        super.onResume();
        // Pending user actions reach this screen only while it is resumed.
        UpdateManager.setForegroundUserActionListener(pendingUserActionListener);
        // Re-reads the stored setting so the checkbox reflects it whenever the screen returns to
        // the foreground.
        if (binding != null)
            binding.cbBetaUpdates.setChecked(UpdateManager.betaUpdatesEnabled(this));
    }

    @Override protected void onPause() {
        UpdateManager.clearForegroundUserActionListener(pendingUserActionListener);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Nulling binding makes late async callbacks return at their binding checks instead of
        // touching destroyed views.
        UpdateManager.clearForegroundUserActionListener(pendingUserActionListener);
        if (updaterDialog != null) { updaterDialog.dismiss(); updaterDialog = null; }
        binding = null; super.onDestroy();
    }

    private void confirmBetaInstall() {
        // Same gate as the install button, checked against build 586, the build shown in
        // tvInstalled.
        if (binding == null || !UpdateCenterPolicy.canInstall(
                beta == null ? null : beta.build(), 586,
                catalogBusy, installBusy)) return;
        // Captured now so the confirmed install targets the build the user saw, even if a refresh
        // replaces beta while the dialog is open.
        int selectedBuild = beta.build();
        if (updaterDialog != null && updaterDialog.isShowing()) return;
        updaterDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.updates_beta_confirm_title)
                .setMessage(R.string.updates_beta_confirm_message)
                .setPositiveButton(R.string.updates_install_canary,
                        (d, w) -> startInstall(UpdateManager.ReleaseChannel.BETA, selectedBuild))
                .setNegativeButton(R.string.logout_confirm_no, null).create();
        updaterDialog.setOnDismissListener(d -> updaterDialog = null);
        updaterDialog.show();
    }

    private void chooseBetaUpdates() {
        if (binding == null) return;
        // Reads what the click asked for before reverting the box to the stored value.
        boolean requested = binding.cbBetaUpdates.isChecked();
        // The checkbox keeps showing the stored setting until the opt-in
        // dialog is confirmed.
        binding.cbBetaUpdates.setChecked(UpdateManager.betaUpdatesEnabled(this));
        // Opting out needs no confirmation and is saved at once.
        if (!requested) { saveBetaUpdates(false); return; }
        if (updaterDialog != null && updaterDialog.isShowing()) return;
        updaterDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.updates_beta_opt_in_title)
                .setMessage(R.string.updates_beta_opt_in_message)
                .setPositiveButton(R.string.updates_opt_in,
                        (dialog, which) -> saveBetaUpdates(true))
                .setNegativeButton("Отмена", null).create();
        updaterDialog.setOnDismissListener(dialog -> updaterDialog = null);
        updaterDialog.show();
    }

    private void saveBetaUpdates(boolean enabled) {
        if (binding == null) return;
        // The checkbox is re-read from storage whether or not the save succeeded; a false result
        // only changes the status text.
        boolean saved = UpdateManager.setBetaUpdatesEnabled(this, enabled);
        binding.cbBetaUpdates.setChecked(UpdateManager.betaUpdatesEnabled(this));
        binding.tvStatus.setText(saved
                ? (enabled ? getString(R.string.updates_beta_opted_in)
                        : getString(R.string.updates_beta_opted_out))
                : getString(R.string.updates_save_failed));
    }

    private void refreshCatalog() {
        // No refresh while an install or another refresh is running.
        if (binding == null || catalogBusy || installBusy) return;
        catalogBusy = true;
        binding.tvStatus.setText(R.string.updates_checking);
        binding.btnRefresh.setEnabled(false);
        binding.btnRefresh.setAlpha(0.55f);
        setReleaseButtonState();
        UpdateManager.UpdateRun run = UpdateManager.inspectAsync(this, catalog ->
                runOnUiThread(() -> renderCatalog(catalog)));
        // When UpdateManager declines to start a check, the busy state is undone here and a busy
        // message is shown in its place.
        if (!run.started()) {
            catalogBusy = false;
            binding.tvStatus.setText(R.string.updates_check_busy);
            binding.btnRefresh.setEnabled(true);
            binding.btnRefresh.setAlpha(1f);
            setReleaseButtonState();
        }
    }

    private void renderCatalog(UpdateManager.UpdateCatalog catalog) {
        // Drops results that arrive after the screen has gone.
        if (binding == null || isFinishing() || isDestroyed()) return;
        // A null catalog clears both releases, shows the unknown-error text as notes on both
        // channels and yields the partial status.
        catalogBusy = false;
        stable = catalog == null ? null : catalog.stable();
        beta = catalog == null ? null : catalog.beta();
        if (stable != null) {
            binding.tvGlobalVersion.setText(formatRelease(stable));
            renderNotes(binding.tvGlobalNotes, stable.notes());
        } else {
            binding.tvGlobalVersion.setText(R.string.updates_stable_check_failed);
            renderNotes(binding.tvGlobalNotes, catalog == null
                    ? getString(R.string.updates_unknown_error) : catalog.stableError());
        }
        if (beta != null) {
            binding.tvCanaryVersion.setText(formatRelease(beta));
            renderNotes(binding.tvCanaryNotes, beta.notes());
        } else {
            binding.tvCanaryVersion.setText(R.string.updates_beta_unavailable);
            renderNotes(binding.tvCanaryNotes, catalog == null
                    ? getString(R.string.updates_unknown_error) : catalog.betaError());
        }
        // Verified only when both channel error strings are empty; any error, or a null catalog,
        // gives the partial status.
        binding.tvStatus.setText(catalog != null && catalog.stableError().isEmpty()
                && catalog.betaError().isEmpty() ? getString(R.string.updates_verified)
                : getString(R.string.updates_partial));
        // Refresh stays disabled if an install began while the check was running.
        binding.btnRefresh.setEnabled(!installBusy);
        binding.btnRefresh.setAlpha(installBusy ? 0.55f : 1f);
        setReleaseButtonState();
    }

    private String formatRelease(UpdateManager.ReleaseInfo info) {
        // For version "2.5.0" and build 590 this gives "v2.5.0 · build 590"; a suffix follows only
        // when the policy rates the build as installed or older against 586.
        String value = "v" + info.version() + " · build " + info.build();
        UpdateCenterPolicy.ReleaseState state = UpdateCenterPolicy.releaseState(
                info.build(), 586);
        if (state == UpdateCenterPolicy.ReleaseState.INSTALLED)
            value += " · " + getString(R.string.updates_version_installed);
        else if (state == UpdateCenterPolicy.ReleaseState.OLDER)
            value += " · " + getString(R.string.updates_installed_newer);
        return value;
    }

    private void renderNotes(TextView view, String notes) {
        // Null notes count as empty, and empty notes hide the view.
        String value = notes == null ? "" : notes.trim();
        view.setText(value);
        view.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void setReleaseButtonState() {
        if (binding == null) return;
        renderReleaseButton(binding.btnInstallGlobal, stable, R.string.updates_install_global);
        renderReleaseButton(binding.btnInstallCanary, beta, R.string.updates_install_canary);
        // The beta opt-in is locked for as long as an install runs.
        binding.cbBetaUpdates.setEnabled(!installBusy);
    }

    private void renderReleaseButton(TextView button,
                                     UpdateManager.ReleaseInfo release,
                                     int installLabel) {
        UpdateCenterPolicy.ReleaseState state = UpdateCenterPolicy.releaseState(
                release == null ? null : release.build(), 586);
        // The state picks the label and canInstall picks whether the button is enabled; labels go
        // by priority: install running, then check running, then the release state, and any other
        // state keeps installLabel.
        boolean enabled = UpdateCenterPolicy.canInstall(
                release == null ? null : release.build(), 586,
                catalogBusy, installBusy);
        int label = installLabel;
        if (installBusy) label = R.string.updates_install_in_progress;
        else if (catalogBusy) label = R.string.updates_checking;
        else if (state == UpdateCenterPolicy.ReleaseState.INSTALLED)
            label = R.string.updates_version_installed;
        else if (state == UpdateCenterPolicy.ReleaseState.OLDER)
            label = R.string.updates_installed_newer;
        else if (state == UpdateCenterPolicy.ReleaseState.UNAVAILABLE)
            label = R.string.updates_channel_unavailable;
        button.setText(label);
        button.setEnabled(enabled); button.setAlpha(enabled ? 1f : 0.55f);
    }

    private void startInstall(UpdateManager.ReleaseChannel channel) {
        // Uses the cached release for the channel, so the build sent is the one currently
        // displayed.
        UpdateManager.ReleaseInfo selected = channel == UpdateManager.ReleaseChannel.STABLE
                ? stable : beta;
        if (binding == null || !UpdateCenterPolicy.canInstall(
                selected == null ? null : selected.build(), 586,
                catalogBusy, installBusy)) return;
        startInstall(channel, selected.build());
    }

    /**
     * Does not re-check canInstall; callers are the gated overload, the beta confirmation and
     * onActivityResult.
     */
    private void startInstall(UpdateManager.ReleaseChannel channel, int expectedBuild) {
        if (binding == null || isFinishing() || isDestroyed()) return;
        installBusy = true;
        binding.btnRefresh.setEnabled(false); binding.btnRefresh.setAlpha(0.55f);
        setReleaseButtonState();
        binding.tvStatus.setText(getString(channel == UpdateManager.ReleaseChannel.STABLE
                ? R.string.updates_check_stable : R.string.updates_check_beta));
        binding.updateProgress.setVisibility(View.VISIBLE);
        // Stays indeterminate until a DOWNLOADING update reports a percent of 0 or more.
        binding.updateProgress.setIndeterminate(true);
        binding.updateProgress.setProgress(0);
        UpdateManager.installChannelAsync(this, channel, expectedBuild,
                progress -> runOnUiThread(() -> renderInstallProgress(progress)),
                result -> runOnUiThread(() -> handleInstallResult(result, expectedBuild)));
    }

    private void handleInstallResult(UpdateManager.ManualInstallResult result,
                                     int expectedBuild) {
        if (binding == null || result == null || isFinishing() || isDestroyed()) return;
        switch (result.status()) {
            case INSTALL_STARTED:
                binding.tvStatus.setText(result.message());
                binding.updateProgress.setVisibility(View.VISIBLE);
                binding.updateProgress.setIndeterminate(false);
                binding.updateProgress.setProgress(100);
                // installBusy stays set here, so both install buttons and refresh remain locked
                // after the install has started.
                installBusy = true;
                setReleaseButtonState();
                binding.btnRefresh.setEnabled(false);
                break;
            case PERMISSION_REQUIRED:
                hideInstallProgress();
                pendingPermissionChannel = result.channel();
                // Prefers the build from the result's release, falling back to the build this
                // attempt asked for.
                pendingPermissionBuild = result.release() == null
                        ? expectedBuild : result.release().build();
                binding.tvStatus.setText(result.message());
                Intent permission = new Intent(this, UpdatePermissionActivity.class)
                        .putExtra("com.aldefen.tunnel.update.RETURN_PERMISSION_RESULT", true);
                // installBusy stays set while the permission screen is open; onActivityResult
                // either restarts the install or ends the attempt.
                startActivityForResult(permission, REQ_INSTALL_PERMISSION);
                break;
            // These outcomes mean the shown catalog may be stale; finishInstallAttempt must run
            // first because refreshCatalog returns early while installBusy is set.
            case RELEASE_CHANGED:
            case ALREADY_CURRENT:
            case CHANNEL_UNAVAILABLE:
                finishInstallAttempt(result.message());
                refreshCatalog();
                break;
            default:
                finishInstallAttempt(result.message());
                break;
        }
    }

    private void finishInstallAttempt(String message) {
        if (binding == null) return;
        installBusy = false;
        hideInstallProgress();
        binding.tvStatus.setText(message == null ? "" : message);
        binding.btnRefresh.setEnabled(true);
        binding.btnRefresh.setAlpha(1f);
        setReleaseButtonState();
    }

    private void renderInstallProgress(
            UpdateManager.ManualInstallProgress progress) {
        if (binding == null || progress == null || isFinishing() || isDestroyed()) return;
        binding.updateProgress.setVisibility(View.VISIBLE);
        switch (progress.stage()) {
            case DOWNLOADING:
                // A negative percent means unknown: the bar turns indeterminate and the text shows
                // 0.
                int percent = Math.max(0, progress.percent());
                binding.updateProgress.setIndeterminate(progress.percent() < 0);
                binding.updateProgress.setProgress(percent);
                // An empty speed string omits the " · " separator from the status text.
                String speed = formatTransferRateLocalized(progress.bytesPerSecond());
                String size = formatMegabytesLocalized(progress.downloadedBytes()) + "/"
                        + formatMegabytesLocalized(progress.totalBytes())
                        + " " + getString(R.string.updates_progress_mb);
                binding.tvStatus.setText(getString(R.string.updates_progress_download,
                        percent, size, speed.isEmpty() ? "" : " · " + speed));
                break;
            case VERIFYING:
                binding.updateProgress.setIndeterminate(true);
                binding.tvStatus.setText(R.string.updates_verifying_apk);
                break;
            case INSTALLING:
                binding.updateProgress.setIndeterminate(true);
                binding.tvStatus.setText(R.string.updates_installing_apk);
                break;
            default:
                binding.updateProgress.setIndeterminate(true);
                binding.tvStatus.setText(R.string.updates_checking);
                break;
        }
    }

    private void hideInstallProgress() {
        if (binding == null) return;
        binding.updateProgress.setIndeterminate(false);
        binding.updateProgress.setProgress(0);
        binding.updateProgress.setVisibility(View.GONE);
    }
    /**
     * Bytes to MiB with one decimal in the display locale, negatives clamped to 0; 5242880 bytes
     * gives "5.0", or "5,0" in locales that use a decimal comma.
     */
    private String formatMegabytesLocalized(long bytes) {
        return String.format(UiLanguageSettings.displayLocale(this),
                "%.1f", Math.max(0L, bytes) / 1_048_576d);
    }

    private String formatTransferRateLocalized(long bytesPerSecond) {
        // Zero or negative rates give an empty string, which renderInstallProgress leaves out of
        // the status.
        if (bytesPerSecond <= 0L) return "";
        double kib = bytesPerSecond / 1024d;
        double mib = kib / 1024d;
        // 1572864 bytes/s is 1536 KiB or 1.5 MiB and prints "1.5" with the MB/s unit; 512000
        // bytes/s is 500 KiB, under 1 MiB, and prints "500" with the KB/s unit.
        if (mib >= 1d) {
            return String.format(UiLanguageSettings.displayLocale(this),
                    "%.1f %s", mib, getString(R.string.updates_progress_mbs));
        }
        return String.format(UiLanguageSettings.displayLocale(this),
                "%.0f %s", kib, getString(R.string.updates_progress_kbs));
    }

    /**
     * Static counterparts that use the default locale and fixed unit text instead of the display
     * locale and string resources.
     */
    static String formatMegabytes(long bytes) {
        return String.format(Locale.getDefault(),
                "%.1f", Math.max(0L, bytes) / 1_048_576d);
    }

    static String formatTransferRate(long bytesPerSecond) {
        if (bytesPerSecond <= 0L) return "";
        double mib = bytesPerSecond / 1_048_576d;
        if (mib >= 1d) {
            return String.format(Locale.getDefault(),
                    "%.1f МБ/с", mib);
        }
        return String.format(Locale.getDefault(),
                "%.0f КБ/с", bytesPerSecond / 1024d);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only the install-permission request is handled here.
        if (req != REQ_INSTALL_PERMISSION) return;
        // The pending values are read and cleared before acting, so a repeated result cannot
        // restart the same install.
        UpdateManager.ReleaseChannel channel = pendingPermissionChannel;
        int build = pendingPermissionBuild;
        pendingPermissionChannel = null;
        pendingPermissionBuild = 0;
        // Resumes only on RESULT_OK with a known channel and a positive build; anything else
        // clears installBusy and shows the denial message.
        if (res == RESULT_OK && channel != null && build > 0) startInstall(channel, build);
        else finishInstallAttempt(getString(R.string.updates_permission_denied));
    }

    private void showPendingUserAction(UpdateManager.PendingUserAction action) {
        if (action == null || binding == null || isFinishing() || isDestroyed()) return;
        // An already open dialog takes precedence, and this action is not shown.
        if (updaterDialog != null && updaterDialog.isShowing()) return;
        boolean permission = action.type()
                == UpdateManager.PendingUserAction.Type.UNKNOWN_SOURCES_PERMISSION;
        // A null or blank version is replaced by the generic new-version text in the message.
        String version = action.version() == null || action.version().trim().isEmpty()
                ? getString(R.string.update_new_version) : action.version();
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(permission ? R.string.update_permission_title
                        : R.string.update_confirm_title)
                .setMessage(permission
                        ? getString(R.string.update_permission_message, version)
                        : getString(R.string.update_confirmation_again, version));
        updaterDialog = builder.setPositiveButton(permission ? R.string.update_open_settings
                        : R.string.update_retry, (dialog, which) -> {
                    // The permission branch opens the permission screen without the return-result
                    // flag, so onActivityResult does not get involved; the other branch asks
                    // UpdateManager to retry its pending install confirmation.
                    if (permission) startActivity(new Intent(this, UpdatePermissionActivity.class));
                    else UpdateManager.retryPendingInstallConfirmation(this);
                })
                .setNegativeButton(R.string.update_later, null).create();
        updaterDialog.setOnDismissListener(dialog -> updaterDialog = null);
        updaterDialog.show();
    }
}
