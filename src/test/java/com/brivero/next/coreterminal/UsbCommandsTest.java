/*
 * Drives the USB commands of a TerminalService session end to end. It starts a ReleaseServer
 * serving a release built from UsbImageWriterServiceTest's image, and opens a GxmShell session.
 * Auto-prompt is switched off and on and checked against the attach alias component and the status
 * JSON. A write is cancelled and started against the manifest, then the interactive wizard is
 * answered by typing into the session. While gxm's thread waits for the stick's permission, the
 * test thread grants it, then checks the stick's image file and usb status.
 */
package com.brivero.next.coreterminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.brivero.next.host.usb.ReleaseServer;
import com.brivero.next.host.usb.UsbStick;
import com.brivero.next.usbwriter.UsbImageWriterServiceTest;
import com.brivero.next.usbwriter.UsbWriteState;
import com.brivero.next.usbwriter.UsbWriter;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.util.Arrays;

/** gxm usb and the brivero-usb-install wizard, typed into a session of the running TerminalService. */
@RunWith(RobolectricTestRunner.class)
public class UsbCommandsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void gxmUsbSwitchesAutoPromptAndTheWizardWritesOnceTheStickIsAllowed() throws Exception {
        byte[] image = UsbImageWriterServiceTest.image();
        // Port 0 lets the server take any free port, and base() gives the address it got; both
        // resources close at the end even when an assertion fails.
        try (ReleaseServer server = new ReleaseServer(UsbImageWriterServiceTest.release(tmp, image), 0);
                GxmShell shell = GxmShell.start()) {
            String manifest = server.base() + "manifest.json";
            ComponentName alias = new ComponentName(app, app.getPackageName() + UsbWriter.ATTACH_ALIAS);
            PackageManager packages = app.getPackageManager();
            assertTrue(shell.gxm(0, "usb auto-prompt off").startsWith("auto_prompt=off\n"));
            // The auto-prompt switch shows in the alias component's enabled state, read back from
            // the package manager.
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(alias));
            assertFalse(shell.json(0, "usb auto-prompt status").getJSONObject("data").getBoolean("enabled"));
            assertTrue(shell.gxm(0, "usb auto-prompt on").startsWith("auto_prompt=on\n"));
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(alias));
            shell.gxm(1, "usb write cancel");
            shell.gxm(3, "usb write start --manifest " + manifest);

            // The wizard, on a stick the app has no permission for yet: the user allows it.
            UsbStick stick = UsbImageWriterServiceTest.stick(tmp, 1 << 20);
            stick.attach(app, false);
            shell.session.text("brivero-usb-install --manifest " + manifest + "\n", 0);
            awaitScreen(shell, app.getString(R.string.usb_wizard_question));
            // "1" answers the wizard's question and then its warning, each sent only once that
            // text is on screen.
            shell.session.text("1", 0);
            awaitScreen(shell, app.getString(R.string.usb_wizard_warning));
            shell.session.text("1", 0);
            // The phase shows AWAITING_PERMISSION just before gxm's thread asks, so the answer waits for the request.
            GxmShell.await(() -> {
                ShadowLooper.idleMainLooper();
                try {
                    return stick.answerPermission(app, true);
                } catch (PendingIntent.CanceledException e) {
                    throw new AssertionError(e);
                }
            }, "the permission request");
            assertEquals(UsbWriteState.Phase.DONE, UsbImageWriterServiceTest.runService(app).phase);
            awaitScreen(shell, app.getString(R.string.usb_wizard_done));
            // promptIdle on the latest frame means the shell is back at its prompt after the
            // wizard.
            GxmShell.await(() -> UsbPromptLauncher.promptIdle(shell.session.latestFrame()), "the prompt after the wizard");
            // The stick is larger than the image, so only its first image.length bytes are
            // compared.
            assertArrayEquals(image, Arrays.copyOf(Files.readAllBytes(stick.image.toPath()), image.length));
            assertFalse(UsbWriter.get(app).wizardActive());

            // usb status reports the finished write, its manifest and that the stick is still
            // attached.
            JSONObject status = shell.json(0, "usb status").getJSONObject("data");
            assertEquals("done", status.getString("phase"));
            assertEquals(8, status.getInt("rewritten"));
            assertEquals(manifest, status.getString("manifest"));
            assertTrue(status.getBoolean("device_connected"));
        }
    }

    private static void awaitScreen(GxmShell shell, String text) throws InterruptedException {
        // Waits for the text on the session's screen and names the text in the timeout message.
        GxmShell.await(() -> HostTerminal.screen(shell.session).contains(text), text);
    }
}
