/*
 * Builds a TerminalRegistry whose factory makes TerminalSession objects for /bin/sh without
 * starting them, and whose release callback records ids. It builds a TerminalControl over a
 * control file, file-backed settings and fixed messages, then hands it the registry. Every run()
 * call goes through execute with caller, the first session, as the calling session. The tests
 * check exit codes 0 and 3, the JSON error codes, the list format, and that only close releases a
 * session.
 */
package com.brivero.next.coreterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 5: `gxm session …` as TerminalControl dispatches it, over a registry of sessions that are
 * made but not started (no PTY runs).
 */
@RunWith(RobolectricTestRunner.class)
public class SessionCommandsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Ids the registry releases, in order; only close should add to it.
     */
    private final List<String> released = new ArrayList<>();
    private TerminalRegistry registry;
    private TerminalControl control;
    private TerminalSession caller;

    @Before
    public void setUp() throws Exception {
        // Sessions get the requested rows and columns, a fixed STRICT clear mode and no working
        // folder argument.
        registry = new TerminalRegistry((id, rows, columns) -> new TerminalSession(id,
                new String[] {"/bin/sh"}, new String[0], rows, columns, null,
                () -> ClearMode.STRICT, () -> ""), released::add);
        TerminalControl.Messages messages = new TerminalControl.Messages() {
            @Override public String title() { return "title"; }
            @Override public String description() { return "description"; }
            @Override public String invalidArguments() { return "invalid"; }
            @Override public String saveFailed() { return "failed"; }
            // The raw mode value is returned, so output shows it unchanged.
            @Override public String state(ClearMode mode) { return mode.value; }
        };
        control = new TerminalControl(new File(folder.getRoot(), "control"), new TerminalSettings(
                new TerminalSettings.FileStorage(new File(folder.getRoot(), "clear-mode"))), messages);
        // The registry is set before any execute call.
        control.setRegistry(registry);
        // caller is the only entry, so "new" makes the count 2.
        caller = registry.add(24, 80).session;
    }

    @After
    public void tearDown() {
        // control closes before the registry it uses.
        control.close();
        registry.close();
    }

    private TerminalControl.Result run(String... args) { return control.execute(args, caller); }

    @Test
    public void newListRenameAndClose() {
        TerminalControl.Result created = run("session", "new", "--json");
        assertEquals(0, created.exit);
        assertEquals(2, registry.entries().size());
        // After "new", the registry's active entry is the session just made.
        String other = registry.active().id;
        assertTrue(created.json.contains("\"id\":\"" + other + "\""));

        // The name is the fourth word even when it reads --json.
        assertEquals(0, run("session", "rename", other, "--json", "--json").exit);
        assertEquals("--json", registry.get(other).customName);

        TerminalControl.Result list = run("session", "list");
        assertEquals(0, list.exit);
        // Each line is number, id, state, a marker for the caller or the active session, then the
        // custom name. Unstarted sessions show "starting".
        assertTrue(list.text, list.text.contains("1 " + caller.id() + " starting caller\n"));
        assertTrue(list.text, list.text.contains("2 " + other + " starting active --json\n"));

        assertEquals(0, run("session", "open", caller.id()).exit);
        assertEquals(caller, registry.active().session);

        assertEquals(0, run("session", "close", other).exit);
        assertNull(registry.get(other));
        // List.of compares as a list, so exactly one release, of the closed id.
        assertEquals(List.of(other), released);
    }

    @Test
    public void sessionMayNotStopItselfAndUnknownIdsAreNotFound() throws Exception {
        TerminalSession other = registry.add(24, 80).session;
        TerminalControl.Result refused = run("session", "close", caller.id());
        // Exit 3 is used both for refusing to close the caller and for an unknown id.
        assertEquals(3, refused.exit);
        assertTrue(refused.json, refused.json.contains("\"code\":\"CANNOT_STOP_CALLER\""));
        assertNotNull(registry.get(caller.id()));
        // text() returns true while the session still accepts input.
        assertTrue("the caller still takes input", caller.text("x", 0));

        TerminalControl.Result missing = run("session", "open", "00000000-0000-0000-0000-000000000000");
        assertEquals(3, missing.exit);
        assertTrue(missing.json, missing.json.contains("\"code\":\"SESSION_NOT_FOUND\""));

        // Another session may be ended: it stays listed and takes no more input.
        assertEquals(0, run("session", "end", other.id()).exit);
        assertNotNull(registry.get(other.id()));
        assertFalse(other.text("x", 0));
    }
}
