/*
 * start registers a display listener and an HDMI audio plug receiver, both delivered on the main
 * thread, then checks presentation displays already attached; stop unregisters them and tears
 * down. A display is taken over from onDisplayAdded or, when the audio plug arrives later, from
 * evaluate, and both go through HdmiGate.confirmed. takeOver builds and shows the presentation,
 * copies in the active session's latest frame, dims the phone, shows the pad and starts Lock Task,
 * which pollPin confirms; teardown undoes each of these. Every state change is reported through
 * publish into the service's HdmiSettings, with the presentation's grid size when one is shown.
 */
package com.brivero.next.coreterminal;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Moves the terminal onto an external presentation display when one is confirmed as HDMI output.
 * A display is taken over only if it is presentation-capable, its name does not look virtual and an
 * HDMI audio plug has been reported. While it is shown the phone is dimmed and Lock Task is requested.
 */
final class HdmiController implements DisplayManager.DisplayListener {
    /**
     * Window brightness fractions for the phone: a little light while Lock Task is pending, lower
     * once it is confirmed.
     */
    private static final float DIM_BEFORE_PIN = 0.03f;
    private static final float DIM_AFTER_PIN = 0.01f;

    private final Activity activity;
    private final Supplier<TerminalService> service;
    private final HdmiPhonePad pad;
    private final TerminalScene.Actions actions;
    private final Runnable outputChanged;
    private final DisplayManager displays;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Consumer<TerminalScene> configureScene;

    /**
     * Non-null exactly while a display is taken over; active(), scene() and the frame methods key
     * off it.
     */
    private TerminalPresentation presentation;
    /**
     * Id of the taken-over display, or -1 when none, so onDisplayRemoved only reacts to that
     * display.
     */
    private int displayId = -1;
    private boolean watching;
    private boolean audioPlugged;
    private boolean lockTaskRequested;
    private boolean pinned;
    private boolean phoneDimmed;
    /**
     * Window brightness saved by the first dimPhone of a takeover; -1 is the platform's value for
     * no override.
     */
    private float previousBrightness = -1f;
    private String lastEvent = "";

    HdmiController(Activity activity, Supplier<TerminalService> service,
            HdmiPhonePad pad, TerminalScene.Actions actions,
            Runnable outputChanged, Consumer<TerminalScene> configureScene) {
        this.activity = activity;
        this.service = service;
        this.pad = pad;
        this.actions = actions;
        this.outputChanged = outputChanged;
        this.configureScene = configureScene;
        displays = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
    }

    boolean active() { return presentation != null; }
    TerminalScene scene() { return presentation == null ? null : presentation.scene; }

    void start() {
        // Repeated calls are ignored while already watching, which lets settingChanged call start
        // freely.
        if (watching) return;
        HdmiSettings hdmi = hdmi();
        if (hdmi == null || !hdmi.enabled()) {
            publish("disabled", "", "none", "", "");
            return;
        }
        watching = true;
        displays.registerDisplayListener(this, main);
        activity.registerReceiver(audioReceiver, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
        publish("watching", "", "none", "", "start");
        // Displays attached before the listener was registered raise no onDisplayAdded, so they
        // are checked here.
        for (Display display : displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION))
            onDisplayAdded(display.getDisplayId());
    }

    void stop() {
        if (!watching) return;
        watching = false;
        // Unregistering a receiver that is not registered throws; both failures are ignored so
        // teardown still runs.
        try { displays.unregisterDisplayListener(this); } catch (RuntimeException ignored) {}
        try { activity.unregisterReceiver(audioReceiver); } catch (IllegalArgumentException ignored) {}
        teardown("stop");
    }

    void settingChanged() {
        HdmiSettings hdmi = hdmi();
        if (hdmi != null && hdmi.enabled()) start();
        else if (watching) stop();
    }

    void onFrame(TerminalSession session, TerminalSession.Frame frame, boolean linksEnabled) {
        if (presentation == null) return;
        TerminalScene scene = presentation.scene;
        scene.setSession(session);
        scene.setFrame(frame);
        scene.terminal.setLinksEnabled(linksEnabled);
        scene.terminal.refreshHistory();
        scene.starterPanel.setVisibility(View.GONE);
        scene.extraKeys.setVisibility(View.VISIBLE);
        scene.tabs.setAvailable(true);
    }

    void setAppearance(TerminalAppearance.State appearance) {
        if (presentation != null) presentation.scene.setAppearance(appearance);
    }

    void refreshTabs(TerminalRegistry registry) {
        if (presentation != null && registry != null) presentation.scene.tabs.refresh(registry);
    }

