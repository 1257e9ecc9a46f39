/*
 * Runs gxm network commands both in a real session shell and through the app's frame loop. The
 * first test uses GxmShell with stderr folded into stdout and compares the exit code and output
 * for help, set, current and a connect that fails because nothing is paired. The second test types
 * into an AppHost session, unlocks advanced mode, and polls until PcActivity is on top and its
 * discover button answers.
 */
package com.brivero.next.networkbuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brivero.next.coreterminal.GxmShell;
import com.brivero.next.host.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * gxm network typed into a session of TerminalService: the PC client run by the gxm client, and
 * `gxm network open` taken by MainActivity's frame loop.
 */
@RunWith(RobolectricTestRunner.class)
public class PcNetworkCommandsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void gxmNetworkRunsThePcClientInTheSession() throws Exception {
        try (GxmShell shell = GxmShell.start()) {
            assertArrayEquals(new String[] {"0", app.getString(R.string.pc_cli_help) + "\n"},
                    shell(shell, "gxm network help"));
            // With --json, set answers with one object whose ok flag and data.address are checked.
            String[] set = shell(shell, "gxm network --json set desk --address 127.0.0.1:9");
            assertEquals("0", set[0]);
            JSONObject reply = new JSONObject(set[1]);
            assertTrue(reply.getBoolean("ok"));
            assertEquals("127.0.0.1:9", reply.getJSONObject("data").getString("address"));
            // current prints key=value lines, with paired false since nothing was paired.
            assertArrayEquals(new String[] {"0", "pc_id=desk\naddress=127.0.0.1:9\npaired=false\n"},
                    shell(shell, "gxm network current"));
            // The failure exits 1 and prints the error text, its code, and then the CLI hint line.
            assertArrayEquals(new String[] {"1", app.getString(R.string.pc_error_pc_not_paired)
                    + "\npc_not_paired\n" + app.getString(R.string.pc_cli_hint) + "\n"},
                    shell(shell, "gxm network connect"));
        }
    }

    @Test
    public void gxmNetworkOpenStartsPcActivityFromTheTerminal() throws Exception {
        // As the start runs the app: the launcher's MainActivity, its welcome, its first session.
        AppHost host = new AppHost();
        host.startShell();
        // PcActivity finishes itself while advanced mode is locked, so the unlock comes first.
        host.type("gxm advanced unlock");
        // The frame loop opens the screen `gxm network open` asks for, with the client's answers.
        host.type("gxm network open");
        // Each until polls for up to 10 seconds; press is retried until the button exists and is
        // pressed.
        assertTrue(host.until(() -> host.top() instanceof PcActivity, 10_000));
        assertTrue(host.until(() -> host.press(app.getString(R.string.pc_discover)), 10_000));
        assertTrue(host.until(() -> host.describe().contains(app.getString(R.string.pc_not_found)), 10_000));
        // Destroys the service the host started, ending its sessions.
        host.terminalService().onDestroy();
    }

    /** Runs a command in the session's shell; gives its exit code and output, stderr included. */
    private static String[] shell(GxmShell shell, String command) throws Exception {
        // "2>&1" puts error output in the compared text; only the exit code and output of the
        // result are kept.
        String[] result = shell.run(command + " 2>&1");
        return new String[] {result[0], result[1]};
    }
}
