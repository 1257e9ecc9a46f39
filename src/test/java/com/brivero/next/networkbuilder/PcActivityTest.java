/*
 * Drives PcActivity in Robolectric against a real starter install and a TerminalService created
 * before each test; advanced mode is switched through that service. The screen is read only
 * through its view tree: buttons by label, fields by hint, and the status as the one selectable
 * TextView that is not editable. Every click is followed by settle, which idles the main looper
 * until no button is disabled, since the screen disables its buttons while a request to the PC
 * client runs. A loopback ServerSocket plays the PC and greets each connection with one line,
 * which the connect step reads back from the JSON status.
 */
package com.brivero.next.networkbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivero.next.coreterminal.TerminalService;
import com.brivero.next.host.DocumentsTree;
import com.brivero.next.packages.StarterInstaller;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * PcActivity as MainActivity starts it, with the starter profile installed and advanced mode set
 * through TerminalService; PcRuntime runs the installed PC client with the profile's python3, and a
 * server socket on loopback stands for a PC.
 */
@RunWith(RobolectricTestRunner.class)
public class PcActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<TerminalService> service;
    /**
     * Set only by startPc; closing it in stop also ends the accept thread, because accept then
     * throws.
     */
    private ServerSocket pc;

    @Before
    public void host() throws Exception {
        // The natives built into target/native become the app's native library directory before
        // the install runs, so both the installer and later runs see them there.
        File nativeDir = new File("target/native").getAbsoluteFile();
        app.getApplicationInfo().nativeLibraryDir = nativeDir.getPath();
        // Progress reports are ignored, and install returns before the service is built.
        new StarterInstaller(app.getFilesDir(), nativeDir, path -> app.getAssets().open(path),
                (phase, done, total) -> {}).install();
        // The service is created but never started; stop destroys it after each test.
        service = Robolectric.buildService(TerminalService.class).create();
    }

    @After
    public void stop() throws IOException {
        service.destroy();
        if (pc != null) pc.close();
    }

    /** Sets advanced mode as the advanced panel and `gxm advanced` do. */
    private void advanced(boolean unlocked) throws InterruptedException {
        // One-element arrays let the callback hand back its result, since a lambda may only
        // capture effectively final locals.
        IOException[] result = {null};
        boolean[] done = {false};
        service.get().setAdvanced(unlocked, error -> { result[0] = error; done[0] = true; });
        // The callback may come from another thread or through the main looper; await idles the
        // looper while it polls.
        await(() -> done[0], "advanced mode saved");
        assertEquals(null, result[0]);
    }

    /** A PC on loopback that greets each connection with one line. */
    private String startPc() throws IOException {
        // Port 0 takes any free port, with a backlog of 8, and the socket is bound to loopback
        // only.
        pc = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!pc.isClosed()) {
                // Each client gets the greeting and is closed at once. Any IOException, including
                // the one that accept throws once pc is closed, ends the thread.
                try (Socket client = pc.accept(); OutputStream out = client.getOutputStream()) {
                    out.write("brivero-pc ready\n".getBytes(StandardCharsets.UTF_8));
                } catch (IOException closed) {
                    return;
                }
            }
        });
        // A daemon thread, so a blocked accept never keeps the JVM alive.
        accept.setDaemon(true);
        accept.start();
        return "127.0.0.1:" + pc.getLocalPort();
    }

    private PcActivity open() throws InterruptedException {
        PcActivity activity = Robolectric.buildActivity(PcActivity.class,
                new Intent(app, PcActivity.class)).setup().get();
        // Waits out any request the screen starts while opening.
        settle(activity);
        return activity;
    }

    @Test
    public void refusedWhileAdvancedModeIsLockedAndClosedWhenItIsLocked() throws Exception {
        // Without advanced mode the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(PcActivity.class, new Intent(app, PcActivity.class))
                .setup().get().isFinishing());
        advanced(true);
        PcActivity shown = open();
        assertFalse(shown.isFinishing());
        assertEquals(app.getString(R.string.pc_error_pc_not_selected), status(shown));
        advanced(false);
        // The main looper's clock is advanced by 1100 ms before the test expects the open screen
        // to have finished after the lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(shown.isFinishing());
    }

    @Test
    public void discoversSelectsPairsConnectsAndShowsStatusAndCurrent() throws Exception {
        advanced(true);
        String address = startPc();
        PcActivity activity = open();
        // The first discovery finds nothing, even with the loopback PC listening.
        click(activity, R.string.pc_discover);
        assertEquals(app.getString(R.string.pc_not_found), status(activity));

        field(activity, R.string.pc_id).setText("desk");
        field(activity, R.string.pc_address).setText(address);
        click(activity, R.string.pc_select);
        assertEquals(app.getString(R.string.pc_selected, "desk"), status(activity));
        // Once selected, the PC is listed by discovery as a button whose label is pc_found filled
        // with the id, the id again and the address.
        click(activity, R.string.pc_discover);
        // The list of computers: picking one selects it.
        click(activity, app.getString(R.string.pc_found, "desk", "desk", address));
        assertEquals(app.getString(R.string.pc_selected, "desk"), status(activity));

        click(activity, R.string.pc_pair);
        // Pair writes the enrollment JSON under the files directory and asks for a document tree
        // to export into; the picker is left unanswered here.
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        File enrollment = new File(app.getFilesDir(), "network-ssh/enrollment/desk/ssh-enrollment.json");
        assertEquals("desk", new JSONObject(Files.readString(enrollment.toPath())).getString("pc_id"));

        click(activity, R.string.pc_connect);
        // Connect shows the client's JSON after the connected text. connected and greeting come
        // from the loopback PC's first line.
        JSONObject connected = answer(activity);
        assertTrue(connected.getBoolean("connected"));
        assertEquals("brivero-pc ready", connected.getString("greeting"));
        click(activity, R.string.pc_test);
        JSONObject status = answer(activity);
        assertTrue(status.getBoolean("paired"));
        assertTrue(status.getBoolean("reachable"));

        // Current: a new screen shows the stored selection.
        PcActivity again = open();
        assertEquals("desk", field(again, R.string.pc_id).getText().toString());
        assertEquals(address, field(again, R.string.pc_address).getText().toString());
        assertEquals(app.getString(R.string.pc_selected, "desk"), status(again));
    }

    @Test
    public void anErrorShowsItsTextAndCode() throws Exception {
        advanced(true);
        PcActivity activity = open();
        field(activity, R.string.pc_id).setText("desk");
        click(activity, R.string.pc_select);
        click(activity, R.string.pc_connect);
        // Connecting before pairing shows the error text, a newline, then the error code.
        assertEquals(app.getString(R.string.pc_error_pc_not_paired) + "\npc_not_paired", status(activity));
    }

    @Test
    public void exportsTheEnrollmentIntoAPickedPcToolsFolderOnly() throws Exception {
        advanced(true);
        // Two sibling folders: only the one named pc-tools is accepted as the export target.
        File work = Files.createTempDirectory("pc-export").toFile();
        File tools = new File(work, "pc-tools"), other = new File(work, "config");
        assertTrue(tools.mkdir() && other.mkdir());
        PcActivity activity = open();
        field(activity, R.string.pc_id).setText("desk");
        click(activity, R.string.pc_pair);
        // register gives a Uri for the local folder, and answerPick delivers it as the picker's
        // result.
        DocumentsTree.answerPick(activity, DocumentsTree.register(other));
        settle(activity);
        assertEquals(app.getString(R.string.pc_export_folder), status(activity));
        // The refused folder is left empty.
        assertEquals(0, other.list().length);

        click(activity, R.string.pc_pair);
        DocumentsTree.answerPick(activity, DocumentsTree.register(tools));
        settle(activity);
        assertEquals(app.getString(R.string.pc_exported), status(activity));
        // The exported file must match the stored enrollment exactly.
        assertEquals(Files.readString(new File(app.getFilesDir(),
                        "network-ssh/enrollment/desk/ssh-enrollment.json").toPath()),
                Files.readString(new File(tools, "ssh-enrollment.json").toPath()));
    }

    /** The JSON answer the status shows after its "connected" text. */
    private JSONObject answer(Activity activity) throws Exception {
        String shown = status(activity);
        // Formatting pc_connected with an empty argument gives the text that comes before the
        // JSON.
        String prefix = app.getString(R.string.pc_connected, "");
        assertTrue(shown, shown.startsWith(prefix));
        return new JSONObject(shown.substring(prefix.length()));
    }

    private void click(PcActivity activity, int text) throws InterruptedException {
        click(activity, app.getString(text));
    }

    private void click(PcActivity activity, String text) throws InterruptedException {
        Button button = null;
        for (View view : views(activity.getWindow().getDecorView())) {
            // The last matching button in tree order wins; assertNotNull names the missing label.
            if (view instanceof Button && text.contentEquals(((Button) view).getText())) button = (Button) view;
        }
        assertNotNull(text, button);
        // performClick is true only when a click listener ran, so a button without a handler fails
        // here.
        assertTrue(button.performClick());
        settle(activity);
    }

    private static EditText field(Activity activity, int hint) {
        for (View view : views(activity.getWindow().getDecorView())) {
            // Fields are matched by hint text, so changing a hint string breaks the lookup.
            if (view instanceof EditText && activity.getString(hint).contentEquals(((EditText) view).getHint())) {
                return (EditText) view;
            }
        }
        throw new AssertionError("no field " + activity.getString(hint));
    }

    /** The status line: the selectable text. */
    private static String status(Activity activity) {
        for (View view : views(activity.getWindow().getDecorView())) {
            // EditText extends TextView, so it is excluded explicitly. The first selectable one
            // found is taken as the status.
            if (view instanceof TextView && !(view instanceof EditText)
                    && ((TextView) view).isTextSelectable()) return ((TextView) view).getText().toString();
        }
        throw new AssertionError("no status");
    }

    /** Waits while a request runs: every button is disabled until its answer is shown. */
    private void settle(Activity activity) throws InterruptedException {
        // Settled once every Button is enabled; a screen with no buttons counts as settled at
        // once.
        await(() -> {
            for (View view : views(activity.getWindow().getDecorView())) {
                if (view instanceof Button && !view.isEnabled()) return false;
            }
            return true;
        }, "the PC client's answer");
    }

    private static List<View> views(View root) {
        // Depth-first and root first, with the decor view itself included.
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }

    private static void await(BooleanSupplier done, String what) throws InterruptedException {
        // A 30-second deadline, in nanoseconds.
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (true) {
            // Idles first, so work posted to the main thread by background threads runs before
            // each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.nanoTime() > deadline) throw new AssertionError("no " + what);
            // Sleeps 20 ms between polls so the PC client's threads can make progress.
            Thread.sleep(20);
        }
    }
}
