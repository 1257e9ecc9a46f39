package com.brivero.next.coreterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * A running session's shell, with commands typed into it as a user types them; started either
 * around a given session or, by {@link #start()}, as TerminalService starts its first session.
 */
public final class GxmShell implements AutoCloseable {
    final TerminalSession session;
    final File home;
    private ServiceController<TerminalService> controller;
    private int commands;

    GxmShell(TerminalSession session, File home) {
        this.session = session;
        this.home = home;
    }

    /** TerminalService built as the host builds it, its starter installed and its first session at the prompt. */
    public static GxmShell start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        ServiceController<TerminalService> controller = Robolectric.buildService(TerminalService.class).create();
        TerminalService service = controller.get();
        await(() -> service.starterState().ready() || !service.starterState().running(), "starter");
        assertTrue(service.starterState().error, service.starterState().ready());
        TerminalSession session = service.ensureSession(24, 80);
        GxmShell shell = new GxmShell(session, new File(app.getFilesDir(), "home"));
        shell.controller = controller;
        shell.awaitPrompt();
        return shell;
    }

    TerminalService service() { return controller.get(); }

    void awaitPrompt() throws InterruptedException {
        session.setVisible(true);
        await(() -> session.latestFrame() != null && session.latestFrame().cells != null
                && UsbPromptLauncher.freshPrompt(session.latestFrame()), "prompt; phase " + session.phase());
    }

    /** Runs a command in the shell; gives its exit code, stdout and stderr. */
    public String[] run(String command) throws Exception {
        int n = ++commands;
        File rc = new File(home, "rc" + n);
        session.text("(" + command + ") > out" + n + " 2> err" + n + "; echo $? > rc" + n + "\n", 0);
        await(() -> rc.length() > 0, command);
        return new String[] {read(rc).trim(), read(new File(home, "out" + n)), read(new File(home, "err" + n))};
    }

    /** gxm with these arguments: checks its exit code and gives its text answer. */
    String gxm(int exit, String arguments) throws Exception {
        String[] result = run("gxm " + arguments);
        assertEquals(String.join("|", result), String.valueOf(exit), result[0]);
        return result[1];
    }

    /** gxm with these arguments and --json: checks its exit code and gives its answer. */
    JSONObject json(int exit, String arguments) throws Exception {
        return new JSONObject(gxm(exit, arguments + " --json"));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void await(BooleanSupplier done, String what) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("no " + what);
            Thread.sleep(20);
        }
    }

    @Override
    public void close() throws Exception {
        session.dispose();
        assertTrue(session.awaitStopped(5000));
        if (controller != null) controller.destroy();
    }
}
