/*
 * Runs the app's terminal shell sessions as an Android service that screens reach by starting it
 * or binding through LocalBinder. onCreate builds one file-backed store per setting, plus export,
 * storage and USB helpers, and wires them into a TerminalControl with localized message callbacks.
 * It then creates a TerminalRegistry whose factory is createSession and starts the
 * StarterBootstrap; an IOException during this setup is kept in startupError, and the session
 * entry points rethrow it. Setting changes go through control, and their completions are posted
 * back to the main thread. A main-thread watch runnable keeps the foreground notification while
 * the starter, a session or an export is still running, and otherwise removes it and stops the
 * service.
 */
package com.brivero.next.coreterminal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.brivero.next.account.BriveroAccount;
import com.brivero.next.airuntime.AiDocs;
import com.brivero.next.airuntime.AiInstallerScript;
import com.brivero.next.airuntime.AiInstallerTexts;
import com.brivero.next.airuntime.ExecProbeScript;
import com.brivero.next.applock.AppLock;
import com.brivero.next.networkbuilder.PcRuntime;
import com.brivero.next.packages.StarterBootstrap;
import com.brivero.next.usbwriter.PcToolsActivity;
import com.brivero.next.usbwriter.PcToolsUpdates;
import com.brivero.next.usbwriter.UsbInstallerScript;
import com.brivero.next.usbwriter.UsbInstallerTexts;
import com.brivero.next.usbwriter.UsbWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class TerminalService extends Service {
    /**
     * Returned by onBind for every bind. It hands in-process clients this exact service instance,
     * so methods they call run on the caller's own thread rather than being marshalled.
     */
    public final class LocalBinder extends Binder {
        public TerminalService service() { return TerminalService.this; }
    }

    /**
     * The channel id is shared by the channel created in onCreate and the builder in
     * beginForeground. The notification id 2701 names the single ongoing notification that
     * beginForeground posts and stopSessionForeground removes.
     */
    private static final String CHANNEL = "terminal_session";
    private static final int NOTIFICATION = 2701;
    /**
     * An intent with this action makes onStartCommand end every session and run the watch at once,
     * so the service leaves the foreground when nothing else is running.
     */
    private static final String STOP = "com.brivero.next.terminal.STOP";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final LocalBinder binder = new LocalBinder();
    /**
     * These fields are assigned in order inside onCreate's try block. If an IOException interrupts
     * it, the ones after the failing step stay null, which is why the getters below fall back to
     * defaults and the setters report "settings unavailable".
     */
    private TerminalRegistry registry;
    private TerminalSettings settings;
    private TerminalAppearance appearance;
    private TerminalLinks links;
    private TerminalRepeat repeat;
    private TerminalLandscape landscape;
    private HdmiSettings hdmi;
    private TerminalStorage storage;
    private ExportDestinations exportDestinations;
    private TerminalExport exports;
    private TerminalControl control;
    private UsbWriter usb;

    private StarterBootstrap starter;
    /**
     * Holds the message of the IOException caught in onCreate, or of a RuntimeException from
     * beginForeground in onStartCommand. Once it is non-null, ensureSession, addSession and
     * restartSession throw it instead of touching the registry.
     */
    private String startupError;
    /**
     * These are raised from command callbacks and consumed by takeAccountOpen and takePcOpen.
     * AtomicBoolean lets the set and the getAndSet happen on different threads without losing or
     * repeating a request.
     */
    private final AtomicBoolean accountOpenRequested = new AtomicBoolean();
    private final AtomicBoolean pcOpenRequested = new AtomicBoolean();
    /**
     * True between a successful startForeground call and stopSessionForeground. beginForeground
     * returns early while it is set, so repeated calls post the notification only once.
     */
    private boolean foreground;

    /**
     * The executor is static and single-threaded, so every history deletion from any instance of
     * this service runs in submission order. The wipe queued by discardAllHistories therefore
     * finishes before any later per-session delete. The daemon thread does not keep the process's
     * JVM alive.
     */
    private static final ExecutorService cleanup = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Brivero-history-cleanup");
        thread.setDaemon(true);
        return thread;
    });

    @Override public void onCreate() {
        super.onCreate();
        // Low importance and a null sound keep the ongoing notification silent. Creating a channel
        // that already exists on a later onCreate is accepted by the platform.
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                getString(R.string.terminal_notification_channel), NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        try {
            // The USB writer is obtained and its component state applied before any settings file
            // is opened.
            usb = UsbWriter.get(this);
            usb.applyComponentState();
            // Each preference lives in its own file under files/settings. Landscape takes two
            // stores, one for its mode and one for the file passed second.
            landscape = new TerminalLandscape(
                    new TerminalSettings.FileStorage(new File(getFilesDir(), "settings/terminal.modes")),
                    new TerminalSettings.FileStorage(new File(getFilesDir(), "settings/terminal.landscape")));
            hdmi = new HdmiSettings(new TerminalSettings.FileStorage(
                    new File(getFilesDir(), "settings/hdmi.auto-takeover")));
            settings = new TerminalSettings(
                    new TerminalSettings.FileStorage(new File(getFilesDir(), "settings/terminal.clear-mode")));
            appearance = new TerminalAppearance(
                    new TerminalSettings.FileStorage(new File(getFilesDir(), "settings/terminal.appearance")));
            links = new TerminalLinks(
                    new TerminalSettings.FileStorage(new File(getFilesDir(), "settings/terminal.links")));
            repeat = new TerminalRepeat(
                    new TerminalSettings.FileStorage(new File(getFilesDir(), "settings/terminal.repeat")));
            storage = new TerminalStorage(new AndroidStorageAccess(this));
            exportDestinations = new ExportDestinations(this, storage);
            // Exports are staged under cache/history-exports. The supplier reads registry when it
            // is called, not now, because registry is only assigned further down. It yields null
            // while the registry is missing or has no active entry.
            exports = new TerminalExport(new File(getCacheDir(), "history-exports"),
                    () -> registry != null && registry.active() != null ? registry.active().session : null,
                    exportDestinations);
            // Every text is fetched from resources when control asks for it, not cached, so it
            // follows the configuration in effect at that moment.
            TerminalControl.Messages texts = new TerminalControl.Messages() {
                @Override public String title() {
                    return getString(R.string.terminal_clear_keep);
                }

                @Override public String sessionsTitle() {
                    return getString(R.string.terminal_sessions);
                }

                @Override public String repeatTitle() {
                    return getString(R.string.terminal_repeat);
                }

                @Override public String docsTitle() {
                    return getString(R.string.terminal_docs);
                }

                @Override public String docsUnavailable() {
                    return getString(R.string.terminal_docs_unavailable);
                }

                @Override public String lockTitle() {
                    return getString(com.brivero.next.applock.R.string.app_lock_title);
                }

                @Override public String lockAuthentication() {
                    return getString(com.brivero.next.applock.R.string.app_lock_command_auth);
                }

                @Override public String usbToolsTitle() {
                    return getString(com.brivero.next.usbwriter.R.string.pc_tools_title);
                }

                @Override public String usbToolsError(String code) {
                    return PcToolsActivity.errorText(TerminalService.this, code);
                }

                @Override public String sessionError(String code) {
                    // Two codes have their own text and everything else shares one. For example,
                    // "SESSION_NOT_FOUND" gives the missing-session string, while "X" gives the
                    // generic unavailable text. The code must be non-null because equals is called
                    // on it.
                    return getString(code.equals("CANNOT_STOP_CALLER")
                            ? R.string.terminal_session_stop_caller
                            : code.equals("SESSION_NOT_FOUND") ? R.string.terminal_session_missing
                            : R.string.terminal_action_unavailable);
                }

                @Override public String description() {
                    return getString(R.string.terminal_clear_description);
                }

                @Override public String state(ClearMode mode) {
                    return getString(mode == ClearMode.KEEP
                            ? R.string.terminal_clear_keep_state
                            : R.string.terminal_clear_strict_state);
                }

                @Override public String invalidArguments() {
                    return getString(R.string.terminal_control_bad_arguments);
                }

                @Override public String saveFailed() {
                    return getString(R.string.terminal_settings_failed);
                }

                @Override public String exportTitle() {
                    return getString(R.string.terminal_export);
                }

                @Override public String exportDescription() {
                    return getString(R.string.terminal_export_description);
                }

                @Override public String exportError(String code) {
                    return ExportMessages.error(TerminalService.this, code);
                }

                @Override public String exportSaved(TerminalExport.Job job) {
                    return ExportMessages.saved(TerminalService.this, job);
                }

                @Override public String styleTitle() {
                    return getString(R.string.terminal_style);
                }

                @Override public String styleDescription() {
                    return getString(R.string.terminal_style_description);
                }

                @Override public String styleName(TerminalAppearance.Style style) {
                    return AppearanceMessages.name(TerminalService.this, style);
                }

                @Override public String fontSizeTitle() {
                    return getString(R.string.terminal_font_size);
                }

                @Override public String fontSizeDescription() {
                    return AppearanceMessages.fontDescription(TerminalService.this);
                }

                @Override public String fontTitle() {
                    return getString(R.string.terminal_font);
                }

                @Override public String fontDescription() {
                    return getString(R.string.terminal_font_description);
                }

                @Override public String fontName(TerminalAppearance.Font font) {
                    return AppearanceMessages.name(TerminalService.this, font);
                }

                @Override public String cursorTitle() {
                    return getString(R.string.terminal_cursor);
                }

                @Override public String cursorDescription() {
                    return getString(R.string.terminal_cursor_description);
                }

                @Override public String cursorName(TerminalAppearance.Cursor cursor) {
                    return AppearanceMessages.name(TerminalService.this, cursor);
                }

                @Override public String opacityTitle() {
                    return getString(R.string.terminal_opacity);
                }

                @Override public String opacityDescription() {
                    return getString(R.string.terminal_opacity_description);
                }

                @Override public String linksTitle() {
                    return getString(R.string.terminal_links);
                }

                @Override public String linksDescription() {
                    return getString(R.string.terminal_links_description);
                }

                @Override public String storageTitle() {
                    return getString(R.string.terminal_storage_title);
                }

                @Override public String storageDescription() {
                    return getString(R.string.terminal_storage_explain);
                }

                @Override public String storageState(boolean granted, boolean supported, boolean pending) {
                    // The checks run in priority order: granted beats everything, then an
                    // unsupported device shows the picker text, then pending versus denied. For
                    // example, granted=false, supported=true, pending=true gives the pending
                    // string.
                    return getString(granted ? R.string.terminal_storage_granted
                            : !supported ? R.string.terminal_storage_picker
                                    : pending ? R.string.terminal_storage_pending
                                            : R.string.terminal_storage_denied);
                }

                @Override public String usbTitle() {
                    return getString(R.string.terminal_usb_title);
                }

                @Override public String usbDescription() {
                    return getString(R.string.terminal_usb_status_description);
                }

                @Override public String usbWriteDescription() {
                    return getString(R.string.terminal_usb_write_description);
                }

                @Override public String usbAutoTitle() {
                    return getString(R.string.terminal_usb_auto);
                }

                @Override public String usbAutoDescription() {
                    return getString(R.string.terminal_usb_auto_description);
                }

                @Override public String usbAutoState(boolean enabled) {
                    return getString(enabled ? R.string.terminal_usb_auto_on : R.string.terminal_usb_auto_off);
                }

                @Override public String usbRunTitle() {
                    return getString(R.string.terminal_usb_run);
                }

                @Override public String usbRunDescription() {
                    return getString(R.string.terminal_usb_run_description);
                }

                @Override public String usbError(String code) {
                    return UsbInstallerTexts.errorText(TerminalService.this, code);
                }

                @Override public String usbNotRunning() {
                    return getString(R.string.terminal_usb_not_running);
                }

                @Override public String accountTitle() {
                    return getString(R.string.terminal_account);
                }

                @Override public String accountDescription() {
                    return getString(com.brivero.next.account.R.string.account_cli_description);
                }

                @Override public String accountAlreadyLoggedIn() {
                    return getString(com.brivero.next.account.R.string.account_already_logged_in);
                }

                @Override public String accountBrowserUnavailable() {
                    return getString(com.brivero.next.account.R.string.account_google_browser_error);
                }

                @Override public String accountGoogleOpening() {
                    return getString(com.brivero.next.account.R.string.account_google_opening);
                }

                @Override public String notifyTitle() {
                    return getString(R.string.terminal_notify_title);
                }

                @Override public String notifyDescription() {
                    return getString(R.string.terminal_notify_description);
                }

                @Override public String notifyKind(String kind) {
                    // The string is looked up by name "terminal_notify_" + kind. getIdentifier
                    // returns 0 when no such resource exists, and then the raw kind is shown, so
                    // an unknown kind still produces readable output.
                    int id = getResources().getIdentifier(
                            "terminal_notify_" + kind, "string", getPackageName());
                    return id == 0 ? kind : getString(id);
                }

                @Override public String notifyDisabled() {
                    return getString(R.string.terminal_notify_disabled);
                }

                @Override public String landscapeTitle() {
                    return getString(R.string.terminal_landscape_title);
                }

                @Override public String advancedTitle() {
                    return getString(R.string.terminal_advanced_title);
                }

                @Override public String advancedDescription() {
                    return getString(R.string.terminal_advanced_description);
                }

                @Override public String advancedState(boolean unlocked) {
                    return getString(unlocked
                            ? R.string.terminal_advanced_unlocked
                            : R.string.terminal_advanced_locked);
                }

                @Override public String advancedLocked() {
                    return getString(R.string.terminal_advanced_requires_unlock);
                }

                @Override public String landscapeOverrideDescription() {
                    return getString(R.string.terminal_landscape_override_description);
                }

                @Override public String landscapeDescription() {
                    return getString(R.string.terminal_landscape_description);
                }

                @Override public String landscapeState(TerminalLandscape.Mode mode) {
                    // The same lookup by name is used for landscape modes, falling back to the
                    // mode's id when "terminal_landscape_" + id has no string resource.
                    int id = getResources().getIdentifier(
                            "terminal_landscape_" + mode.id, "string", getPackageName());
                    return id == 0 ? mode.id : getString(id);
                }

                @Override public String hdmiTitle() {
                    return getString(R.string.terminal_hdmi_title);
                }

                @Override public String hdmiDescription() {
                    return getString(R.string.terminal_hdmi_description);
                }

                @Override public String hdmiState(boolean enabled) {
                    return getString(enabled
                            ? R.string.terminal_hdmi_on : R.string.terminal_hdmi_off);
                }
            };
            // Each service instance gets a fresh control directory named with a random UUID under
            // cache/gxm-control, so it does not reuse another run's directory.
            control = new TerminalControl(
                    new File(getCacheDir(), "gxm-control/run-" + UUID.randomUUID()),
                    settings, texts, exports, appearance, links, storage, usb,
                    new AccountCommands(BriveroAccount.get(this), texts, () -> accountOpenRequested.set(true), url -> {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            return true;
                        } catch (ActivityNotFoundException | SecurityException ignored) {
                            return false;
                        }
                    }));
            control.setNotifier(new TerminalNotify(this));
            // The PC command only raises pcOpenRequested, and a screen consumes it through
            // takePcOpen. The title string is handed to control with it.
            control.setPc(() -> pcOpenRequested.set(true),
                    getString(com.brivero.next.networkbuilder.R.string.pc_title));
            control.setDisplay(landscape, hdmi);
            // This is the same browser opener as the one given to AccountCommands, with a true or
            // false result so control can tell whether a browser opened.
            control.setBrowser(url -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return true;
                } catch (ActivityNotFoundException | SecurityException ignored) {
                    return false;
                }
            });
            // createSession builds each new session. The second callback runs when an id is
            // dropped: it detaches the id from control, tells the USB wizard, then queues deletion
            // of that id's history directory.
            registry = new TerminalRegistry(this::createSession, id -> {
                control.detachSession(id);
                usb.wizardSessionEnded(id);
                discardHistory(id);
            });
            control.setRegistry(registry);
            control.setPhone(repeat, new File(getFilesDir(), "home"));
            control.setUsbTools(PcToolsUpdates.get(this));
            control.setAppLock(AppLock.get(this));
            // Histories left from an earlier process are queued for deletion before the starter or
            // any session can run. The directory listing is taken at this call, not when the task
            // runs.
            discardAllHistories();
            starter = new StarterBootstrap(this);
            // ensureSession refuses to create sessions until this bootstrap reports ready.
            starter.start();
        } catch (IOException error) {
            startupError = error.getMessage();
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Ending all sessions and then running watch immediately, after clearing any queued copy,
        // lets the service drop the foreground right away once nothing is running.
        if (intent != null && STOP.equals(intent.getAction())) {
            if (registry != null) registry.endAll();
            main.removeCallbacks(watch);
            main.post(watch);
        } else if (registry == null || registry.active() == null || registry.hasRunning()
                || exports != null && exports.current() != null && !exports.current().done) {
            try {
                beginForeground();
                // With no active session, nothing else would schedule watch, so a check 10 seconds
                // later stops the service if no session or export has started by then.
                if (registry == null || registry.active() == null) main.postDelayed(watch, 10_000);
            } catch (RuntimeException failure) {
                startupError = failure.getMessage();
                if (registry != null) registry.endAll();
                stopSelf();
            }
        } else {
            // An active, idle session needs no foreground, but startForeground is still called
            // before stopping, as a service started with startForegroundService must do. The
            // finally block tears it down even if that call throws.
            try { beginForeground(); }
            finally { stopSessionForeground(); }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing the
        // process. Sessions only come back when a client starts or binds again.
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return binder; }

    /**
     * The call fails with the stored startup error, or with "Starter is not ready" until the
     * bootstrap state is ready. It returns null when registry.ensure yields no entry.
     */
    public TerminalSession ensureSession(int rows, int columns) throws IOException {
        if (startupError != null) throw new IOException(startupError);
        if (starter == null || !starter.state().ready()) throw new IOException("Starter is not ready");
        TerminalRegistry.Entry entry = registry.ensure(rows, columns);
        return entry == null ? null : entry.session;
    }

    /**
     * Returns null when onCreate failed before the starter was built.
     */
    StarterBootstrap.State starterState() { return starter == null ? null : starter.state(); }

    /**
     * The method enters the foreground and starts itself so the service outlives unbinding while
     * the bootstrap reruns. Reposting watch keeps it polling while the starter runs and stops the
     * foreground when the starter is done. beginForeground can throw IllegalStateException here.
     */
    void retryStarter() {
        if (starter == null) return;
        beginForeground();
        startService(new Intent(this, TerminalService.class));
        starter.start();
        main.removeCallbacks(watch);
        main.post(watch);
    }

    /**
     * The registry calls this for every new or restarted session. The helper scripts, docs and PC
     * runtime are reinstalled each time, rendered with the current shell path and localized texts.
     */
    private TerminalSession createSession(String id, int rows, int columns) throws IOException {
        File nativeLibrary = new File(getApplicationInfo().nativeLibraryDir);
        // The first element of the shell command array is the shell path that the scripts are
        // rendered against.
        String shell = ShellEnvironment.command(nativeLibrary)[0];
        ShellEnvironment.installScript(getFilesDir(), "brivero-probe-exec", ExecProbeScript.render(shell));
        ShellEnvironment.installScript(getFilesDir(), "brivero-ai",
                AiInstallerScript.render(AiInstallerTexts.texts(this), shell));
        ShellEnvironment.installScript(getFilesDir(), "claude",
                AiInstallerScript.wrapper(shell, "claude"));
        ShellEnvironment.installScript(getFilesDir(), "codex",
                AiInstallerScript.wrapper(shell, "codex"));
        ShellEnvironment.installScript(getFilesDir(), "termux-open-url",
                AiInstallerScript.openUrlWrapper(shell));
        AiDocs.install(this, new File(getFilesDir(), "home"));
        PcRuntime.install(this);
        ShellEnvironment.installScript(getFilesDir(), "brivero-usb-install",
                UsbInstallerScript.render(UsbInstallerTexts.texts(this),
                        ShellEnvironment.command(nativeLibrary)[0]));
        // The session gets the full shell command and an environment carrying its control
        // directory and three localized error strings. Its history goes to files/history/<id>. The
        // clear-separator supplier formats the time when it is called, so clearing at 14:05 yields
        // the separator text with "14:05".
        TerminalSession session = new TerminalSession(id, ShellEnvironment.command(nativeLibrary),
                ShellEnvironment.create(getFilesDir(), getCacheDir(), nativeLibrary,
                        control.sessionDirectory(id),
                        getString(R.string.terminal_control_unavailable),
                        getString(R.string.terminal_control_bad_arguments),
                        getString(R.string.terminal_export_cancelled)),
                rows, columns, new File(getFilesDir(), "history/" + id), settings,
                () -> getString(R.string.terminal_clear_separator,
                        new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date())));
        // The session is attached to control before its shell starts. If start throws, it is
        // detached and disposed before the failure is rethrown, so the registry sees the error and
        // control keeps no half-started session.
        control.attachSession(session);
        try { session.start(); } catch (RuntimeException | Error failure) {
            control.detachSession(id);
            session.dispose();
            throw failure;
        }
        // Running watch now starts the 250 ms polling that keeps the foreground while this session
        // runs.
        main.removeCallbacks(watch);
        main.post(watch);
        return session;
    }

    // Only ids shaped like UUIDs are mapped to a history directory and deleted.
    private void discardHistory(String id) {
        // The id must be exactly 36 characters drawn from lowercase hex and hyphens.
        // "123e4567-e89b-12d3-a456-426614174000" passes, while any id with "/" or "." or uppercase
        // letters fails, so a path outside history/ is never built.
        if (!id.matches("[a-f0-9-]{36}")) return;
        final File directory = new File(getFilesDir(), "history/" + id);
        // The delete runs on the cleanup thread, so the removal callback returns without waiting
        // on file I/O.
        cleanup.execute(() -> deleteTree(directory));
    }

    private void discardAllHistories() {
        // Listed now, so a session started before the queued wipe runs keeps its history.
        final File[] children = new File(getFilesDir(), "history").listFiles();
        cleanup.execute(() -> {
            // listFiles returns null when history/ does not exist or cannot be read; then nothing
            // is deleted.
            if (children != null) for (File child : children) deleteTree(child);
        });
    }

    private static void deleteTree(File target) {
        // Never follow a symlink out of the private history root.
        File[] children = target.isDirectory() && !Files.isSymbolicLink(target.toPath())
                ? target.listFiles() : null;
        // Children are removed first, depth first, so each directory is empty by the time its own
        // delete runs.
        if (children != null) for (File child : children) deleteTree(child);
        // A symlink is deleted as a link, leaving its target untouched. A failed delete is ignored
        // and the file stays.
        target.delete();
    }

    TerminalRegistry registry() { return registry; }
    UsbWriter usb() { return usb; }
    TerminalLandscape landscape() { return landscape; }
    HdmiSettings hdmi() { return hdmi; }

    public TerminalLandscape.Mode landscapeMode() {
        // Falls back to AUTO when onCreate failed before the landscape store was built.
        return landscape == null ? TerminalLandscape.Mode.AUTO : landscape.get();
    }

    TerminalModes.State modes() { return landscape == null ? null : landscape.modes().get(); }

    /**
     * When control is missing, completion runs synchronously on the caller's thread. Otherwise it
     * is posted to the main looper, so callers must handle both timings. The other setters below
     * follow this same pattern.
     */
    public void setAdvanced(boolean unlocked, Consumer<IOException> completion) {
        if (control == null) { completion.accept(new IOException("settings unavailable")); return; }
        control.setAdvanced(unlocked, error -> main.post(() -> completion.accept(error)));
    }

    public void setLandscapeMode(TerminalLandscape.Mode mode,
                                 Consumer<IOException> completion) {
        if (control == null) { completion.accept(new IOException("settings unavailable")); return; }
        control.setLandscape(mode, error -> main.post(() -> completion.accept(error)));
    }

    public boolean hdmiAutoTakeover() { return hdmi != null && hdmi.enabled(); }

    public void setHdmiAutoTakeover(boolean enabled, Consumer<IOException> completion) {
        if (control == null) { completion.accept(new IOException("settings unavailable")); return; }
        control.setHdmiAutoTakeover(enabled, error -> main.post(() -> completion.accept(error)));
    }

    public HdmiSettings.State hdmiState() {
        // Reports WATCHING when the HDMI store was never built.
        return hdmi == null ? HdmiSettings.State.WATCHING : hdmi.state();
    }

    // One-shot: returns the pending account-open request and clears it.
    boolean takeAccountOpen() {
        return accountOpenRequested.getAndSet(false);
    }

    // One-shot: returns the pending PC-open request and clears it.
    boolean takePcOpen() {
        return pcOpenRequested.getAndSet(false);
    }

    public boolean usbAutoPrompt() { return usb != null && usb.autoPrompt(); }

    public void setUsbAutoPrompt(boolean enabled, Consumer<IOException> completion) {
        if (control == null) { completion.accept(new IOException("settings unavailable")); return; }
        control.setUsbAutoPrompt(enabled, error -> main.post(() -> completion.accept(error)));
    }

    /**
     * Going foreground and starting itself before adding means the new session keeps the service
     * alive after clients unbind.
     */
    void addSession(int rows, int columns) throws IOException {
        if (startupError != null) throw new IOException(startupError);
        beginForeground();
        startService(new Intent(this, TerminalService.class));
        registry.add(rows, columns);
    }

    void restartSession(String id, int rows, int columns) throws IOException {
        if (startupError != null) throw new IOException(startupError);
        beginForeground();
        startService(new Intent(this, TerminalService.class));
        registry.restart(id, rows, columns);
    }

    /**
     * The session is closed through its own entry. Watch then runs at once so the foreground drops
     * when this was the last running work.
     */
    void endSession(String id) {
        TerminalRegistry.Entry entry = registry == null ? null : registry.get(id);
        if (entry != null) entry.session.close();
        main.removeCallbacks(watch);
        main.post(watch);
    }

    public ClearMode clearMode() {
        // Falls back to STRICT clear mode when settings failed to load. Links, on the next lines,
        // default to enabled and key repeat to MEDIUM.
        return settings == null ? ClearMode.STRICT : settings.get();
    }

    public boolean settingsAvailable() {
        return control != null;
    }

    TerminalStorage storage() { return storage; }
    public boolean linksEnabled() { return links == null || links.get(); }
    TerminalRepeat.Speed repeatSpeed() {
        return repeat == null ? TerminalRepeat.Speed.MEDIUM : repeat.get();
    }

    void setRepeat(TerminalRepeat.Speed speed,
                   Consumer<IOException> completion) {
        if (control == null) { completion.accept(new IOException("settings unavailable")); return; }
        control.setRepeat(speed, error -> main.post(() -> completion.accept(error)));
    }

    public void setLinks(boolean enabled, Consumer<IOException> completion) {
        if (control == null) { completion.accept(new IOException("settings unavailable")); return; }
        control.setLinks(enabled, error -> main.post(() -> completion.accept(error)));
    }

    public TerminalExport.Job exportJob() { return exports == null ? null : exports.current(); }

    public TerminalExport.Job export(TerminalSession source,
                                     HistoryExport.Request request,
                                     Uri folder)
            throws HistoryExport.Failure {
        // The failure code plus number is the form HistoryExport.Failure takes here:
        // APP_NOT_RUNNING with 5 when exports was never built, SOURCE_CHANGED with 1 when the
        // session is no longer in the registry.
        if (exports == null) throw new HistoryExport.Failure("APP_NOT_RUNNING", 5);
        if (registry == null || !registry.contains(source)) {
            throw new HistoryExport.Failure("SOURCE_CHANGED", 1);
        }
        // A null folder passes a null destination to exports.start. The service then goes
        // foreground and restarts watch so it stays alive until the job reports done.
        TerminalExport.Job job = exports.start(source, request,
                folder == null ? null : exportDestinations.folder(folder));
        beginForeground();
        main.removeCallbacks(watch);
        main.post(watch);
        return job;
    }

    public void setClearMode(ClearMode mode, Consumer<IOException> completion) {
        if (control == null) { completion.accept(new IOException("settings unavailable")); return; }
        control.set(mode, error -> main.post(() -> completion.accept(error)));
    }

    public TerminalAppearance.State appearance() {
        return appearance == null ? TerminalAppearance.DEFAULT : appearance.get();
    }

    public void setStyle(TerminalAppearance.Style style,
                         Consumer<IOException> completion) {
        if (control == null) { completion.accept(new IOException("settings unavailable")); return; }
        control.setStyle(style, error -> main.post(() -> completion.accept(error)));
    }

    public void setFontSize(int size, Consumer<IOException> completion) {
        if (control == null) { completion.accept(new IOException("settings unavailable")); return; }
        control.setFontSize(size, error -> main.post(() -> completion.accept(error)));
    }

    public void setFont(TerminalAppearance.Font font,
                        Consumer<IOException> completion) {
        if (control == null) { completion.accept(new IOException("settings unavailable")); return; }
        control.setFont(font, error -> main.post(() -> completion.accept(error)));
    }

    public void setCursor(TerminalAppearance.Cursor cursor,
                          Consumer<IOException> completion) {
        if (control == null) { completion.accept(new IOException("settings unavailable")); return; }
        control.setCursor(cursor, error -> main.post(() -> completion.accept(error)));
    }

    void setFontSizeIfCurrent(TerminalAppearance.State expected, int size,
                              Consumer<IOException> completion) {
        if (control == null) { completion.accept(new IOException("settings unavailable")); return; }
        // The caller's expected appearance state is passed to control along with the new size, and
        // the outcome is posted to the main thread like the other setters.
        control.setFontSizeIfCurrent(expected, size,
                error -> main.post(() -> completion.accept(error)));
    }

    public void setOpacity(int opacity, Consumer<IOException> completion) {
        if (control == null) { completion.accept(new IOException("settings unavailable")); return; }
        control.setOpacity(opacity, error -> main.post(() -> completion.accept(error)));
    }

    public static boolean isFinished(TerminalSession session) {
        // Static so callers can check a session without holding the service; it delegates to
        // TerminalRegistry.finished.
        return TerminalRegistry.finished(session);
    }

    /**
     * Each call site removes pending copies before posting, so at most one watch is queued. While
     * the starter runs, a session runs or an export is unfinished, it checks again after 250 ms.
     * Otherwise it stops, so a finished export releases the foreground within about 250 ms.
     */
    private final Runnable watch = new Runnable() {
        @Override public void run() {
            if (starter != null && starter.state().running()
                    || registry != null && registry.hasRunning()
                    || exports != null && exports.current() != null && !exports.current().done) {
                main.postDelayed(this, 250);
            } else stopSessionForeground();
        }
    };

    private void beginForeground() {
        // Returning early while already in the foreground lets every entry point call this freely
        // without posting a second notification.
        if (foreground) return;
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null) throw new IllegalStateException("Missing launcher activity");
        // CLEAR_TOP with SINGLE_TOP makes tapping the notification return to an existing launcher
        // activity instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. FLAG_IMMUTABLE is
        // required for PendingIntents on recent Android versions.
        PendingIntent open = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getString(R.string.terminal_app_name))
                .setContentText(getString(R.string.terminal_notification_running))
                .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE).build();
        // From API 34 onward, startForeground must name a foreground service type, and this
        // service declares special use.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTIFICATION, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else startForeground(NOTIFICATION, notification);
        foreground = true;
    }

    private void stopSessionForeground() {
        // The notification is removed only if it was shown, but stopSelf always runs. Clients
        // still bound keep the service alive until they unbind.
        if (foreground) stopForeground(STOP_FOREGROUND_REMOVE);
        foreground = false;
        stopSelf();
    }

    @Override public void onDestroy() {
        // Watch is cancelled first so it cannot run against resources closed below. The starter,
        // registry, control and exports are then closed before the foreground is dropped.
        main.removeCallbacks(watch);
        if (starter != null) starter.close();
        if (registry != null) registry.close();
        if (control != null) control.close();
        if (exports != null) exports.close();
        stopSessionForeground();
        super.onDestroy();
    }
}
