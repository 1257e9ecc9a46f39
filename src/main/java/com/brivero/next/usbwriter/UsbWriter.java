/*
 * Coordinates the single USB write operation for the whole process and publishes its state. start
 * checks that nothing else is running, checks the manifest URL and finds the device. It then
 * either starts the writer service right away or asks for USB permission. The answer comes through
 * permissionResult or through a one-second poll on the main looper. A generation counter stops
 * polls from an earlier wait. update, finish and cancelRequested let other package code publish
 * later states and read the cancel flag. The class also stores the auto-prompt setting in a small
 * file and switches the attach alias to match. It keeps a resume checkpoint in SharedPreferences
 * under an identity string, and tracks a wizard session lease of 25 seconds.
 */
package com.brivero.next.usbwriter;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Process-wide owner of the USB write operation. */
public final class UsbWriter implements UsbJobOwner {
    /** Attach activity alias, enabled while auto prompt is on. */
    public static final String ATTACH_ALIAS = ".UsbAttachActivity";

    /**
     * The action set on the permission-result intent sent to UsbPermissionReceiver.
     */
    static final String ACTION_PERMISSION = "com.brivero.next.usb.PERMISSION";
    /**
     * start holds this shared lock across its busy check and the launch.
     */
    static final Object OPERATION_LOCK = new Object();

    private static final String PREFS = "brivero_usb_writer";
    private static final String KEY_IDENTITY = "checkpoint_identity";
    private static final String KEY_CHUNK = "checkpoint_chunk";
    /**
     * A wizard session that has not begun or pinged within this time loses its claim.
     */
    private static final long WIZARD_LEASE_MS = 25_000L;
    /**
     * At one poll per second, this allows about 120 checks before the wait fails with "no answer".
     */
    private static final long PERMISSION_WAIT_MS = 120_000L;

    private static UsbWriter instance;

    /**
     * Uses the application context so no Activity is kept alive. The method is synchronized so two
     * threads cannot create two instances.
     */
    public static synchronized UsbWriter get(Context context) {
        if (instance == null) instance = new UsbWriter(context.getApplicationContext());
        return instance;
    }

    private final Context context;
    private final File autoPromptFile;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile because state() reads it without the lock while other threads replace it.
     */
    private volatile UsbWriteState state = UsbWriteState.IDLE;
    private volatile boolean autoPrompt;
    private volatile boolean cancelRequested;
    /**
     * Goes up each time a permission wait starts, is answered or is cancelled. A poll scheduled
     * for an older generation then returns without acting.
     */
    private int permissionGeneration;
    private String wizardSession;
    private String lastWizardSession;
    private long wizardLease;

    private UsbWriter(Context context) {
        this.context = context;
        this.autoPromptFile = new File(context.getFilesDir(), "settings/usb.auto-prompt");
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = null;
        try {
            // Reads the file only if it is 16 bytes or less. Any content other than "off" after
            // trimming turns auto prompt on, and so does a missing or unreadable file. For
            // example, "off\n" trims to "off" and turns it off.
            if (autoPromptFile.isFile() && autoPromptFile.length() <= 16L) {
                stored = new String(java.nio.file.Files.readAllBytes(autoPromptFile.toPath()),
                        StandardCharsets.UTF_8).trim();
            }
        } catch (IOException ignored) {
        }
        this.autoPrompt = !"off".equals(stored);
    }

    @Override
    public UsbWriteState state() { return state; }

    @Override
    public boolean autoPrompt() { return autoPrompt; }

    @Override
    public String deviceLabel(Integer deviceId) {
        return UsbBlockDevice.label(device(deviceId));
    }

