package com.brivero.next.networkbuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brivero.next.MainActivity;
import com.brivero.next.coreterminal.TerminalService;
import com.brivero.next.coreterminal.TerminalSession;
import com.brivero.next.coreterminal.TerminalView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * gxm network typed into a session of TerminalService: the PC client run by the gxm client, and
 * `gxm network open` taken by MainActivity's frame loop, as the advanced panel's PC button is.
 */
@RunWith(RobolectricTestRunner.class)
public class PcNetworkCommandsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<TerminalService> service;
    private TerminalSession session;
    private int commands;

    @Before
    public void host() {
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        service = Robolectric.buildService(TerminalService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TerminalService.class), service.get().onBind(null));
    }

    @After
    public void stop() throws InterruptedException {
        service.destroy();
        if (session != null) assertTrue(session.awaitStopped(5000));
    }

    /** The session, once the service's starter install is ready. */
    private void startSession() throws InterruptedException {
        await(() -> {
            try {
                session = service.get().ensureSession(24, 80);
                return session != null;
            } catch (IOException notReady) {
                return false;
            }
        }, "a session");
    }

    @Test
    public void gxmNetworkRunsThePcClientInTheSession() throws Exception {
        startSession();
        assertArrayEquals(new String[] {"0", app.getString(R.string.pc_cli_help) + "\n"},
                shell("gxm network help"));
        String[] set = shell("gxm network --json set desk --address 127.0.0.1:9");
        assertEquals("0", set[0]);
        JSONObject reply = new JSONObject(set[1]);
        assertTrue(reply.getBoolean("ok"));
        assertEquals("127.0.0.1:9", reply.getJSONObject("data").getString("address"));
        assertArrayEquals(new String[] {"0", "pc_id=desk\naddress=127.0.0.1:9\npaired=false\n"},
                shell("gxm network current"));
        assertArrayEquals(new String[] {"1", app.getString(R.string.pc_error_pc_not_paired)
                + "\npc_not_paired\n" + app.getString(R.string.pc_cli_hint) + "\n"},
                shell("gxm network connect"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theAdvancedPanelAndGxmNetworkOpenStartPcActivityOnlyWhileUnlocked() throws Exception {
        // The host's part for the screen: shared storage, and frames as the clock advances. The
        // first-run welcome stays up, so no session (and no native library) is started here.
        ShadowEnvironment.addExternalDir("shared");
        ShadowChoreographer.setPaused(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        frames();
        assertTrue(gxm(3, "network", "open").contains("ADVANCED_MODE_LOCKED"));
        frames();
        assertNull(startedPc());

        // Ctrl+Alt+G unlocks advanced mode and shows the advanced panel with its PC button.
        TerminalView terminal = find(main.getWindow().getDecorView(), TerminalView.class, null);
        terminal.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_G, 0,
                KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_ALT_ON
                        | KeyEvent.META_ALT_LEFT_ON));
        Button[] pcButton = {null};
        await(() -> (pcButton[0] = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                Button.class, app.getString(R.string.pc_title))) != null, "the advanced panel");
        pcButton[0].performClick();
        assertNotNull(startedPc());

        assertEquals(app.getString(R.string.pc_title) + "\n", gxm(0, "network", "open"));
        frames();
        Intent opened = startedPc();
        assertNotNull(opened);
        assertFalse(Robolectric.buildActivity(PcActivity.class, opened).setup().get().isFinishing());
    }

    /**
     * Runs the gxm client, as ShellEnvironment installs it for a session, against the service's
     * control folder; gives its output.
     */
    private String gxm(int exit, String... args) throws Exception {
        File control = new File(app.getCacheDir(), "gxm-control").listFiles()[0];
        Method install = Class.forName("com.brivero.next.coreterminal.ShellEnvironment").getDeclaredMethod(
                "create", File.class, File.class, File.class, File.class, String.class, String.class, String.class);
        install.setAccessible(true);
        install.invoke(null, app.getFilesDir(), app.getCacheDir(), new File("target/native"), control,
                "unavailable", "bad arguments", "cancelled");
        List<String> command = new ArrayList<>(Arrays.asList("python3",
                new File(app.getFilesDir(), "bin/gxm").getPath()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("BRIVERO_CONTROL_DIR", control.getAbsolutePath());
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, exit, process.waitFor());
        return output;
    }

    /** The next activity started, if it is PcActivity. */
    private Intent startedPc() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (PcActivity.class.getName().equals(started.getComponent().getClassName())) return started;
        }
        return null;
    }

    private static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs a command in the session's shell; gives its exit code and output. */
    private String[] shell(String command) throws Exception {
        int n = ++commands;
        File home = new File(app.getFilesDir(), "home");
        File rc = new File(home, "rc" + n);
        session.text("(" + command + ") > out" + n + " 2>&1; echo $? > rc" + n + "\n", 0);
        await(() -> rc.length() > 0, command);
        return new String[] {read(rc).trim(), read(new File(home, "out" + n))};
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.contentEquals(((Button) root).getText()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void await(BooleanSupplier done, String what) throws InterruptedException {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            if (System.nanoTime() > deadline) throw new AssertionError("no " + what);
            Thread.sleep(20);
        }
    }
}
