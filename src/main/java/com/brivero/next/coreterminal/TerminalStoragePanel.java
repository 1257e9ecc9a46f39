/*
 * Runs the storage permission flow in the activity, built around the prompt state in
 * TerminalStorage. show either queues a request and lets refresh claim it, or reports the current
 * access. refresh opens an explanation dialog whose confirm button leaves for the system settings
 * page or the legacy permission request. The activity's result for REQUEST arrives through result,
 * and finish then resets the prompt state and reports a grant or denial. Dismissing the dialog
 * without leaving for the system page finishes silently.
 */
package com.brivero.next.coreterminal;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.util.function.Supplier;

final class TerminalStoragePanel {
    static final int REQUEST = 2704;
    private final Activity activity;
    private final Supplier<TerminalService> service;
    private final TerminalDialogs dialogs;
    private AlertDialog dialog;
    /**
     * Storage whose claimed prompt is still open. While it is non-null, no new dialog is opened
     * until finish runs.
     */
    private TerminalStorage awaiting;
    /**
     * True while the system settings page or permission request is expected to report back. This
     * stops the dismissal that follows the confirm button from finishing too early.
     */
    private boolean systemPage;

    TerminalStoragePanel(Activity activity, Supplier<TerminalService> service,
                         TerminalDialogs dialogs) {
        this.activity = activity;
        this.service = service;
        this.dialogs = dialogs;
    }

    void connected() {
        // When no prompt is in progress here, a prompt left in the opening state is cleared so it
        // can be requested again.
        if (awaiting == null && dialog == null && service.get() != null
                && service.get().storage() != null) {
            service.get().storage().recoverAbandonedPrompt();
        }
    }

    void show() {
        if (dialog != null || awaiting != null || service.get() == null) return;
        TerminalStorage storage = service.get().storage();
        if (storage == null) return;
        // When access is missing but can be obtained, the flow goes straight to the explanation
        // dialog through refresh.
        if (!storage.granted() && storage.supported()) {
            storage.request();
            refresh();
            return;
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.terminal_storage_title)
                .setMessage(storage.granted() ? R.string.terminal_storage_granted
                        : R.string.terminal_storage_picker)
                .setPositiveButton(android.R.string.ok, null).create();
        dialog.setOnDismissListener(done -> dialog = null);
        dialogs.show(dialog);
    }

    void refresh() {
        if (dialog != null || awaiting != null || service.get() == null) return;
        TerminalStorage storage = service.get().storage();
        // Continues only if this call claims a pending request.
        if (storage == null || !storage.takeRequest()) return;
        awaiting = storage;
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.terminal_storage_title)
                .setMessage(activity.getString(R.string.terminal_storage_explain)
                        + "\n\ngxm storage status|request [--json]")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (value, which) -> openSettings()).create();
        dialog.setOnDismissListener(done -> {
            dialog = null;
            if (!systemPage) finish(false);
        });
        dialogs.show(dialog);
    }

    private void openSettings() {
        systemPage = true;
        try {
            // API 30 and later open the all-files access settings page, first for this package and
            // then the general page if no activity handles the first. Earlier versions ask for the
            // legacy read and write permissions.
            if (Build.VERSION.SDK_INT >= 30) {
                try {
                    activity.startActivityForResult(
                            AndroidStorageAccess.settingsIntent(activity.getPackageName()), REQUEST);
                } catch (ActivityNotFoundException ignored) {
                    activity.startActivityForResult(new Intent(
                            Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), REQUEST);
                }
            } else {
                activity.requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, REQUEST);
            }
        } catch (ActivityNotFoundException | SecurityException error) {
            // If nothing could be launched, the dismissal that follows the click finishes the
            // prompt, because systemPage is false again.
            systemPage = false;
            Toast.makeText(activity, R.string.terminal_action_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    boolean result(int request) {
        if (request != REQUEST) return false;
        finish(true);
        return true;
    }

    private void finish(boolean report) {
        // State is cleared before the null check, so a repeated call does no harm.
        TerminalStorage storage = awaiting;
        awaiting = null;
        systemPage = false;
        if (storage == null) return;
        storage.finished();
        if (report) Toast.makeText(activity, storage.granted() ? R.string.terminal_storage_retry
                : R.string.terminal_storage_denied, Toast.LENGTH_LONG).show();
    }

    void stop() {
        // Dismissing runs the dialog's dismiss listener, which finishes a claimed prompt when the
        // system page is not pending.
        if (dialog != null) dialog.dismiss();
    }
}
