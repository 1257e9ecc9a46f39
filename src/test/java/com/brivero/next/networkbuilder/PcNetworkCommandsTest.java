package com.brivero.next.networkbuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;

import com.brivero.next.MainActivity;
import com.brivero.next.coreterminal.TerminalService;
import com.brivero.next.coreterminal.TerminalSession;
import com.brivero.next.coreterminal.TerminalView;
import com.brivero.next.host.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * gxm network typed into a session of TerminalService: the PC client run by the gxm client, and
 * `gxm network open` taken by MainActivity's frame loop, as the advanced panel's PC button is.
 */
@RunWith(RobolectricTestRunner.class)
public class PcNetworkCommandsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TerminalSession session;
    private int commands;

    @Test
    public void gxmNetworkRunsThePcClientInTheSession() throws Exception {
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        ServiceController<TerminalService> service = Robolectric.buildService(TerminalService.class).create();
        try {
            // The first session, once the service's starter install is ready.
            await(() -> {
                try {
                    return (session = service.get().ensureSession(24, 80)) != null;
                } catch (IOException notReady) {
                    return false;
                }
            }, "a session");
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
        } finally {
            service.destroy();
            if (session != null) assertTrue(session.awaitStopped(5000));
        }
    }

    @Test
    public void theAdvancedPanelAndGxmNetworkOpenStartPcActivityOnlyWhileUnlocked() throws Exception {
        // As the start runs the app: the launcher's MainActivity, its welcome, its first session.
        AppHost host = new AppHost();
        host.startShell();
        host.type("gxm network open; echo rc=$?");
        assertTrue(host.until(() -> host.describe().contains("rc=3"), 10_000));
        assertTrue(host.describe().contains(app.getString(
                com.brivero.next.coreterminal.R.string.terminal_advanced_requires_unlock)));
        host.pump(200);
        assertTrue(host.top() instanceof MainActivity);

        // Ctrl+Alt+G unlocks advanced mode and shows the advanced panel with its PC button.
        AppHost.find(host.top().getWindow().getDecorView(), TerminalView.class).dispatchKeyEvent(
                new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_G, 0, KeyEvent.META_CTRL_ON
                        | KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON));
        assertTrue(host.until(() -> host.press(app.getString(R.string.pc_title)), 10_000));
        assertTrue(host.until(() -> host.top() instanceof PcActivity, 10_000));
        assertTrue(host.press(app.getString(com.brivero.next.settingsui.R.string.settings_close)));
        assertTrue(host.until(() -> host.top() instanceof MainActivity, 10_000));

        // The frame loop opens the screen `gxm network open` asks for, with the client's answers.
        host.type("gxm network open");
        assertTrue(host.until(() -> host.top() instanceof PcActivity, 10_000));
        assertTrue(host.until(() -> host.press(app.getString(R.string.pc_discover)), 10_000));
        assertTrue(host.until(() -> host.describe().contains(app.getString(R.string.pc_not_found)), 10_000));
        host.terminalService().onDestroy();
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

    private static void await(BooleanSupplier done, String what) throws InterruptedException {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.nanoTime() > deadline) throw new AssertionError("no " + what);
            Thread.sleep(20);
        }
    }
}
