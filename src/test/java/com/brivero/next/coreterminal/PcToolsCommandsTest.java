package com.brivero.next.coreterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brivero.next.host.DocumentsTree;
import com.brivero.next.host.HttpsFolderServer;
import com.brivero.next.usbwriter.PcToolsUpdates;
import com.brivero.next.usbwriter.PcToolsUpdatesTest;
import com.brivero.next.usbwriter.UsbWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PcToolsCommandsTest {
    @Test
    public void gxmUsbToolsStartsCancelsPublishesReportsAndOpens() throws Exception {
        PcToolsUpdatesTest.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        File work = Files.createTempDirectory("pc-tools").toFile();
        File release = new File(work, "release"), config = new File(work, "config");
        assertTrue(release.mkdir() && config.mkdir());
        PcToolsUpdatesTest.writeRelease(release, "v1");
        PcToolsUpdates updates = PcToolsUpdates.get(app);
        TerminalControl.Messages messages = new TerminalControl.Messages() {
            public String title() { return "clear"; }
            public String description() { return "clear mode"; }
            public String invalidArguments() { return "invalid"; }
            public String saveFailed() { return "not saved"; }
            public String state(ClearMode mode) { return mode.toString(); }
        };
        // Joined as TerminalService joins them.
        try (HttpsFolderServer server = HttpsFolderServer.serve(release);
                TerminalControl control = new TerminalControl(new File(work, "control"),
                        new TerminalSettings(new TerminalSettings.FileStorage(new File(work, "mode"))),
                        messages, null, null, null, null, UsbWriter.get(app))) {
            control.setUsbTools(updates);
            String[] start = {"usb", "tools", "start", "--base", server.base()};
            TerminalControl.Result refused = control.execute(start);
            assertEquals(3, refused.exit);
            assertTrue(refused.json, refused.json.contains("TOOLS_FOLDER_REQUIRED"));

            // PcToolsActivity remembers the folder the user picked.
            updates.remember(DocumentsTree.register(config));
            assertEquals(0, control.execute(start).exit);
            TerminalControl.Result cancel = control.execute(new String[]{"usb", "tools", "cancel", "--json"});
            assertEquals(0, cancel.exit);
            PcToolsUpdatesTest.runService(app);
            TerminalControl.Result status = control.execute(new String[]{"usb", "tools", "status"});
            assertTrue(status.text, status.text.startsWith("phase=cancelled\nerror=CANCELLED\n"));

            assertEquals(0, control.execute(start).exit);
            PcToolsUpdatesTest.runService(app);
            status = control.execute(new String[]{"usb", "tools", "status", "--json"});
            assertTrue(status.json, status.json.contains("\"phase\":\"done\",\"error_code\":\"\""));
            assertTrue(new File(config, "pc-tools/brivero-network").isFile());

            TerminalControl.Result open = control.execute(
                    new String[]{"usb", "tools", "open", "--base", server.base()});
            assertTrue(open.text, open.text.contains("open_requested=true"));
            // The frame loop takes the request once and opens PcToolsActivity with this base.
            assertEquals(server.base(), updates.takeOpen());
        }
    }
}
