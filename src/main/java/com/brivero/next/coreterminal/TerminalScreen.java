/*
 * Hosts the terminal UI: it binds to TerminalService, attaches the service's active session to
 * either the phone scene or an external scene supplied by the HDMI controller, and drives
 * everything else from a loop re-posted on each animation frame. start() turns the screen active,
 * starts and binds the service, starts the HDMI controller and posts the loop; stop() clears
 * active first and then tears the same pieces down. Row and column counts flow from the view
 * geometry listener through TerminalOutputGeometry into ensureSession(), which is the single place
 * a session gets attached. The fields service, session, entry and shown are shared by the binding
 * callbacks, the frame loop and the panel callbacks, and most paths do nothing until start() has
 * run and the service is connected.
 */
package com.brivero.next.coreterminal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.input.InputManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.Toast;

import com.brivero.next.applock.AppLock;
import com.brivero.next.applock.AppLockSettingsActivity;
import com.brivero.next.networkbuilder.PcActivity;
import com.brivero.next.packages.StarterBootstrap;
import com.brivero.next.usbwriter.PcToolsActivity;
import com.brivero.next.usbwriter.PcToolsUpdates;
import com.brivero.next.usbwriter.UsbBlockDevice;
import com.brivero.next.usbwriter.UsbWriter;

import java.io.IOException;

/**
 * Terminal screen: wires the panels, scenes, HDMI controller and service
 * binding together and drives the per-frame refresh loop.
 */
public final class TerminalScreen extends LinearLayout implements InputManager.InputDeviceListener {
  /** History length at which closing or ending an idle session asks for confirmation. */
  static final long LONG_HISTORY_LINES = 200L;

  private final Activity activity;
  private final TerminalView terminal;
  private final TerminalScene scene;
  /**
   * The scene that currently holds the session and takes input: either the phone scene or
   * hdmiController.scene(); it is swapped only in refreshOutputGeometry().
   */
  private TerminalScene activeScene;
  private final HdmiPhonePad hdmiPad;
  private final HdmiController hdmiController;
  private final TerminalAboutPanel aboutPanel;
  private final AccountPanel accountPanel;
  private final TerminalSessionsPanel sessionsPanel;
  private final TerminalExportPanel exportPanel;
  private final TerminalStoragePanel storagePanel;
  private final TerminalSettingsPanel settingsPanel;
  private final TerminalAdvancedPanel advancedPanel;
  private final TerminalDialogs dialogs;
  private final TerminalFontResize fontResize;
  /**
   * Collects phone rows and columns from the geometry listener plus external ones, and its ready()
   * gates session creation and tab actions.
   */
  private final TerminalOutputGeometry geometry = new TerminalOutputGeometry();
  private final InputManager input;
  /**
   * Starts with no keyboard and no mouse until updateKeyboard() reads the real devices from
   * InputManager.
   */
  private TerminalInputDevices devices = new TerminalInputDevices(false, false);
  private final UsbPromptLauncher usbLauncher;
  /** Live-drag overrides; null mirrors the saved value again. */
  private Integer opacityPreview;
  private Integer fontSizePreview;

  private TerminalService service;
  /**
   * Copied from the geometry once it is ready; they stay zero before that, which makes
   * ensureSession() return early.
   */
  private int rows;
  private int columns;
  private TerminalSession session;
  /**
   * Registry entry of the attached session; the frame loop compares it with the registry's active
   * entry to notice a tab switched elsewhere, and detachSession() stores the view state into it.
   */
  private TerminalRegistry.Entry entry;
  /**
   * Last frame drawn on the phone scene, compared by identity; reset to null whenever the session
   * or scene changes so the next frame is drawn again.
   */
  private TerminalSession.Frame shown;
  /**
   * Remembers the last history error shown so each distinct message is toasted only once;
   * detachSession() clears it.
   */
  private String shownHistoryError;
  /**
   * Last appearance pushed to the scenes, previews included; refreshAppearance() skips work when
   * it is equal, and stop() nulls it so the next connection applies it again.
   */
  private TerminalAppearance.State shownAppearance;
  private Runnable readyListener;
  /**
   * True only when bindService() succeeded, so stop() never unbinds a connection that was not
   * made.
   */
  private boolean bound;
  /**
   * Set by start() and stop(); the binding callbacks, frame loop and panel suppliers check it so
   * late callbacks after stop() do nothing.
   */
  private boolean active;
  private boolean phoneLandscape;
  /**
   * Integer.MIN_VALUE equals no orientation constant, so the first applyOrientation() call always
   * compares against the activity's requested orientation.
   */
  private int lastRequestedOrientation = Integer.MIN_VALUE;
  /** Whether the keyboard is still to be shown once for the first session. */
  private boolean initialKeyboard = true;

