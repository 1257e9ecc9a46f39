package com.brivero.next.coreterminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.brivero.next.host.usb.ReleaseServer;
import com.brivero.next.host.usb.UsbStick;
import com.brivero.next.usbwriter.UsbImageWriterServiceTest;
import com.brivero.next.usbwriter.UsbWriteState;
import com.brivero.next.usbwriter.UsbWriter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** gxm usb and the brivero-usb-install wizard, typed into a session of a running TerminalService. */
@RunWith(RobolectricTestRunner.class)
public class UsbCommandsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private byte[] image;
    private ReleaseServer server;
    private String manifest;
    private ServiceController<TerminalService> service;
    private TerminalSession session;
    private File home;
    private int commands;

    @Before
    public void start() throws Exception {
        UsbImageWriterServiceTest.newProcess();
        image = UsbImageWriterServiceTest.image();
        server = new ReleaseServer(UsbImageWriterServiceTest.release(tmp, image), 0);
        manifest = server.base() + "manifest.json";
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        service = Robolectric.buildService(TerminalService.class).create();
        await(() -> {
            ShadowLooper.idleMainLooper();
            return service.get().starterState().ready();
        }, "the starter");
        session = service.get().ensureSession(24, 80);
        session.setVisible(true);
        home = new File(app.getFilesDir(), "home");
        await(() -> session.latestFrame() != null && session.latestFrame().cells != null
                && UsbPromptLauncher.freshPrompt(session.latestFrame()), "the prompt");
    }

    @After
    public void stop() throws Exception {
        session.dispose();
        assertTrue(session.awaitStopped(5000));
        service.destroy();
        server.close();
    }

    @Test
    public void theWizardLeadsThroughStatusWriteAndTheEnd() throws Exception {
        UsbStick stick = UsbImageWriterServiceTest.stick(tmp, 1 << 20);
        stick.attach(app, true);
        session.text("brivero-usb-install --manifest " + manifest + "\n", 0);
        awaitScreen(app.getString(R.string.usb_wizard_question));
        session.text("1", 0);
        awaitScreen(app.getString(R.string.usb_wizard_warning));
        session.text("1", 0);
        assertEquals(UsbWriteState.Phase.DONE, UsbImageWriterServiceTest.runService(app).phase);
        awaitScreen(app.getString(R.string.usb_wizard_done));
        await(() -> UsbPromptLauncher.promptIdle(session.latestFrame()), "the prompt after the wizard");
        assertArrayEquals(image, Arrays.copyOf(Files.readAllBytes(stick.image.toPath()), image.length));
        assertFalse(UsbWriter.get(app).wizardActive());
    }

    @Test
    public void gxmUsbSwitchesAutoPromptWritesAndReportsStatus() throws Exception {
        ComponentName alias = new ComponentName(app, app.getPackageName() + UsbWriter.ATTACH_ALIAS);
        PackageManager packages = app.getPackageManager();
        assertTrue(shell(0, "gxm usb auto-prompt off").startsWith("auto_prompt=off\n"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(alias));
        assertFalse(new JSONObject(shell(0, "gxm usb auto-prompt status --json"))
                .getJSONObject("data").getBoolean("enabled"));
        assertTrue(shell(0, "gxm usb auto-prompt on").startsWith("auto_prompt=on\n"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(alias));

        shell(1, "gxm usb write cancel");
        shell(3, "gxm usb write start --manifest " + manifest);
        UsbStick stick = UsbImageWriterServiceTest.stick(tmp, 1 << 20);
        stick.attach(app, true);
        shell(0, "gxm usb write start --manifest " + manifest);
        assertEquals(UsbWriteState.Phase.DONE, UsbImageWriterServiceTest.runService(app).phase);
        JSONObject status = new JSONObject(shell(0, "gxm usb status --json")).getJSONObject("data");
        assertEquals("done", status.getString("phase"));
        assertEquals(8, status.getInt("rewritten"));
        assertEquals(manifest, status.getString("manifest"));
        assertTrue(status.getBoolean("device_connected"));
        assertArrayEquals(image, Arrays.copyOf(Files.readAllBytes(stick.image.toPath()), image.length));
    }

    /** Runs a command in the session's shell; checks its exit code and gives its output. */
    private String shell(int exit, String command) throws Exception {
        int n = ++commands;
        File rc = new File(home, "rc" + n);
        session.text("(" + command + ") > out" + n + " 2>&1; echo $? > rc" + n + "\n", 0);
        await(() -> rc.length() > 0, command);
        String output = new String(Files.readAllBytes(new File(home, "out" + n).toPath()), StandardCharsets.UTF_8);
        assertEquals(command + ": " + output, exit, Integer.parseInt(new String(
                Files.readAllBytes(rc.toPath()), StandardCharsets.UTF_8).trim()));
        return output;
    }

    private void awaitScreen(String text) throws InterruptedException {
        await(() -> {
            TerminalSession.Frame frame = session.latestFrame();
            StringBuilder screen = new StringBuilder();
            for (int y = 0; y < frame.cells.usedRows(); y++) screen.append(HistoryExport.text(frame.cells, y));
            return screen.toString().contains(text);
        }, text);
    }

    private static void await(BooleanSupplier done, String what) throws InterruptedException {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("no " + what);
            Thread.sleep(20);
        }
    }
}
