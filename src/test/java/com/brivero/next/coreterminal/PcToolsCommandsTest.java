/*
 * Serves a release folder over HTTPS and types gxm usb tools commands into a GxmShell. It checks
 * that start reports TOOLS_FOLDER_REQUIRED until PcToolsUpdates remembers a folder, that cancel
 * followed by a service run leaves the status cancelled, and that open leaves the base for
 * takeOpen. The same PcToolsUpdates instance is the state shared between the shell's commands and
 * the test's checks.
 */
package com.brivero.next.coreterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brivero.next.host.DocumentsTree;
import com.brivero.next.host.HttpsFolderServer;
import com.brivero.next.usbwriter.PcToolsUpdates;
import com.brivero.next.usbwriter.PcToolsUpdatesTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** gxm usb tools typed into a session of the running TerminalService. */
@RunWith(RobolectricTestRunner.class)
public class PcToolsCommandsTest {
    @Test
    public void gxmUsbToolsNeedsThePickedFolderCancelsReportsAndOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File work = Files.createTempDirectory("pc-tools").toFile();
        File release = new File(work, "release"), config = new File(work, "config");
        // Both folders must be new; && stops at the first failed mkdir.
        assertTrue(release.mkdir() && config.mkdir());
        PcToolsUpdatesTest.writeRelease(release, "v1");
        // Resources close in reverse order, so the shell closes before the server it points at.
        try (HttpsFolderServer server = HttpsFolderServer.serve(release);
                GxmShell shell = GxmShell.start()) {
            String start = "usb tools start --base " + server.base();
            assertTrue(shell.gxm(3, start).contains("TOOLS_FOLDER_REQUIRED"));

            // PcToolsActivity remembers the folder the user picked.
            PcToolsUpdates updates = PcToolsUpdates.get(app);
            // The config folder is registered as a documents tree and remembered, so the next
            // start finds a folder.
            updates.remember(DocumentsTree.register(config));
            shell.gxm(0, start);
            shell.json(0, "usb tools cancel");
            // Status is read only after runService, so it reflects the service having run with the
            // cancel in place.
            PcToolsUpdatesTest.runService(app);
            // startsWith requires phase and error to be the first two lines, in that order.
            assertTrue(shell.gxm(0, "usb tools status").startsWith("phase=cancelled\nerror=CANCELLED\n"));

            assertTrue(shell.gxm(0, "usb tools open --base " + server.base()).contains("open_requested=true"));
            // The frame loop takes the request once and opens PcToolsActivity with this base.
            assertEquals(server.base(), updates.takeOpen());
        }
    }
}
