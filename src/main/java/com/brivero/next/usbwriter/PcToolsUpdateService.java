/*
 * Runs one PC tools update as a foreground service. onStartCommand reads the folder URI and base
 * from the intent, posts an ongoing notification, holds a partial wake lock and calls
 * PcToolsUpdates.run on a new thread, whose finally block undoes each of these steps. The running
 * flag is shared with that thread: it turns further start requests into no-ops and tells onDestroy
 * whether to cancel the job.
 */
package com.brivero.next.usbwriter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public final class PcToolsUpdateService extends Service {
    private static final int NOTIFICATION = 2710;
    private static final String CHANNEL = "pc_tools_updates";
    private volatile boolean running;
    private PowerManager.WakeLock wake;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY on every path means the system does not redeliver the intent after
        // killing the service.
        if (intent == null || running) return START_NOT_STICKY;
        Uri folder = intent.getParcelableExtra("folder");
        String base = intent.getStringExtra("base");
        if (folder == null || base == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        PcToolsUpdates updates = PcToolsUpdates.get(this);
        // Set before the try so that both the catch and the worker's finally clear it on every
        // exit path.
        running = true;
        try {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.pc_tools_title), NotificationManager.IMPORTANCE_LOW));
            Intent open = new Intent(this, PcToolsActivity.class);
            Notification notification = new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(getApplicationInfo().icon)
                    .setContentTitle(getString(R.string.pc_tools_title))
                    .setContentText(getString(R.string.pc_tools_running))
                    .setOngoing(true)
                    .setContentIntent(PendingIntent.getActivity(this, NOTIFICATION, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .build();
            if (Build.VERSION.SDK_INT >= 34) startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else startForeground(NOTIFICATION, notification);
            wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":pc-tools");
            // The 15-minute timeout (900,000 ms) bounds how long the device stays awake if release
            // is never reached.
            wake.acquire(15 * 60 * 1_000L);
            new Thread(() -> {
                try {
                    updates.run(folder, base);
                } finally {
                    if (wake != null && wake.isHeld()) wake.release();
                    running = false;
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf(startId);
                }
            }, "Brivero-pc-tools-update").start();
        } catch (RuntimeException e) {
            // Marks the job failed when any setup step throws, so its state does not stay at
            // preparing.
            if (wake != null && wake.isHeld()) wake.release();
            updates.fail("TOOLS_START_FAILED");
            running = false;
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only sets a flag; the worker stops at its next progress check.
        if (running) PcToolsUpdates.get(this).cancel();
        if (wake != null && wake.isHeld()) wake.release();
        super.onDestroy();
    }
}
