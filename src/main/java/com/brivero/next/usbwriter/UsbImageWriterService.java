/*
 * Runs one USB image write at a time as a foreground service. onStartCommand accepts a write job,
 * promotes the service to foreground, takes wake and Wi-Fi locks, and hands the job to a worker
 * thread. The worker downloads a JSON manifest over HTTP, opens the USB block device, and streams
 * chunks through ChunkedImageWriter, mirroring stage and progress into the shared UsbWriter state
 * and the notification. Finished chunks are checkpointed under the manifest's identity so a
 * resumed job can skip them. On the worker path, locks are released, UsbWriter gets one terminal
 * state, and the service stops itself.
 */
package com.brivero.next.usbwriter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class UsbImageWriterService extends Service {
  static final String ACTION_WRITE = "com.brivero.next.usb.WRITE";
  static final String EXTRA_MANIFEST = "manifest";
  static final String EXTRA_DEVICE = "device";
  static final String EXTRA_RESUME = "resume";
  private static final String CHANNEL = "usb_writer";
  private static final int NOTIFICATION = 2702;
  private static final int HTTP_TIMEOUT_MS = 60_000;
  /**
   * 4 << 20 is 4,194,304 bytes, the most manifest JSON fetchManifest will buffer.
   */
  private static final int MANIFEST_LIMIT = 4 << 20;
  /**
   * Volatile because onStartCommand reads it on the main thread while the worker thread clears it.
   */
  private volatile boolean running;
  /**
   * Last percent shown in the notification, so repeated callbacks with the same value post nothing
   * new.
   */
  private int lastProgress;
  private PowerManager.WakeLock wakeLock;
  private WifiManager.WifiLock wifiLock;

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Rejects a null intent, any other action, and a second job while one is running.
    if (intent == null || !ACTION_WRITE.equals(intent.getAction()) || running) {
      // stopSelf(startId) stops the service when startId is the latest one, so calling it for a
      // rejected duplicate would stop the service during an active write.
      if (!running) stopSelf(startId);
      return START_NOT_STICKY;
    }
    // Set before the worker exists so that any start arriving meanwhile is rejected.
    running = true;
    final UsbDevice device = intent.getParcelableExtra(EXTRA_DEVICE);
    final String manifest = intent.getStringExtra(EXTRA_MANIFEST);
    final boolean resume = intent.getBooleanExtra(EXTRA_RESUME, false);
    final UsbWriter writer = UsbWriter.get(this);
    try {
      foreground(getString(R.string.usb_notification_preparing), 0, true);
    } catch (RuntimeException failure) {
      // If startForeground throws, the job ends before any lock or thread exists and is recorded
      // as an INTERNAL failure.
      writer.finish(writer.state().failed(new WriteFailure("INTERNAL", "foreground: " + failure.getMessage(), failure)));
      running = false;
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    acquireLocks();
    // Blocking network and USB I/O run off the main thread; startId is carried along so the
    // worker's stopSelf matches this start.
    new Thread(() -> run(writer, device, manifest, resume, startId), "Brivero-usb-writer").start();
    return START_NOT_STICKY;
  }

  private void run(final UsbWriter writer, final UsbDevice device, final String manifestUrl, final boolean resume, final int startId) {
    UsbWriteState terminal;
    try {
      // Thrown as a WriteFailure so the single catch below reports it like any other failure.
      if (device == null || manifestUrl == null) throw new WriteFailure("INTERNAL", "missing job extras");
      writer.update(writer.state().withStage(WriteStage.OPENING, 0, 0));
      final ChunkedManifest chunkedManifest = fetchManifest(manifestUrl, writer);
      // The identity keys every checkpoint read, reset, save and clear for this job.
      final String identity = chunkedManifest.identity(manifestUrl);
      // A fresh job drops any old checkpoint; null options leave ChunkedImageWriter on its
      // defaults.
      if (!resume) writer.resetCheckpoint(identity);
      final ChunkedImageWriter.Options options = resume
          ? new ChunkedImageWriter.Options(true, writer.checkpoint(identity)) : null;
      final ChunkedImageWriter.Report report;
      // The try-with-resources closes the device before the checkpoint is cleared and success is
      // reported.
      try (BlockDevice blockDevice = UsbBlockDevice.open(
          (UsbManager) getSystemService(USB_SERVICE), device
      )) {
        report = ChunkedImageWriter.write(blockDevice, chunkedManifest, options, writer::cancelRequested,
            new ChunkedImageWriter.Listener() {
              @Override public void stage(WriteStage stage, int index, int total) {
                writer.update(writer.state().withStage(stage, index, total));
              }
              @Override public void progress(int percent) {
                writer.update(writer.state().withProgress(percent));
                // Example: five callbacks at 42 then one at 43 post two notifications, not six.
                if (percent != lastProgress) {
                  lastProgress = percent;
                  postNotification(getString(R.string.usb_notification_writing, percent), percent, true);
                }
              }
              @Override public void chunkComplete(int index) {
                // Record the finished chunk so a resumed job can continue after it.
                writer.saveCheckpoint(identity, index);
              }
            });
      }
      // Reached only when write returns normally, so any failure or cancel keeps the checkpoint
      // for a later resume.
      writer.clearCheckpoint(identity);
      terminal = writer.state().done(report.rewritten);
      postNotification(getString(R.string.usb_notification_done), 100, false);
    } catch (Throwable error) {
      // Catching Throwable includes Errors; anything not already a WriteFailure is wrapped so it
      // has a code.
      final WriteFailure failure = error instanceof WriteFailure
          ? (WriteFailure) error : WriteFailure.wrap(error);
      // A user stop surfaces as CANCELLED whatever the immediate error was.
      final WriteFailure reported = writer.cancelRequested()
          && !"CANCELLED".equals(failure.code)
          ? new WriteFailure("CANCELLED", failure.getMessage()) : failure;
      terminal = writer.state().failed(reported);
      // Text follows the terminal phase; the progress argument has no effect here because
      // non-ongoing notifications get no progress bar.
      postNotification(getString(terminal.phase == UsbWriteState.Phase.CANCELLED
          ? R.string.usb_notification_cancelled : R.string.usb_notification_failed), lastProgress, false);
    } finally {
      // Locks are released on both success and failure, before the terminal state is published.
      releaseLocks();
    }
    writer.finish(terminal);
    // Cleared only after finish, so a new job cannot start while the previous terminal state is
    // still being published.
    running = false;
    // DETACH leaves the final done, failed or cancelled notification visible after the service
    // leaves foreground.
    stopForeground(STOP_FOREGROUND_DETACH);
    stopSelf(startId);
  }

  private ChunkedManifest fetchManifest(final String manifestUrl, UsbWriter writer) throws IOException {
    final URL base;
    // A malformed URL is an IOException subtype and becomes MANIFEST_INVALID instead of a network
    // error.
    try { base = new URL(manifestUrl); }
    catch (IOException error) {
      throw new WriteFailure("MANIFEST_INVALID", error.getMessage(), error);
    }
    final String json;
    try (InputStream input = openHttp(base);
         ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      final byte[] buffer = new byte[65536];
      int n;
      while ((n = input.read(buffer)) >= 0) {
        // Checked before writing. Example: with 4,190,000 bytes buffered, a 65,536-byte read
        // totals 4,255,536, which exceeds 4,194,304 and is rejected; exactly 4 MiB passes.
        if (out.size() + n > MANIFEST_LIMIT) {
          throw new WriteFailure("MANIFEST_INVALID", "manifest larger than 4 MB");
        }
        out.write(buffer, 0, n);
        // Cancellation is polled once per buffer, so a stop during a slow download takes effect
        // after the next read.
        if (writer.cancelRequested()) throw new WriteFailure("CANCELLED", "cancelled");
      }
      json = new String(out.toByteArray(), StandardCharsets.UTF_8);
    } catch (WriteFailure failure) {
      throw failure;
    } catch (IOException error) {
      throw WriteFailure.wrap(error);
    }
    // Each chunk URL maps to an opener rather than a stream, so a chunk's connection is made only
    // when the opener is invoked.
    return ChunkedManifest.parse(json, base, chunkUrl -> () -> openHttp(chunkUrl));
  }

  // Opens an HTTP(S) stream that disconnects its connection when closed.
  private static InputStream openHttp(final URL url) throws IOException {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(HTTP_TIMEOUT_MS);
      connection.setReadTimeout(HTTP_TIMEOUT_MS);
      connection.setInstanceFollowRedirects(true);
      connection.setRequestProperty("User-Agent", "Brivero/2.0");
      // getResponseCode sends the request and follows redirects; only a final 2xx status is
      // accepted.
      final int code = connection.getResponseCode();
      if (code < 200 || code >= 300) {
        connection.disconnect();
        throw new WriteFailure("NETWORK", "HTTP " + code + " " + url);
      }
    } catch (WriteFailure failure) {
      throw failure;
    } catch (IOException | RuntimeException error) {
      if (connection != null) connection.disconnect();
      throw new WriteFailure("NETWORK", error.getMessage() + " " + url, error);
    }
    final HttpURLConnection opened = connection;
    return new FilterInputStream(opened.getInputStream()) {
      @Override public void close() throws IOException {
        // Disconnects even when closing the body stream throws.
        try { super.close(); } finally { opened.disconnect(); }
      }
    };
  }

  private void foreground(final String text, final int progress, final boolean ongoing) {
    final Notification notification = notification(text, progress, ongoing);
    // From API 34 the platform requires a foreground service type, declared here as data sync.
    if (Build.VERSION.SDK_INT >= 34) {
      startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    } else {
      startForeground(NOTIFICATION, notification);
    }
  }

  private void postNotification(final String text, final int progress, final boolean ongoing) {
    final NotificationManager manager = getSystemService(NotificationManager.class);
    // Posting under the same id replaces the foreground notification in place.
    if (manager != null) manager.notify(NOTIFICATION, notification(text, progress, ongoing));
  }

  private Notification notification(final String text, final int progress, final boolean ongoing) {
    final NotificationManager manager = getSystemService(NotificationManager.class);
    // The channel is created lazily on the first notification, with low importance and no sound.
    if (manager != null && manager.getNotificationChannel(CHANNEL) == null) {
      final NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.usb_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setSound(null, null);
      manager.createNotificationChannel(channel);
    }
    final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    // No tap action is set when the package has no launch intent.
    final PendingIntent intent = launch == null ? null : PendingIntent.getActivity(this, 2, launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    final Notification.Builder builder = new Notification.Builder(this, CHANNEL).setSmallIcon(getApplicationInfo().icon).setContentTitle(getString(R.string.usb_notification_channel)).setContentText(text).setOngoing(ongoing).setOnlyAlertOnce(true).setAutoCancel(!ongoing).setCategory(Notification.CATEGORY_PROGRESS);
    if (intent != null) builder.setContentIntent(intent);
    // Only ongoing notifications show a bar; a negative progress shows an indeterminate bar at 0.
    if (ongoing) builder.setProgress(100, Math.max(0, progress), progress < 0);
    return builder.build();
  }

  private void acquireLocks() {
    try {
      final PowerManager power = getSystemService(PowerManager.class);
      if (power != null) {
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Brivero:UsbImageWriter");
        // Not reference-counted, so one release frees it no matter how often it was acquired.
        wakeLock.setReferenceCounted(false);
        // 6 * 60 * 60 * 1000 is 21,600,000 ms, after which the platform releases the lock even if
        // the write is still running.
        wakeLock.acquire(6 * 60 * 60 * 1000L); // hard cap of six hours
      }
    } catch (RuntimeException ignored) { /* best-effort */ }
    try {
      // Taken from the application context.
      final WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
      if (wifi != null) {
        wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "BriveroUsbImageWriter");
        wifiLock.setReferenceCounted(false);
        wifiLock.acquire();
      }
    } catch (RuntimeException ignored) { /* best-effort */ }
  }

  private void releaseLocks() {
    // Fields are nulled in finally so a second call is a no-op and the next job acquires fresh
    // locks.
    try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); } catch (RuntimeException ignored) { } finally { wifiLock = null; }
    try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (RuntimeException ignored) { } finally { wakeLock = null; }
  }
}
