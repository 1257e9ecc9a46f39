package com.brivero.next.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.brivero.next.MainActivity;
import com.brivero.next.account.BriveroAccount;
import com.brivero.next.applock.AppLock;
import com.brivero.next.coreterminal.HostTerminal;
import com.brivero.next.coreterminal.TerminalService;
import com.brivero.next.coreterminal.TerminalSession;
import com.brivero.next.coreterminal.TerminalView;
import com.brivero.next.usbwriter.PcToolsUpdates;
import com.brivero.next.usbwriter.UsbWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Android host under Robolectric (not app code): does what the device does for
 * the app and no more. It sets the native library folder, creates the app's services when they are
 * bound or started, creates the app's activities when they are started, keeps other apps' intents
 * (a browser's, for example) in {@link #external}, runs the main looper's frames, and reads what
 * the window shows.
 */
public final class AppHost {
    public final Application app;
    public final List<Intent> external = new ArrayList<>();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** The folder the user picks whenever the app opens the folder picker (null: none is picked). */
    public Uri pickedTree;
    private final Set<ShadowActivity.PermissionsRequest> answered =
            Collections.newSetFromMap(new IdentityHashMap<>());

    public AppHost() {
        app = RuntimeEnvironment.getApplication();
        // The app starts in a new process: its per-process singletons of an earlier run (the same
        // Robolectric sandbox keeps static fields from test to test) are not there yet.
        for (Class<?> type : new Class<?>[] {BriveroAccount.class, AppLock.class, PcToolsUpdates.class,
                UsbWriter.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        app.getApplicationInfo().nativeLibraryDir =
                new File(System.getProperty("brivero.native", "target/native")).getAbsolutePath();
        // The device knows which package runs under the app's uid (storage access asks),
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        // and has its shared storage mounted.
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Its Downloads collection is served by the media provider.
        MediaDownloads.register();
        // Frames come from the display's vsync, one every 16 ms of the main looper's clock.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        bindable(TerminalService.class);
    }

    /** Creates the service now and hands its binder to whoever binds it, as Android would. */
    public <T extends Service> T bindable(Class<T> type) {
        T service = service(type);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, type), service.onBind(new Intent(app, type)));
        return service;
    }

    /** The app's service of that class, created once. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, key -> Robolectric.buildService(type).create().get());
    }

    /**
     * Plugs in an input device (a keyboard, a mouse): the input manager lists it and, as the
     * device's input service does, tells the app's device listeners (Robolectric's shadow only
     * lists it).
     */
    public void plug(InputDevice device) {
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(device);
        // 1 is the listeners' "device added" message.
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(),
                "sendMessageToInputDeviceListenersLocked",
                ClassParameter.from(int.class, 1), ClassParameter.from(int.class, device.getId()));
        pump(100);
    }

    /** The launcher's start of MainActivity. */
    public MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public MainActivity launch(Intent intent) {
        intent.setComponent(new ComponentName(app, MainActivity.class));
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        activities.add(controller);
        pump(200);
        // The device gives the started activity's window the input focus (once it is attached).
        controller.windowFocusChanged(true);
        return controller.get();
    }

    /** The launcher's start, the welcome's Start pressed, until the first shell shows its prompt. */
    public MainActivity startShell() {
        MainActivity activity = launch();
        if (!press(app.getString(com.brivero.next.coreterminal.R.string.terminal_about_start))
                || !until(() -> session() != null && HostTerminal.screen(session()).contains("Brivero $"), 60_000)) {
            throw new AssertionError("no shell prompt after the welcome: " + describe());
        }
        return activity;
    }

    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    public TerminalService terminalService() {
        return service(TerminalService.class);
    }

    public TerminalSession session() {
        return HostTerminal.active(terminalService());
    }

    /** Runs the app for about that many milliseconds of frames, letting its threads work. */
    public void pump(long millis) {
        long end = System.nanoTime() + millis * 1_000_000L;
        do step(); while (System.nanoTime() < end);
    }

    /** Runs frames until the condition holds; false when it did not within the time. */
    public boolean until(BooleanSupplier condition, long millis) {
        long end = System.nanoTime() + millis * 1_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            step();
        }
        return true;
    }

    private void step() {
        deliverStarts();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        try {
            Thread.sleep(4);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void deliverStarts() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = ownClass(started);
            if (type == null) continue;
            Service service = service((Class<Service>) type);
            service.onStartCommand(started, 0, 1);
        }
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            Class<?> type = ownClass(started);
            if (pickedTree != null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(started.getAction())) {
                DocumentsTree.answerPick(top(), pickedTree);
                continue;
            }
            if (type == null || !Activity.class.isAssignableFrom(type)) {
                external.add(started);
                continue;
            }
            if (type == MainActivity.class && !activities.isEmpty()) {
                activities.get(0).newIntent(started);
                continue;
            }
            activities.add(Robolectric.buildActivity((Class) type, started).setup());
        }
        for (int index = activities.size() - 1; index > 0; index--) {
            ActivityController<? extends Activity> controller = activities.get(index);
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                activities.remove(index);
                activities.get(index - 1).get().onWindowFocusChanged(true);
            }
        }
    }

    private Class<?> ownClass(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) return null;
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException unknown) {
            // An activity-alias of the manifest starts its target activity.
            try {
                String target = app.getPackageManager().getActivityInfo(component, 0).targetActivity;
                return target == null ? null : Class.forName(target);
            } catch (PackageManager.NameNotFoundException | ClassNotFoundException none) {
                return null;
            }
        }
    }

    /** The permissions the top activity asks for and the user has not answered yet, or null. */
    public String[] pendingPermissions() {
        ShadowActivity.PermissionsRequest request = top() == null ? null : shadowOf(top()).getLastRequestedPermission();
        return request == null || answered.contains(request) ? null : request.requestedPermissions;
    }

    /** The user's answer to the system's permission prompt. */
    public void answerPermissions(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        answered.add(request);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) shadowOf(app).grantPermissions(request.requestedPermissions);
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        pump(50);
    }

    /** Dialogs showing now over the top activity, the newest last. */
    public List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && (!(owner instanceof Activity) || owner == top())) shown.add(dialog);
        }
        return shown;
    }

    /** The visible text views of a tree, empty ones included. */
    private static List<TextView> all(View view) {
        List<TextView> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) found.addAll(all(group.getChildAt(index)));
        }
        return found;
    }

    /** The visible texts of a view tree, in drawing order. */
    public static List<TextView> texts(View root) {
        List<TextView> found = new ArrayList<>();
        collect(root, found);
        return found;
    }

    private static void collect(View view, List<TextView> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && (view instanceof EditText || ((TextView) view).getText().length() > 0)) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), found);
        }
    }

    /** What the window shows: the top activity's texts and terminal screen, then each dialog. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        Activity top = top();
        if (top != null) {
            View content = top.getWindow().getDecorView();
            TerminalView terminal = find(content, TerminalView.class);
            if (terminal != null && terminal.isShown() && session() != null) {
                out.append(HostTerminal.screen(session()));
            }
            line(out, texts(content));
        }
        String[] permissions = pendingPermissions();
        if (permissions != null) {
            out.append("--- permission\n[").append(String.join(", ", permissions))
                    .append("]\n<Allow>\n<Don't allow>\n");
        }
        for (Dialog dialog : dialogs()) {
            out.append("--- dialog\n");
            line(out, texts(dialog.getWindow().getDecorView()));
        }
        return out.toString();
    }

    /** One text a line: a button's as {@code <text>}, any other as {@code [text]}. */
    private static void line(StringBuilder out, List<TextView> texts) {
        for (TextView text : texts) {
            if (text instanceof EditText) {
                boolean empty = text.getText().length() == 0;
                out.append('{').append(empty && text.getHint() != null ? text.getHint() : text.getText()).append("}\n");
                continue;
            }
            out.append(text.isClickable() ? "<" : "[").append(text.getText())
                    .append(text.isClickable() ? ">" : "]").append('\n');
        }
    }

    /** Presses the shown button (in the newest dialog first) with that text; false when none. */
    public boolean press(String label) {
        if (pendingPermissions() != null && (label.equals("Allow") || label.equals("Don't allow"))) {
            answerPermissions(label.equals("Allow"));
            return true;
        }
        List<View> roots = new ArrayList<>();
        List<Dialog> shown = dialogs();
        for (int index = shown.size() - 1; index >= 0; index--) roots.add(shown.get(index).getWindow().getDecorView());
        if (top() != null) roots.add(top().getWindow().getDecorView());
        for (View root : roots) {
            for (TextView text : texts(root)) {
                if (!(text instanceof EditText) && text.isClickable() && text.isEnabled()
                        && label.contentEquals(text.getText())) {
                    text.performClick();
                    pump(50);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fills a field with the line: the focused (else the first empty) shown field of the newest
     * dialog, else of the top screen (the terminal has none), moving on to the next field. False
     * when none takes it.
     */
    public boolean fill(String line) {
        List<View> roots = new ArrayList<>();
        List<Dialog> shown = dialogs();
        if (!shown.isEmpty()) roots.add(shown.get(shown.size() - 1).getWindow().getDecorView());
        else if (top() != null) roots.add(top().getWindow().getDecorView());
        for (View root : roots) {
            List<EditText> fields = new ArrayList<>();
            for (TextView text : all(root)) if (text instanceof EditText && text.isEnabled()) fields.add((EditText) text);
            EditText target = null;
            for (EditText field : fields) if (field.isFocused()) target = field;
            for (EditText field : fields) if (target == null && field.getText().length() == 0) target = field;
            if (target == null) continue;
            target.setText(line);
            int next = fields.indexOf(target) + 1;
            if (next < fields.size()) fields.get(next).requestFocus();
            pump(50);
            return true;
        }
        return false;
    }

    /**
     * Types a line into the active terminal through its input connection, then Enter, as the
     * device's keyboard does; with no connection (the curtain is up, say) the line goes nowhere.
     */
    public void type(String line) {
        TerminalView terminal = top() == null ? null : find(top().getWindow().getDecorView(), TerminalView.class);
        InputConnection input = terminal == null ? null : terminal.onCreateInputConnection(new EditorInfo());
        if (input != null) {
            input.commitText(line, 1);
            long now = SystemClock.uptimeMillis();
            input.sendKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
            input.sendKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));
        }
        pump(50);
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                T found = find(group.getChildAt(index), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