  /**
   * Binds to the service; a connection delivered after stop() is ignored. Orientation and
   * appearance are applied before ensureSession() so the first session opens in the right layout.
   */
  private final ServiceConnection binding = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName name, IBinder binder) {
      if (!active) return;
      service = ((TerminalService.LocalBinder) binder).service();
      storagePanel.connected();
      applyOrientation();
      refreshAppearance();
      ensureSession();
    }

    // Detaches before clearing the service field, saving the entry's view state, then shows the
    // closed state on the active scene.
    @Override public void onServiceDisconnected(ComponentName name) {
      detachSession();
      service = null;
      activeScene.tabs.setAvailable(false);
      activeScene.stateText.setText(R.string.terminal_closed);
      activeScene.status.setVisibility(VISIBLE);
    }
  };

  /**
   * Runs once per animation frame: it re-posts itself at the end, so returning early when inactive
   * ends the loop, and stop() also removes it.
   */
  private final Runnable frames = new Runnable() {
    @Override public void run() {
      if (!active) return;
      if (service != null) {
        // Reattaches when no session is held, or when the registry's active entry is no longer the
        // attached entry, for example after a tab was picked in the sessions panel.
        if (session == null || service.registry() != null
            && service.registry().active() != entry) ensureSession();
        activeScene.tabs.refresh(service.registry());
        sessionsPanel.refresh();
      }
      hdmiController.settingChanged();
      applyOrientation();
      if (session != null) {
        TerminalSession.Frame frame = session.latestFrame();
        // The phone scene is drawn only while HDMI output is off, and only for a frame object not
        // drawn yet.
        if (!hdmiController.active() && frame != null && frame != shown) showFrame(frame);
        // The HDMI controller receives every available frame, whether or not it is active.
        if (frame != null) hdmiController.onFrame(
            session, frame, service != null && service.linksEnabled());
        if (!hdmiController.active()) terminal.refreshHistory();
        String history = session.historyError();
        // A new error string scrolls the input terminal to the bottom and toasts once; the same
        // string repeated on later frames is ignored.
        if (history != null && !history.equals(shownHistoryError)) {
          shownHistoryError = history;
          inputTerminal().historyBottom();
          Toast.makeText(getContext(), getContext().getString(
              R.string.terminal_history_failed, history), Toast.LENGTH_LONG).show();
        }
      }
      refreshAppearance();
      settingsPanel.refresh();
      advancedPanel.refresh();
      exportPanel.refresh();
      storagePanel.refresh();
      dialogs.refresh();
      usbLauncher.tick();
      if (service != null) hdmiController.refreshTabs(service.registry());
      // The take calls below are polled every frame; a true or non-null result opens the matching
      // screen for that one request.
      if (service != null && service.takeAccountOpen()) accountPanel.show();
      if (service != null && service.takePcOpen()) activity.startActivity(
          new Intent(activity, PcActivity.class));
      String tools = PcToolsUpdates.get(activity).takeOpen();
      if (tools != null) activity.startActivity(
          new Intent(activity, PcToolsActivity.class).putExtra("base", tools));
      String lock = AppLock.get(activity).takeRequest();
      if (lock != null) activity.startActivity(
          new Intent(activity, AppLockSettingsActivity.class).putExtra("action", lock));
      // Re-posting last means a panel refresh that throws stops the loop.
      postOnAnimation(this);
    }
  };

  /**
   * Panels get suppliers instead of the service itself, so they always read the current binding;
   * several suppliers return null while the screen is inactive.
   */
  public TerminalScreen(Activity activity) {
    super(activity);
    this.activity = activity;
    // Dialogs fall back to the default appearance while no service is bound.
    dialogs = new TerminalDialogs(() -> service == null
        ? TerminalAppearance.DEFAULT : service.appearance());
    advancedPanel = new TerminalAdvancedPanel(activity, () -> active ? service : null,
        dialogs, () -> { if (active && activeScene != null) inputTerminal().requestFocus(); });
    aboutPanel = new TerminalAboutPanel(activity, dialogs, this::ensureSession);
    aboutPanel.setAdvancedAction(advancedPanel::discover);
    accountPanel = new AccountPanel(activity, dialogs);
    sessionsPanel = new TerminalSessionsPanel(activity, () -> active ? service : null,
        dialogs, this::selectTab, id -> confirmEnd(id, true), id -> confirmEnd(id, false),
        this::ensureSession);
    storagePanel = new TerminalStoragePanel(activity, () -> service, dialogs);
    exportPanel = new TerminalExportPanel(activity, () -> service, () -> session, dialogs);
    settingsPanel = new TerminalSettingsPanel(activity, () -> service,
        exportPanel::show, this::showActions, dialogs,
        // Live opacity preview while the bar is dragged.
        opacity -> { opacityPreview = opacity; refreshAppearance(); });
    settingsPanel.setStorageAction(storagePanel::show);
    settingsPanel.setAboutAction(aboutPanel::show);
    settingsPanel.setAccountAction(accountPanel::show);
    settingsPanel.setSessionsAction(sessionsPanel::show);
    advancedPanel.setPcAction(() -> activity.startActivity(
        new Intent(activity, PcActivity.class)));
    // Gives the USB prompt launcher read access to the service and the current size, and a way to
    // select the tab it opens.
    usbLauncher = new UsbPromptLauncher(new UsbPromptLauncher.Host() {
      @Override public TerminalService service() { return active ? service : null; }
      @Override public int rows() { return rows; }
      @Override public int columns() { return columns; }
      @Override public void select(String id) { selectTab(id); }
      @Override public void notify(int message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
      }
    });
    // Passes no device id and false, unlike handleIntent(), which passes the attached device's id
    // and true.
    settingsPanel.setUsbAction(() -> usbLauncher.request(null, false));
    // One action set shared by the phone scene and the HDMI controller, so both route tabs,
    // settings and restarts through this screen.
    TerminalScene.Actions sceneActions = new TerminalScene.Actions() {
      @Override public void select(String id) { selectTab(id); }
      @Override public void close(String id) { sessionsPanel.actions(id); }
      @Override public void sessions() { sessionsPanel.show(); }
      @Override public void add() { addTab(); }
      @Override public void settings() { settingsPanel.show(); }
      @Override public void desktopActions() { showActions(); }
      @Override public void restart() { restartSession(); }
      @Override public void retryStarter() {
        if (service != null) service.retryStarter();
      }
      // A link with no handling activity, or one refused by the system, shows a toast instead of
      // throwing.
      @Override public void openLink(String url) {
        try {
          activity.startActivity(new Intent(
              Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException | SecurityException exception) {
          Toast.makeText(activity, R.string.terminal_action_unavailable,
              Toast.LENGTH_LONG).show();
        }
      }
    };
    input = activity.getSystemService(InputManager.class);
    setOrientation(VERTICAL);
    setBackgroundColor(Color.TRANSPARENT);
    scene = new TerminalScene(activity, sceneActions);
    activeScene = scene;
    terminal = scene.terminal;
    terminal.setAdvancedAction(advancedPanel::discover);
    addView(scene, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    // Phone pad for the HDMI mode; the controller decides when it is shown.
    hdmiPad = new HdmiPhonePad(activity);
    hdmiPad.setVisibility(GONE);
    // Added to the phone scene's area with full size, stacked over its existing content there.
    scene.area.addView(hdmiPad, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // The controller calls back into refreshOutputGeometry() when the output changes and
    // configureExternalScene() for each external scene it builds.
    hdmiController = new HdmiController(activity, () -> service, hdmiPad, sceneActions,
        this::refreshOutputGeometry, this::configureExternalScene);
    fontResize = new TerminalFontResize(new TerminalFontResize.Host() {
      // Null unless the screen is active, bound and the service reports settings available, which
      // the resize helper can use to disable resizing.
      @Override public TerminalAppearance.State current() {
        return active && service != null && service.settingsAvailable()
            ? service.appearance() : null;
      }

      // A null size ends the preview: the badge hides and the saved size applies again on the next
      // refreshAppearance().
      @Override public void preview(Integer size) {
        fontSizePreview = size;
        activeScene.fontSizeBadge.setVisibility(size == null ? GONE : VISIBLE);
        if (size != null) activeScene.fontSizeBadge.setText(getContext().getString(
            R.string.terminal_font_size_value, size));
        refreshAppearance();
      }

      // The save only takes effect if the stored appearance still equals expected; without a
      // service the completion fails at once with an IOException.
      @Override public void save(TerminalAppearance.State expected, int size,
          java.util.function.Consumer<java.io.IOException> completion) {
        if (service == null) completion.accept(new java.io.IOException("settings unavailable"));
        else service.setFontSizeIfCurrent(expected, size, completion);
      }

      @Override public void failed() {
        if (active) Toast.makeText(activity, R.string.terminal_settings_failed,
            Toast.LENGTH_LONG).show();
      }
    });
    terminal.setFontResize(fontResize);
    // Phone size changes go into the geometry first, then refreshOutputGeometry() decides whether
    // they are the sizes in use.
    terminal.setGeometryListener((nextRows, nextColumns) -> {
      geometry.phone(nextRows, nextColumns);
      refreshOutputGeometry();
    });
  }

  public void setReadyListener(Runnable listener) { readyListener = listener; }

  /**
   * Uses the appearance last shown, previews included, so a new external scene matches the phone;
   * before any is shown it gets the default.
   */
  private void configureExternalScene(TerminalScene external) {
    external.terminal.setFontResize(fontResize);
    external.terminal.setHardwareKeyboard(true);
    TerminalAppearance.State appearance = shownAppearance;
    external.setAppearance(appearance == null ? TerminalAppearance.DEFAULT : appearance);
  }

  private TerminalView inputTerminal() { return activeScene.terminal; }

  /**
   * Moves the session to whichever scene should show it, then adopts that scene's size. On a scene
   * swap the old view state is saved and restored on the new scene, and shown is reset so the loop
   * redraws. Example: phone 40x80 and an external scene of 50x160 appears; columns change from 80
   * to 160, so selection closes, rows and columns become 50 and 160, and ensureSession() runs with
   * them.
   */
  private void refreshOutputGeometry() {
    TerminalScene external = hdmiController.scene();
    TerminalScene next = external == null ? scene : external;
    if (activeScene != next) {
      TerminalViewState state = activeScene.terminal.saveState();
      activeScene.setSession(null);
      activeScene = next;
      shown = null;
      if (session != null) {
        next.setSession(session);
        TerminalSession.Frame frame = session.latestFrame();
        if (frame != null) activeScene.setFrame(frame);
        activeScene.terminal.restoreState(state);
      }
    }
    geometry.useExternal(external != null);
    if (external != null) {
      geometry.external(external.terminal.rows(), external.terminal.columns());
    }
    // Nothing is adopted until the geometry has sizes to report.
    if (!geometry.ready()) return;
    if (columns != geometry.columns()) closeSelection(false);
    rows = geometry.rows();
    columns = geometry.columns();
    ensureSession();
    publishDisplayState();
  }

  /**
   * Calling it twice is harmless. The service is started in the foreground before binding so it
   * keeps running when unbound; a failed bind or a thrown exception is shown as an error instead
   * of crashing.
   */
  public void start() {
    if (active) return;
    active = true;
    input.registerInputDeviceListener(this, new Handler(Looper.getMainLooper()));
    updateKeyboard();
    Intent intent = new Intent(activity, TerminalService.class);
    try {
      activity.startForegroundService(intent);
      bound = activity.bindService(intent, binding, Context.BIND_AUTO_CREATE);
      if (!bound) showError(getContext().getString(R.string.terminal_control_unavailable));
    } catch (RuntimeException exception) {
      showError(exception.getMessage());
    }
    hdmiController.start();
    postOnAnimation(frames);
    aboutPanel.welcome();
    // Focus is requested only when the welcome is not pending and a session is already attached.
    if (!aboutPanel.pending() && session != null) inputTerminal().requestFocus();
  }

  /**
   * active is cleared first so callbacks already queued stop early; the session is detached before
   * unbinding so its view state is saved while the scene still holds it.
   */
  public void stop() {
    active = false;
    scene.setPointerEnabled(false);
    hdmiController.stop();
    closeSelection(false);
    fontResize.end(true);
    fontSizePreview = null;
    scene.fontSizeBadge.setVisibility(GONE);
    removeCallbacks(frames);
    usbLauncher.clear();
    settingsPanel.stop();
    advancedPanel.stop();
    accountPanel.stop();
    exportPanel.stop();
    storagePanel.stop();
    aboutPanel.stop();
    dialogs.stop();
    input.unregisterInputDeviceListener(this);
    detachSession();
    if (bound) {
      activity.unbindService(binding);
      bound = false;
    }
    service = null;
    shownAppearance = null;
    scene.tabs.setAvailable(false);
  }

  /** Offers the account panel once the notification prompt is done. */
  public void afterNotificationsPrompt() {
    if (active) accountPanel.proposeOnce();
  }

  /**
   * A VIEW intent that the account panel accepts as its sign-in return is consumed there;
   * otherwise only a USB attach for a writable device, with automatic prompts on, opens the USB
   * prompt.
   */
  public void handleIntent(Intent intent) {
    if (intent == null) return;
    if (Intent.ACTION_VIEW.equals(intent.getAction())
        && accountPanel.oauth(intent.getData())) return;
    if (!UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) return;
    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    if (device != null && UsbBlockDevice.isWritable(device)
        && UsbWriter.get(activity).autoPrompt()) {
      usbLauncher.request(device.getDeviceId(), true);
    }
  }

  /**
   * The storage panel is asked first; the export panel sees the result only if storage did not
   * claim it.
   */
  public boolean activityResult(int requestCode, int resultCode, Intent data) {
    return storagePanel.result(requestCode) || exportPanel.activityResult(requestCode, resultCode, data);
  }

  public boolean permissionResult(int requestCode, int[] grants) {
    return storagePanel.result(requestCode) || exportPanel.permissionResult(requestCode, grants);
  }

  /**
   * The session is told it has focus only while the screen is active; on gaining focus the
   * keyboard state and window mode are refreshed.
   */
  public void windowFocus(boolean focused) {
    if (session != null) session.setFocused(active && focused);
    if (focused) {
      updateKeyboard();
      TerminalWindowMode.apply(activity.getWindow(), phoneLandscape);
      // Show the keyboard once for the first session, if still pending.
      showInitialKeyboard();
    }
  }

  /**
   * Attaches the service's current session to the active scene. It waits for a connected service,
   * a ready geometry, non-zero size, a ready starter and no pending welcome. A null session from
   * the service means no sessions exist: the empty view is shown and any attached session is
   * detached.
   */
  private void ensureSession() {
    if (!active || service == null || !geometry.ready() || rows == 0 || columns == 0) return;
    StarterBootstrap.State state = service.starterState();
    activeScene.starterPanel.refresh(state);
    boolean waitingForStarter = (state != null && !state.ready()) || aboutPanel.pending();
    if (waitingForStarter) return;
    try {
      TerminalSession next = service.ensureSession(rows, columns);
      // True when the empty view was not showing before, so the keyboard is hidden only on the
      // switch into the empty state.
      boolean wasEmpty = activeScene.emptySessions.getVisibility() != VISIBLE;
      activeScene.emptySessions.setVisibility(next == null ? VISIBLE : GONE);
      activeScene.terminal.setVisibility(next == null ? INVISIBLE : VISIBLE);
      activeScene.tabs.setAvailable(true);
      activeScene.tabs.refresh(service.registry());
      if (next == null) {
        if (session != null) detachSession();
        activeScene.starterPanel.setVisibility(GONE);
        activeScene.extraKeys.setVisibility(GONE);
        activeScene.status.setVisibility(GONE);
        if (wasEmpty) inputTerminal().hideKeyboard();
        return;
      }
      // A different session: the old one is detached first so its own entry saves its view state,
      // then entry is set before its saved state is restored.
      if (session != next) {
        detachSession();
        entry = service.registry().active();
        session = next;
        activeScene.setSession(next);
        shown = null;
        activeScene.status.setVisibility(GONE);
        TerminalSession.Frame frame = next.latestFrame();
        if (frame != null) {
          activeScene.setFrame(frame);
          // Only a frame drawn on the phone scene counts as shown.
          if (activeScene == scene) shown = frame;
        }
        inputTerminal().restoreState(entry.viewState);
        inputTerminal().requestFocus();
      }
      activeScene.starterPanel.setVisibility(GONE);
      activeScene.extraKeys.setVisibility(VISIBLE);
      activeScene.tabs.setAvailable(true);
      activeScene.tabs.refresh(service.registry());
      session.setVisible(true);
      session.setFocused(hasWindowFocus());
      showInitialKeyboard();
      // The listener is cleared before it runs, so it fires at most once even if it causes another
      // ensureSession().
      if (readyListener != null) {
        Runnable listener = readyListener;
        readyListener = null;
        listener.run();
      }
    } catch (IOException | RuntimeException | LinkageError exception) {
      showError(exception.getMessage());
    }
  }

  /**
   * Draws only on the phone scene; the loop calls it just while HDMI output is off.
   */
  private void showFrame(TerminalSession.Frame frame) {
    shown = frame;
    scene.setFrame(frame);
  }

  /**
   * Shows the soft keyboard once, for the first session, unless a hardware
   * keyboard, phone landscape or the HDMI mode makes it unneeded.
   */
  private void showInitialKeyboard() {
    if (!initialKeyboard || !active || session == null || aboutPanel.pending()
        || !hasWindowFocus()) return;
    // Cleared before the device checks, so the decision is made once even when no keyboard is
    // shown; posting delays showKeyboard until the current message is done.
    initialKeyboard = false;
    if (devices.keyboard || phoneLandscape || hdmiController.active()) return;
    terminal.post(terminal::showKeyboard);
  }

  /**
   * Saves the view state while the scene still holds the session, then hides and unfocuses the
   * session before clearing the fields.
   */
  private void detachSession() {
    closeSelection(false);
    fontResize.end(true);
    if (entry != null) entry.viewState = inputTerminal().saveState();
    if (session != null) {
      session.setVisible(false);
      session.setFocused(false);
    }
    session = null;
    entry = null;
    activeScene.setSession(null);
    shown = null;
    shownHistoryError = null;
  }

  /**
   * Offers the new-session button only when the attached session has finished.
   */
  private void showError(String message) {
    activeScene.starterPanel.setVisibility(GONE);
    activeScene.stateText.setText(getContext().getString(R.string.terminal_failed, message));
    activeScene.status.setVisibility(VISIBLE);
    activeScene.newSession.setVisibility(service != null && session != null
        && TerminalService.isFinished(session) ? VISIBLE : GONE);
  }

  /**
   * Any active font resize ends first; an unknown id, or a missing service or registry, leaves the
   * current tab unchanged.
   */
  private void selectTab(String id) {
    fontResize.end(true);
    if (service == null || service.registry() == null || !service.registry().select(id)) return;
    ensureSession();
    inputTerminal().requestFocus();
  }

  private void addTab() {
    // Needs at least one row and one column, because the new session is created with the current
    // size.
    if (service == null || !geometry.ready() || rows < 1 || columns < 1) return;
    fontResize.end(true);
    try {
      service.addSession(rows, columns);
      ensureSession();
      inputTerminal().requestFocus();
    } catch (IOException | RuntimeException | LinkageError exception) {
      showError(exception.getMessage());
    }
  }

  private void restartSession() {
    // Restarts the attached entry by id at the current size; nothing happens without an attached
    // entry.
    if (service == null || !geometry.ready() || entry == null) return;
    fontResize.end(true);
    try {
      service.restartSession(entry.id, rows, columns);
      ensureSession();
      inputTerminal().requestFocus();
    } catch (IOException | RuntimeException | LinkageError exception) {
      showError(exception.getMessage());
    }
  }

  /**
   * Ends a session or closes its tab, asking first unless little would be lost. Closing the last
   * remaining tab is refused with a toast. A finished session, or an idle prompt with under
   * LONG_HISTORY_LINES lines, ends at once; otherwise a dialog offers cancel, export or end.
   */
  private void confirmEnd(String id, boolean closeTab) {
    if (service == null || service.registry() == null) return;
    TerminalRegistry.Entry target = service.registry().get(id);
    if (target == null) return;
    if (closeTab && service.registry().entries().size() <= 1) {
      // The last tab cannot be closed.
      Toast.makeText(getContext(), R.string.terminal_tab_last, Toast.LENGTH_SHORT).show();
      return;
    }
    Runnable end = () -> {
      // Checked again when it runs, since the dialog may be answered after the tab was removed or
      // replaced.
      if (service == null || service.registry().get(id) != target) return;
      fontResize.end(true);
      if (closeTab) service.registry().remove(id);
      else service.endSession(id);
      ensureSession();
    };
    TerminalSession.Frame frame = target.session.latestFrame();
    // History lines plus the rows used on screen.
    long liveHistory = frame == null ? 0 : Math.max(0, frame.history.end - frame.history.first)
        + (frame.cells == null ? 0 : frame.cells.usedRows());
    boolean idlePrompt = frame != null && UsbPromptLauncher.promptIdle(frame);
    if (TerminalService.isFinished(target.session)
        || (idlePrompt && liveHistory < LONG_HISTORY_LINES)) {
      end.run();
      return;
    }
    Context context = getContext();
    String message = idlePrompt
        ? context.getString(R.string.terminal_tab_close_history, liveHistory)
        : context.getString(R.string.terminal_tab_close_message, liveHistory);
    dialogs.show(new AlertDialog.Builder(activity)
        .setTitle(closeTab ? R.string.terminal_tab_close : R.string.terminal_end)
        .setMessage(message)
        .setNegativeButton(android.R.string.cancel, null)
        .setNeutralButton(R.string.terminal_export, (dialog, ignored) -> {
          // Selects the tab first so the export panel reads the session being closed.
          selectTab(id);
          exportPanel.show();
        })
        .setPositiveButton(closeTab
            ? R.string.terminal_tab_close : R.string.terminal_end, (dialog, ignored) -> end.run())
        .create());
  }

  private void showActions() {
    // Close any text selection before the actions dialog opens.
    closeSelection(true);
    if (session == null) return;
    // The id is captured now, so the actions below target this session even if the tab changes
    // while the dialog is open.
    String id = session.id();
    TerminalView target = inputTerminal();
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(16), dp(4), dp(16), dp(8));
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(content);
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(R.string.terminal_desktop_actions).setView(scroll)
        .setNegativeButton(android.R.string.cancel, null)
        .create();
    action(content, dialog, R.string.terminal_keyboard, target::showKeyboard);
    action(content, dialog, R.string.terminal_paste, target::pasteClipboard);
    action(content, dialog, R.string.terminal_copy, target::copyVisibleScreen);
    action(content, dialog, R.string.terminal_history_top, () -> target.historyGo(1L));
    action(content, dialog, R.string.terminal_history_goto, this::showHistoryGoto);
    action(content, dialog, R.string.terminal_history_bottom, target::historyBottom);
    Switch stay = new Switch(activity);
    stay.setText(R.string.terminal_history_stay);
    stay.setChecked(target.stay());
    stay.setMinHeight(dp(48));
    stay.setOnCheckedChangeListener((ignored, enabled) -> target.setStay(enabled));
    content.addView(stay);
    action(content, dialog, R.string.terminal_export, exportPanel::show);
    action(content, dialog, R.string.terminal_sessions, sessionsPanel::show);
    action(content, dialog, R.string.terminal_session_actions, () -> sessionsPanel.actions(id));
    // Ending is disabled when the session has already finished.
    action(content, dialog, R.string.terminal_end, () -> confirmEnd(id, false))
        .setEnabled(!TerminalService.isFinished(this.session));
    action(content, dialog, R.string.terminal_tab_close, () -> confirmEnd(id, true));
    dialogs.show(dialog);
  }

  /**
   * Adds a full-width button to the dialog content that dismisses the dialog before running its
   * action.
   */
  private Button action(LinearLayout content, AlertDialog dialog, int label, Runnable action) {
    Button button = new Button(activity);
    button.setText(label);
    button.setMinHeight(dp(48));
    button.setOnClickListener(ignored -> {
      dialog.dismiss();
      action.run();
    });
    content.addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    return button;
  }

  /**
   * Builds the appearance from the service, lays the live opacity and font previews over it, and
   * pushes it to both scenes only when it differs from the last one shown; selection is closed
   * before a changed appearance is applied.
   */
  private void refreshAppearance() {
    if (service == null) return;
    scene.extraKeys.setRepeatSpeed(service.repeatSpeed());
    if (hdmiController.scene() != null) {
      hdmiController.scene().extraKeys.setRepeatSpeed(service.repeatSpeed());
    }
    terminal.setLinksEnabled(service.linksEnabled());
    TerminalAppearance.State appearance = service.appearance();
    fontResize.refresh();
    if (opacityPreview != null) appearance = appearance.withOpacity(opacityPreview);
    if (fontSizePreview != null) appearance = appearance.withFontSize(fontSizePreview);
    if (appearance.equals(shownAppearance)) return;
    closeSelection(true);
    shownAppearance = appearance;
    scene.setAppearance(appearance);
    hdmiController.setAppearance(appearance);
  }

  /**
   * The OK listener is set in the show callback so invalid input keeps the dialog open with an
   * error. Signed numbers parse; zero or non-numeric text is rejected, and the actions menu uses 1
   * for the top of history.
   */
  private void showHistoryGoto() {
    android.widget.EditText value = new android.widget.EditText(getContext());
    value.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
        | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED);
    value.setSingleLine(true);
    value.setHint(R.string.terminal_history_goto_hint);
    AlertDialog dialog = new AlertDialog.Builder(getContext())
        .setTitle(R.string.terminal_history_goto).setView(value)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(android.R.string.ok, null)
        .create();
    dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(action -> {
          try {
            long line = Long.parseLong(value.getText().toString().trim());
            if (line == 0) throw new NumberFormatException();
            inputTerminal().historyGo(line);
            dialog.dismiss();
          } catch (NumberFormatException exception) {
            value.setError(getContext().getString(R.string.terminal_history_goto_hint));
          }
        }));
    dialogs.show(dialog);
  }

  /** Release mobile text selection on every scene that may currently draw it. */
  private void closeSelection(boolean completely) {
    scene.closeSelection(completely);
    TerminalScene external = hdmiController.scene();
    if (external != null) external.closeSelection(completely);
  }

  public boolean back() {
    TerminalScene external = hdmiController.scene();
    // The external scene is tried first; when it closes a selection the phone scene is left as it
    // is.
    return external != null && external.closeSelection(true) || scene.closeSelection(true);
  }

  /**
   * Rereads keyboard and mouse presence; it runs from start(), window focus and every input device
   * change.
   */
  public void updateKeyboard() {
    devices = TerminalInputDevices.read(input);
    applyOrientation();
    publishDisplayState();
  }

  /**
   * Chooses landscape from the saved mode, keyboard presence and HDMI output, sets the keyboard
   * policy and pointer, and requests the matching orientation.
   */
  private void applyOrientation() {
    if (service == null) return;
    TerminalModes.State modes = service.modes();
    TerminalLandscape.Mode mode = modes == null ? TerminalLandscape.Mode.AUTO : modes.landscape;
    boolean external = hdmiController.active();
    boolean landscape = TerminalLandscape
        .landscape(mode, devices.keyboard, external);
    terminal.setKeyboardPolicy(
        devices.keyboard,
        !external && (mode == TerminalLandscape.Mode.ON || !devices.keyboard));
    int requested = landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    // Landscape layout changes run only on a real change; entering landscape hides the soft
    // keyboard.
    if (phoneLandscape != landscape) {
      phoneLandscape = landscape;
      scene.setLandscape(landscape);
      if (landscape) terminal.hideKeyboard();
      TerminalWindowMode.apply(activity.getWindow(), landscape);
    }
    scene.setPointerEnabled(active && landscape && devices.mouse);
    // The activity is asked to change orientation only when the wanted value changed since last
    // time and differs from what it already requests, so per-frame calls do not keep setting it.
    if (lastRequestedOrientation != requested) {
      if (activity.getRequestedOrientation() != requested) {
        activity.setRequestedOrientation(requested);
      }
      lastRequestedOrientation = requested;
    }
    publishDisplayState();
  }

  /**
   * Reports input devices, actual orientation, scene pixel size, phone terminal size and HDMI
   * state to the service's landscape state; it does nothing without one.
   */
  private void publishDisplayState() {
    if (service == null || service.landscape() == null) return;
    boolean landscape = getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_LANDSCAPE;
    service.landscape().publish(devices.keyboard, devices.mouse, landscape, scene.getWidth(),
        scene.getHeight(), terminal.rows(), terminal.columns(),
        hdmiController.active());
  }

  @Override public void onInputDeviceAdded(int deviceId) { updateKeyboard(); }
  @Override public void onInputDeviceRemoved(int deviceId) { updateKeyboard(); }
  @Override public void onInputDeviceChanged(int deviceId) { updateKeyboard(); }

  private int dp(int value) { return TerminalWidgets.dp(this, value); }
}
