/*
 * Starts the app's terminal service as a new install does and waits for its first session's
 * prompt. It then runs commands by typing them into that session and reading the results back from
 * files. run() and its gxm and json wrappers share a counter that names each command's files, so
 * calls need no cleanup between them. close() stops the session and then destroys the service.
 */
package com.brivero.next.coreterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivero.next.host.AppHost;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The first session's shell of the app started as a new process ({@link AppHost}), as
 * TerminalService creates it, with commands typed into it as a user types them.
 */
public final class GxmShell implements AutoCloseable {
    public final TerminalSession session;
    public final File home;
    private final TerminalService service;
    /**
     * Counts run calls; each call's number names its out, err and rc files.
     */
    private int commands;

    private GxmShell(TerminalService service, TerminalSession session, File home) {
        this.service = service;
        this.session = session;
        this.home = home;
    }

    /** The app's TerminalService, its starter installed and its first session at the prompt. */
    public static GxmShell start() throws Exception {
        AppHost host = new AppHost();
        TerminalService service = host.terminalService();
        // Waits until the starter is ready or has stopped running; the assertion then reports the
        // starter's error if it stopped without becoming ready.
        await(() -> service.starterState().ready() || !service.starterState().running(), "starter");
        assertTrue(service.starterState().error, service.starterState().ready());
        // The session is 24 rows by 80 columns, and home is the files folder's home, where run's
        // files appear.
        GxmShell shell = new GxmShell(service, service.ensureSession(24, 80),
                new File(host.app.getFilesDir(), "home"));
        shell.awaitPrompt();
        return shell;
    }

    TerminalService service() { return service; }

    void awaitPrompt() throws InterruptedException {
        session.setVisible(true);
        // The prompt counts only when a frame with cells exists and UsbPromptLauncher.freshPrompt
        // accepts that frame.
        await(() -> session.latestFrame() != null && session.latestFrame().cells != null
                && UsbPromptLauncher.freshPrompt(session.latestFrame()), "prompt; phase " + session.phase());
    }

    /** Runs a command in the shell; gives its exit code, stdout and stderr. */
    public String[] run(String command) throws Exception {
        int n = ++commands;
        File rc = new File(home, "rc" + n);
        // The parentheses run the command in a subshell so the redirects cover all of it, and rc
        // is written last, after out and err are closed. The third call, for example, writes out3,
        // err3 and then rc3, so a non-empty rc3 means all three files are complete.
        session.text("(" + command + ") > out" + n + " 2> err" + n + "; echo $? > rc" + n + "\n", 0);
        await(() -> rc.length() > 0, command);
        return new String[] {read(rc).trim(), read(new File(home, "out" + n)), read(new File(home, "err" + n))};
    }

    /** gxm with these arguments: checks its exit code and gives its text answer. */
    String gxm(int exit, String arguments) throws Exception {
        String[] result = run("gxm " + arguments);
        // On a wrong exit code, the message shows the code, stdout and stderr joined by "|".
        assertEquals(String.join("|", result), String.valueOf(exit), result[0]);
        return result[1];
    }

    /** gxm with these arguments and --json: checks its exit code and gives its answer. */
    JSONObject json(int exit, String arguments) throws Exception {
        return new JSONObject(gxm(exit, arguments + " --json"));
    }

    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void await(BooleanSupplier done, String what) throws InterruptedException {
        // Allows 20 seconds, checking every 20 ms; a timeout raises AssertionError naming what was
        // awaited.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("no " + what);
            Thread.sleep(20);
        }
    }

    @Override
    public void close() throws Exception {
        // The session is disposed and must stop within 5000 before the service is destroyed.
        session.dispose();
        assertTrue(session.awaitStopped(5000));
        service.onDestroy();
    }
}
