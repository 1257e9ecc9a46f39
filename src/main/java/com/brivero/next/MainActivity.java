/*
 * Hosts a TerminalScreen inside a ProtectedActivity and forwards intents, start and stop, back
 * presses, activity results and permission results to it. When the terminal does not handle one of
 * these, the superclass handles it instead. A TerminalLaunchBackdrop is built first from the
 * launch intent and reacts to window focus. Once the terminal reports ready, notification
 * permission is asked at most once, and afterNotificationsPrompt runs whether or not a request was
 * made.
 */
package com.brivero.next;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;

import com.brivero.next.applock.ProtectedActivity;
import com.brivero.next.coreterminal.TerminalScreen;

public final class MainActivity extends ProtectedActivity {
    private TerminalScreen terminal;
    private TerminalLaunchBackdrop backdrop;

    @Override
    protected void onProtectedCreate(Bundle saved) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Built before the content view; whether a saved state exists tells a restore from a fresh
        // launch.
        backdrop = new TerminalLaunchBackdrop(this, saved);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        terminal = new TerminalScreen(this);
        setProtectedContentView(terminal);
        terminal.setReadyListener(this::requestNotifications);
        terminal.handleIntent(getIntent());
    }

    @Override
    protected void onProtectedIntent(Intent intent) {
        // Stored so that later getIntent calls see the newest intent; the terminal may still be
        // null if protected creation has not run yet.
        setIntent(intent);
        if (terminal != null) terminal.handleIntent(intent);
    }

    private void requestNotifications() {
        // Skips the prompt below API 33, when permission is already granted, or when it was asked
        // before. The flag is written before the request, so the dialog is never requested twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED
                || getPreferences(MODE_PRIVATE).getBoolean("notifications_asked", false)) {
            terminal.afterNotificationsPrompt();
            return;
        }
        getPreferences(MODE_PRIVATE).edit().putBoolean("notifications_asked", true).apply();
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
    }

    @Override
    protected void onProtectedStart() {
        terminal.start();
    }

    @Override
    protected void onProtectedStop() {
        terminal.stop();
    }

    @Override
    protected void onProtectedBackPressed() {
        if (!terminal.back()) super.onProtectedBackPressed();
    }

    @Override
    protected void onProtectedActivityResult(int requestCode, int resultCode, Intent data) {
        if (!terminal.activityResult(requestCode, resultCode, data)) {
            super.onProtectedActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onProtectedPermissionResult(int requestCode, String[] permissions, int[] results) {
        // Request code 1 is the notification request above; the terminal continues whatever the
        // user chose.
        if (requestCode == 1) {
            terminal.afterNotificationsPrompt();
            return;
        }
        if (!terminal.permissionResult(requestCode, results)) {
            super.onProtectedPermissionResult(requestCode, permissions, results);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (terminal != null && protectedVisible()) terminal.windowFocus(focused);
        if (backdrop != null) backdrop.windowFocus(focused);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (terminal != null && protectedVisible()) terminal.updateKeyboard();
    }
}