    @Override public void onDisplayAdded(int id) {
        if (presentation != null) return;
        Display display = displays.getDisplay(id);
        if (display == null) return;
        boolean presentationCapable = false;
        // Presentation capability is checked by looking the id up in the presentation category
        // list.
        for (Display candidate : displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION))
            if (candidate.getDisplayId() == id) presentationCapable = true;
        String name = display.getName();
        // No earlier confirmation is passed, so a display that arrives before the audio plug is
        // reported as ambiguous and left for evaluate.
        if (HdmiGate.confirmed(presentationCapable, name, audioPlugged, false))
            takeOver(display);
        else publish("watching", name, "none", "ambiguous_display", "display_added:" + id);
    }

    @Override public void onDisplayRemoved(int id) {
        if (id == displayId) teardown("disconnected");
    }

    @Override public void onDisplayChanged(int id) {}

    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0, which counts as unplugged.
            audioPlugged = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 1;
            evaluate("audio_plug=" + audioPlugged);
        }
    };

    private void evaluate(String reason) {
        // Runs only when watching and no display is shown; every listed display is
        // presentation-capable, hence true, and the first that passes the gate is taken.
        if (presentation == null && watching) {
            for (Display display : displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION))
                if (HdmiGate.confirmed(true, display.getName(), audioPlugged, false)) {
                    takeOver(display);
                    return;
                }
            publish("watching", "", "none", reason, reason);
            return;
        }
    }

    private void takeOver(Display display) {
        // displayId and presentation are set before show so the geometry listener and
        // onDisplayRemoved already see this display.
        displayId = display.getDisplayId();
        presentation = new TerminalPresentation(activity, display, actions);
        configureScene.accept(presentation.scene);
        // Each grid resize on the external display re-reports output and republishes with the new
        // rows and columns.
        presentation.scene.terminal.setGeometryListener((rows, columns) -> {
            outputChanged.run();
            publish("active", displayName(), pinned ? "pinned" : "none", "presentation+audio_plug",
                    "geometry_changed");
        });
        try {
            presentation.show();
        } catch (WindowManager.InvalidDisplayException e) {
            // The display went away before the presentation could be shown; keep watching.
            presentation = null;
            displayId = -1;
            outputChanged.run();
            return;
        }
        // The service may be gone or have no active session; the scene is then shown without a
        // frame.
        TerminalService owner = service.get();
        if (owner != null && owner.registry() != null && owner.registry().active() != null) {
            presentation.scene.tabs.refresh(owner.registry());
            TerminalSession session = owner.registry().active().session;
            TerminalSession.Frame frame = session.latestFrame();
            if (frame != null) onFrame(session, frame, owner.linksEnabled());
        }
        outputChanged.run();
        presentation.scene.terminal.requestFocus();
        // The first dim uses DIM_BEFORE_PIN; pollPin lowers it to DIM_AFTER_PIN once Lock Task is
        // active.
        dimPhone(false);
        pad.setVisibility(View.VISIBLE);
        pad.setHint("");
        requestPin();
        publish("active", display.getName(), pinned ? "pinned" : "none", "presentation+audio_plug",
                "takeover:" + displayId);
    }

    private void teardown(String event) {
        TerminalPresentation local = presentation;
        // presentation is cleared before dismiss, so pollPin and the frame methods stop at once,
        // and a failing dismiss is ignored so cleanup continues.
        presentation = null;
        if (local != null) try { local.dismiss(); } catch (RuntimeException ignored) {}
        displayId = -1;
        // A requested pin the user may confirm after polling stopped is stopped too.
        if (pinned || lockTaskRequested) {
            try { activity.stopLockTask(); } catch (RuntimeException ignored) {}
            pinned = false;
        }
        lockTaskRequested = false;
        restorePhone();
        pad.setVisibility(View.GONE);
        outputChanged.run();
        if (local != null) local.scene.setSession(null);
        publish(watching ? "watching" : "disabled", "", "none", "", event);
    }

    private void requestPin() {
        // Guards against a second startLockTask while one is pending; if startLockTask throws, the
        // flag is reset so a later takeover can retry.
        if (lockTaskRequested) return;
        lockTaskRequested = true;
        try { activity.startLockTask(); }
        catch (RuntimeException ignored) { lockTaskRequested = false; return; }
        pollPin(0);
    }

    private void pollPin(int attempt) {
        // Polls at most 16 times, attempts 0 to 15, 300 ms apart, so it gives up about 4.5 s after
        // the request, or as soon as the presentation is gone.
        if (presentation == null || attempt > 15) return;
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        boolean active = manager != null
                && manager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
        if (active) {
            pinned = true;
            dimPhone(true);
            publish("active", displayName(), "pinned", "presentation+audio_plug", "pinned");
            return;
        }
        main.postDelayed(() -> pollPin(attempt + 1), 300L);
    }

    private String displayName() {
        // Reads the name live from the display, giving an empty string when none is held or it has
        // gone.
        Display display = displayId < 0 ? null : displays.getDisplay(displayId);
        return display == null ? "" : display.getName();
    }

    private void dimPhone(boolean afterPin) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Saves brightness only on the first dim, so the second call from pollPin does not
        // overwrite it with the dim value.
        if (!phoneDimmed) previousBrightness = attributes.screenBrightness;
        attributes.screenBrightness = afterPin ? DIM_AFTER_PIN : DIM_BEFORE_PIN;
        window.setAttributes(attributes);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        phoneDimmed = true;
    }

    private void restorePhone() {
        // Does nothing unless dimPhone ran, so previousBrightness is only put back when it was
        // saved.
        if (!phoneDimmed) return;
        Window window = activity.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.screenBrightness = previousBrightness;
        window.setAttributes(attributes);
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        phoneDimmed = false;
    }

    private void publish(String phase, String display, String protection, String evidence, String event) {
        lastEvent = event;
        HdmiSettings hdmi = hdmi();
        TerminalService owner = service.get();
        int rows = 0;
        int columns = 0;
        if (presentation != null) {
            rows = presentation.scene.terminal.rows();
            columns = presentation.scene.terminal.columns();
        }
        if (hdmi != null) hdmi.publish(new HdmiSettings.State(phase, display, protection, evidence, lastEvent, rows, columns));
    }

    /**
     * Null when the service is not available; start then treats HDMI as disabled and publish skips
     * reporting.
     */
    private HdmiSettings hdmi() {
        TerminalService owner = service.get();
        return owner == null ? null : owner.hdmi();
    }
}