    @Override
    public synchronized boolean setAutoPrompt(boolean enabled) throws IOException {
        // Writes to a .tmp file, syncs it to disk, then renames it over the target atomically, so
        // the file holds the old content or the new content, never part of it. The field changes
        // only after the move succeeds. On IOException it stays as it was.
        if (enabled != autoPrompt) {
            File directory = autoPromptFile.getParentFile();
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("cannot create settings directory");
            }
            File partial = new File(directory, autoPromptFile.getName() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(partial)) {
                out.write((enabled ? "on\n" : "off\n").getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            }
            java.nio.file.Files.move(partial.toPath(),
                    autoPromptFile.toPath(),
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            autoPrompt = enabled;
        }
        // Runs even when nothing changed, so a call with the current value still brings the alias
        // into line.
        applyComponentState();
        return autoPrompt;
    }

    /**
     * Turns the attach alias on or off to match autoPrompt. DONT_KILL_APP keeps the process
     * running, and any RuntimeException from the package manager is ignored.
     */
    public void applyComponentState() {
        try {
            ComponentName alias = new ComponentName(context.getPackageName(),
                    context.getPackageName() + ATTACH_ALIAS);
            context.getPackageManager().setComponentEnabledSetting(alias,
                    autoPrompt ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (RuntimeException ignored) {
        }
    }

    private UsbManager manager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * With an id of 0 or more, returns that device only if it is attached and writable, and
     * otherwise null. It never falls back to a different device. A null or negative id picks the
     * first writable device.
     */
    public UsbDevice device(Integer deviceId) {
        UsbManager manager = manager();
        UsbDevice requested = deviceId == null || deviceId < 0 ? null : UsbBlockDevice.byId(manager, deviceId);
        if (requested != null && UsbBlockDevice.isWritable(requested)) return requested;
        return deviceId == null || deviceId < 0 ? UsbBlockDevice.firstWritable(manager) : null;
    }

    @Override
    public boolean deviceConnected(Integer deviceId) {
        return device(deviceId) != null;
    }

    @Override
    public boolean resumable(String manifestUrl) {
        // True only when the saved identity starts with this manifest URL and a newline, and a
        // chunk of 0 or more has been saved.
        String saved = prefs.getString(KEY_IDENTITY, "");
        return saved.startsWith(manifestUrl + "\n") && prefs.getInt(KEY_CHUNK, -1) >= 0;
    }

    /**
     * Returns the last saved chunk only for an exact identity match. -1 means there is nothing to
     * resume from.
     */
    int checkpoint(String identity) {
        return identity.equals(prefs.getString(KEY_IDENTITY, ""))
                ? prefs.getInt(KEY_CHUNK, -1) : -1;
    }

    void resetCheckpoint(String identity) {
        // Takes the single checkpoint slot for this identity at -1, replacing any other identity's
        // progress.
        prefs.edit().putString(KEY_IDENTITY, identity).putInt(KEY_CHUNK, -1).apply();
    }

    void saveCheckpoint(String identity, int chunk) {
        // The checkpoint only moves forward. If 7 is saved, saving 5 is ignored. For a different
        // identity, checkpoint returns -1, so any chunk of 0 or more replaces it. apply writes to
        // disk in the background.
        if (chunk > checkpoint(identity)) {
            prefs.edit().putString(KEY_IDENTITY, identity).putInt(KEY_CHUNK, chunk).apply();
        }
    }

    void clearCheckpoint(String identity) {
        // Leaves a checkpoint that belongs to another identity untouched.
        if (identity.equals(prefs.getString(KEY_IDENTITY, ""))) {
            prefs.edit().remove(KEY_IDENTITY).remove(KEY_CHUNK).apply();
        }
    }

    @Override
    public synchronized UsbWriteState start(Integer requestedDevice, String manifestUrl,
            boolean resume) throws WriteFailure {
        synchronized (OPERATION_LOCK) {
            // Reports BUSY when this writer or PcToolsUpdates has an active operation. The detail
            // is this writer's phase id in both cases.
            if (state.phase.active() || PcToolsUpdates.get(context).state().active()) {
                throw new WriteFailure(WriteFailure.BUSY, state.phase.id());
            }
            final String manifest = manifestUrl == null || manifestUrl.trim().isEmpty()
                    ? DEFAULT_MANIFEST_URL : manifestUrl.trim();
            if (!manifest.startsWith("https://") && !manifest.startsWith("http://")) {
                throw new WriteFailure(WriteFailure.MANIFEST_INVALID, "manifest url scheme");
            }
            UsbDevice device = device(requestedDevice);
            if (device == null) {
                throw new WriteFailure(WriteFailure.USB_DEVICE_MISSING,
                        requestedDevice == null ? "none attached" : "device " + requestedDevice);
            }
            // Clears the flag before a new run, so a cancel from an earlier run cannot stop this
            // one.
            cancelRequested = false;
            UsbManager manager = manager();
            // With permission already granted, start returns the PREPARING state, or a FAILED
            // state if the service could not be started.
            if (manager.hasPermission(device)) {
                launch(device, manifest, resume);
                return state;
            }
            state = UsbWriteState.begin(UsbWriteState.Phase.AWAITING_PERMISSION, manifest,
                    device.getDeviceId(), UsbBlockDevice.label(device), resume);
            Intent result = new Intent(context, UsbPermissionReceiver.class)
                    .setAction(ACTION_PERMISSION);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every request.
            // FLAG_MUTABLE lets the system add the device and grant extras to the broadcast.
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, result,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // The generation is taken before the request, so this wait's polls can be told apart
            // from the polls of any later wait.
            final int generation = ++permissionGeneration;
            try {
                manager.requestPermission(device, pending);
            } catch (RuntimeException exception) {
                // No poll is scheduled here, so a failed request ends the wait at once.
                state = state.failed(new WriteFailure(WriteFailure.USB_PERMISSION_DENIED,
                        exception.getMessage(), exception));
                return state;
            }
            final long deadline = System.currentTimeMillis() + PERMISSION_WAIT_MS;
            // Poll once a second until the permission is answered or the deadline passes.
            main.postDelayed(new Runnable() {
                @Override public void run() {
                    // Passes the Runnable itself as "again", so pollPermission can schedule the
                    // same object again.
                    pollPermission(generation, device, manifest, resume, deadline, this);
                }
            }, 1000L);
            return state;
        }
    }

    /**
     * Runs on the main looper. It checks in this order: a stale generation or changed phase stops
     * quietly, then a cancel, then a grant, then a detached device, then the deadline. Only when
     * none of these applies does it schedule the next poll.
     */
    private synchronized void pollPermission(int generation, UsbDevice device, String manifest,
            boolean resume, long deadline, Runnable again) {
        if (generation != permissionGeneration
                || state.phase != UsbWriteState.Phase.AWAITING_PERMISSION) {
            return;
        }
        UsbManager manager = manager();
        if (cancelRequested) {
            state = state.failed(new WriteFailure(WriteFailure.CANCELLED, "cancelled"));
            return;
        }
        if (manager.hasPermission(device)) {
            launch(device, manifest, resume);
            return;
        }
        // Looks the id up among the devices attached now, so an unplugged device ends the wait
        // instead of polling until the deadline.
        if (UsbBlockDevice.byId(manager, device.getDeviceId()) == null) {
            state = state.failed(new WriteFailure(WriteFailure.USB_DEVICE_MISSING, "detached"));
            return;
        }
        if (System.currentTimeMillis() > deadline) {
            state = state.failed(new WriteFailure(WriteFailure.USB_PERMISSION_DENIED, "no answer"));
            return;
        }
        main.postDelayed(again, 1000L);
    }

    synchronized void permissionResult(UsbDevice device, boolean allowed) {
        if (state.phase != UsbWriteState.Phase.AWAITING_PERMISSION) return;
        // Ignores a broadcast for a different device. A null device is treated as the device being
        // waited for.
        if (device != null && device.getDeviceId() != state.deviceId) {
            return;
        }
        if (allowed) {
            UsbDevice target = device != null ? device
                    : UsbBlockDevice.byId(manager(), state.deviceId);
            // If the grant does not show up in hasPermission, the state stays AWAITING_PERMISSION
            // and the polls go on. Raising the generation before launch stops any poll still
            // pending.
            if (target != null && manager().hasPermission(target)) {
                permissionGeneration++;
                launch(target, state.manifestUrl, state.resume);
            }
        } else {
            permissionGeneration++;
            state = state.failed(new WriteFailure(WriteFailure.USB_PERMISSION_DENIED, "denied"));
        }
    }

    /**
     * Sets PREPARING before starting the service, so an immediate failure replaces it with
     * INTERNAL. Its callers start, pollPermission and permissionResult all hold this object's
     * monitor.
     */
    private void launch(UsbDevice device, String manifest, boolean resume) {
        state = UsbWriteState.begin(UsbWriteState.Phase.PREPARING, manifest,
                device.getDeviceId(), UsbBlockDevice.label(device), resume);
        Intent work = new Intent(context, UsbImageWriterService.class)
                .setAction("com.brivero.next.usb.WRITE")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra("manifest", manifest)
                .putExtra("resume", resume);
        try {
            context.startForegroundService(work);
        } catch (RuntimeException exception) {
            state = state.failed(new WriteFailure(WriteFailure.INTERNAL, exception.getMessage(), exception));
        }
    }

    @Override
    public synchronized boolean cancel() {
        // Returns false when nothing is active. During a permission wait, the operation ends at
        // once as CANCELLED.
        if (!state.phase.active()) return false;
        // During PREPARING or WRITING, only the flag is set and the state is left as it is. The
        // flag is read through cancelRequested().
        cancelRequested = true;
        if (state.phase == UsbWriteState.Phase.AWAITING_PERMISSION) {
            permissionGeneration++;
            state = state.failed(new WriteFailure(WriteFailure.CANCELLED, "cancelled"));
        }
        return true;
    }

    boolean cancelRequested() { return cancelRequested; }

    void update(UsbWriteState next) { this.state = next; }

    /**
     * On DONE, turns auto prompt off, which stores the setting and disables the alias, then asks
     * PcToolsUpdates to open DEFAULT_BASE. IOExceptions from both are ignored, so the new state is
     * always published.
     */
    void finish(UsbWriteState next) {
        this.state = next;
        if (next.phase == UsbWriteState.Phase.DONE) {
            try {
                setAutoPrompt(false);
            } catch (IOException ignored) {
            }
            try {
                PcToolsUpdates.get(context).requestOpen(PcToolsBundle.DEFAULT_BASE);
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public synchronized boolean wizardBegin(String session) {
        long now = System.currentTimeMillis();
        // Refuses only when a different session holds a lease under 25 seconds old. If A begins at
        // 0 s, B is refused at 10 s and accepted at 30 s.
        if (wizardSession != null && !wizardSession.equals(session)
                && now - wizardLease < WIZARD_LEASE_MS) {
            return false;
        }
        wizardSession = session;
        wizardLease = now;
        return true;
    }

    @Override
    public synchronized boolean wizardPing(String session) {
        // Renews only the current session. It does not check expiry, so an expired holder can
        // renew if no other session has taken over.
        if (wizardSession == null || !wizardSession.equals(session)) return false;
        wizardLease = System.currentTimeMillis();
        return true;
    }

    @Override
    public synchronized void wizardEnd(String session) {
        // A null session clears any holder, while a named session clears only itself. A named
        // session is remembered as the last one even if it never held the lease.
        if (session == null || session.equals(wizardSession)) wizardSession = null;
        if (session != null) lastWizardSession = session;
    }

    @Override
    public synchronized String lastWizardSession() { return lastWizardSession; }

    /** Forgets the given session without touching another session's lease. */
    public synchronized void wizardSessionEnded(String session) {
        // Clears both the active and the remembered entry, but only where they match this session.
        if (session != null && session.equals(wizardSession)) wizardSession = null;
        if (session != null && session.equals(lastWizardSession)) lastWizardSession = null;
    }

    @Override
    public synchronized boolean wizardActive() {
        // An expired lease reads as inactive but is not cleared. wizardBegin still compares
        // against it.
        return wizardSession != null
                && System.currentTimeMillis() - wizardLease < WIZARD_LEASE_MS;
    }

    public synchronized String wizardSession() {
        return wizardActive() ? wizardSession : null;
    }
}
