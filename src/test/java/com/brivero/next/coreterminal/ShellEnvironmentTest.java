package com.brivero.next.coreterminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brivero.next.packages.StarterInstaller;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * A session's shell as TerminalService starts it (ShellEnvironment's command and environment,
 * the starter profile installed from the assets), its control folder polled by TerminalControl,
 * and the gxm client typed into the shell.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellEnvironmentTest {
    private static final TerminalControl.Messages MESSAGES = new TerminalControl.Messages() {
        @Override public String title() { return "clear mode"; }
        @Override public String description() { return "keep or strict"; }
        @Override public String invalidArguments() { return "invalid arguments"; }
        @Override public String saveFailed() { return "save failed"; }
        @Override public String state(ClearMode mode) { return mode.value; }
    };

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private TerminalControl control;
    private TerminalExport exports;
    private TerminalSession session;
    private File home;
    private int commands;

    private void start(TerminalExport.Destinations destinations) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        File files = folder.newFolder("files");
        File cache = folder.newFolder("cache");
        File nativeDir = new File("target/native").getAbsoluteFile();
        new StarterInstaller(files, nativeDir, path -> application.getAssets().open(path),
                (phase, done, total) -> {}).install();
        TerminalSettings settings = new TerminalSettings(new TerminalSettings.FileStorage(
                new File(files, "settings/terminal.clear-mode")));
        String id = UUID.randomUUID().toString();
        exports = new TerminalExport(new File(cache, "history-exports"), () -> session, destinations);
        control = new TerminalControl(new File(cache, "gxm-control/run-" + UUID.randomUUID()),
                settings, MESSAGES, exports, new TerminalAppearance(new TerminalSettings.FileStorage(
                        new File(files, "settings/terminal.appearance"))));
        session = new TerminalSession(id, ShellEnvironment.command(nativeDir),
                ShellEnvironment.create(files, cache, nativeDir, control.sessionDirectory(id),
                        "app not answering", "arguments not carried", "export cancelled"),
                24, 80, new File(files, "history/" + id), settings, () -> "--");
        control.attachSession(session);
        session.setVisible(true);
        session.start();
        home = new File(files, "home");
        await(() -> session.latestFrame() != null && session.latestFrame().cells != null
                && UsbPromptLauncher.freshPrompt(session.latestFrame()), "the prompt");
    }

    @After
    public void stop() throws InterruptedException {
        if (session != null) {
            session.dispose();
            assertTrue(session.awaitStopped(5000));
        }
        if (control != null) control.close();
        if (exports != null) exports.close();
    }

    @Test
    public void gxmIsAnsweredThroughTheSessionsControlFolderWithAndWithoutJson() throws Exception {
        start(request -> ExportFiles.destination(new File(request.output), request.overwrite));
        assertArrayEquals(new String[] {"0", home.getCanonicalPath() + "\n", ""}, shell("pwd -P"));
        assertArrayEquals(new String[] {"0", "style=amber\namber\n", ""},
                shell("gxm term style set amber"));
        String[] status = shell("gxm term style status --json");
        assertEquals("0", status[0]);
        JSONObject reply = new JSONObject(status[1]);
        assertTrue(reply.getBoolean("ok"));
        assertEquals("term.style", reply.getString("cmd"));
        assertEquals("amber", reply.getJSONObject("data").getString("style"));
        // An answer the app refuses keeps its exit code, and every request folder is removed.
        assertEquals("2", shell("gxm term style bright")[0]);
        assertArrayEquals(new String[0], control.sessionDirectory(session.id()).list());
    }

    @Test
    public void argumentsTheProtocolCannotCarryAreRefusedAndASilentAppIsUnavailable() throws Exception {
        start(request -> ExportFiles.destination(new File(request.output), request.overwrite));
        assertArrayEquals(new String[] {"2", "", "arguments not carried\n"},
                shell("gxm term style \"$(printf 'set\\namber')\""));
        String[] json = shell("gxm term style \"$(printf 'set\\ramber')\" --json");
        assertEquals("2", json[0]);
        assertEquals("BAD_ARGUMENTS", new JSONObject(json[1]).getJSONObject("error").getString("code"));
        assertArrayEquals(new String[] {"5", "", "app not answering\n"},
                shell("BRIVERO_CONTROL_DIR=$HOME/gone gxm term style status"));
        assertArrayEquals(new String[0], control.sessionDirectory(session.id()).list());
    }

    @Test
    public void historySaveWritesTheFileWhileTheClientsHeartbeatOutlastsTheLease() throws Exception {
        // Publishing waits past the 5 s lease that only the client's heartbeat renews.
        start(request -> (staged, job) -> {
            try { Thread.sleep(6000); } catch (InterruptedException e) { throw new RuntimeException(e); }
            return ExportFiles.destination(new File(request.output), false).publish(staged, job);
        });
        session.text("echo marker-line\n", 0);
        File saved = new File(home, "saved.txt");
        assertArrayEquals(new String[] {"0", saved.getPath() + "\n", ""},
                shell("gxm term history-save all --output \"$HOME/saved.txt\""));
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)
                .contains("\nmarker-line\n"));
    }

    /** Runs a command in the session's shell; gives its exit code, stdout and stderr. */
    private String[] shell(String command) throws Exception {
        int n = ++commands;
        File rc = new File(home, "rc" + n);
        session.text("(" + command + ") > out" + n + " 2> err" + n + "; echo $? > rc" + n + "\n", 0);
        await(() -> rc.length() > 0, command);
        return new String[] {read(rc).trim(), read(new File(home, "out" + n)),
                read(new File(home, "err" + n))};
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private void await(BooleanSupplier done, String what) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("no " + what + "; phase " + session.phase());
            }
            Thread.sleep(20);
        }
    }
}
