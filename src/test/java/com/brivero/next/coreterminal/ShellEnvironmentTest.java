package com.brivero.next.coreterminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * A session's shell as TerminalService starts it (ShellEnvironment's command and environment,
 * the starter profile installed from the assets), its control folder polled by TerminalControl,
 * and the gxm client typed into the shell.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellEnvironmentTest {
    private GxmShell shell;

    @Before
    public void start() throws Exception {
        shell = GxmShell.start();
    }

    @After
    public void stop() throws Exception {
        shell.close();
    }

    /** The request folders left in the session's control folder. */
    private String[] requests() throws Exception {
        return shell.run("ls -A \"$BRIVERO_CONTROL_DIR\"");
    }

    @Test
    public void gxmIsAnsweredThroughTheSessionsControlFolderWithAndWithoutJson() throws Exception {
        assertArrayEquals(new String[] {"0", shell.home.getCanonicalPath() + "\n", ""}, shell.run("pwd -P"));
        assertTrue(shell.gxm(0, "term style set amber").startsWith("style=amber\n"));
        String[] status = shell.run("gxm term style status --json");
        assertEquals("0", status[0]);
        JSONObject reply = new JSONObject(status[1]);
        assertTrue(reply.getBoolean("ok"));
        assertEquals("term.style", reply.getString("cmd"));
        assertEquals("amber", reply.getJSONObject("data").getString("style"));
        // An answer the app refuses keeps its exit code, and every request folder is removed.
        assertEquals("2", shell.run("gxm term style bright")[0]);
        assertArrayEquals(new String[] {"0", "", ""}, requests());
    }

    @Test
    public void argumentsTheRequestFileCannotCarryAreRefusedAndASilentAppIsUnavailable() throws Exception {
        String badArguments = shell.service().getString(R.string.terminal_control_bad_arguments);
        assertArrayEquals(new String[] {"2", "", badArguments + "\n"},
                shell.run("gxm term style \"$(printf 'set\\namber')\""));
        assertArrayEquals(new String[] {"5", "", shell.service().getString(R.string.terminal_control_unavailable) + "\n"},
                shell.run("BRIVERO_CONTROL_DIR=$HOME/gone gxm term style status"));
        assertArrayEquals(new String[] {"0", "", ""}, requests());
    }

    @Test
    public void historySaveWritesTheActiveSessionsHistoryToTheFile() throws Exception {
        shell.session.text("echo marker-line\n", 0);
        File saved = new File(shell.home, "saved.txt");
        assertTrue(shell.gxm(0, "term history-save all --output \"$HOME/saved.txt\"")
                .endsWith(" " + saved.getPath() + "\n"));
        assertTrue(GxmShell.read(saved).contains("\nmarker-line\n"));
    }
}
