/*
 * Runs /bin/sh through TerminalSession and checks what reaches the screen. start gives the session
 * a fixed prompt, a fresh home, its own settings file and a history file, makes it visible and
 * waits for the first prompt; stop disposes it after each test and requires it to stop within 5 s.
 * Commands go in through text, as typing would send them. awaitFrame polls latestFrame until a
 * predicate holds, and row, rowIndex and screen turn a frame's VTermCells into trimmed text to
 * match against.
 */
package com.brivero.next.coreterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Runs /bin/sh through TerminalSession as TerminalService creates it, on the native PTY and
 * libvterm libraries. Every test that loads them shares this one Robolectric configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalSessionTest {
    /**
     * The trailing space separates the prompt from what is typed; row strips it, so matches use
     * PROMPT.trim().
     */
    private static final String PROMPT = "ready$ ";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private TerminalSettings settings;
    private TerminalSession session;

    private TerminalSession start() throws IOException, InterruptedException {
        File home = folder.newFolder("home");
        // The settings file does not exist yet, so the session starts in the default clear mode,
        // and the clear test relies on that mode emptying the history on the first clear.
        settings = new TerminalSettings(new TerminalSettings.FileStorage(
                new File(folder.getRoot(), "settings/clear-mode")));
        String id = UUID.randomUUID().toString();
        // The session is 24 rows by 80 columns; the last argument supplies the separator line that
        // keep mode writes after a clear.
        session = new TerminalSession(id, new String[] {"/bin/sh"},
                new String[] {"HOME=" + home, "PATH=/usr/bin:/bin", "TERM=xterm-256color",
                        "LANG=C.UTF-8", "PS1=" + PROMPT},
                24, 80, new File(folder.getRoot(), "history/" + id), settings, () -> "-- cleared --");
        session.setVisible(true);
        session.start();
        // A frame whose top row is the prompt shows that the shell has started and printed PS1.
        awaitFrame(frame -> row(frame.cells, 0).equals(PROMPT.trim()));
        return session;
    }

    @After
    public void stop() throws InterruptedException {
        if (session != null) {
            session.dispose();
            assertTrue(session.awaitStopped(5000));
        }
    }

    @Test
    public void coloursAndTheCursorComeFromTheCells() throws Exception {
        start();
        // printf turns \033 into ESC, so the screen gets red text, a reset and then plain text.
        session.text("printf '\\033[31mred\\033[0m plain\\n'\n", 0);
        // A cursor at column 7, the prompt's length, means the next prompt is drawn after the
        // output.
        TerminalSession.Frame frame = awaitFrame(f -> rowIndex(f.cells, "red plain") >= 0
                && f.terminal.cursorColumn == PROMPT.length());
        VTermCells cells = frame.cells;
        int red = rowIndex(cells, "red plain");
        // The top byte holds the colour kind and the low bits the palette index; SGR 31 selects
        // index 1.
        assertEquals(VTermCells.COLOR_INDEXED << 24 | 1, cells.foregroundAt(red, 0));
        int argb = cells.foregroundArgbAt(red, 0);
        // The resolved ARGB only has to be reddish: red channel above 0x80, green below 0x40.
        assertTrue((argb >>> 16 & 0xff) > 0x80 && (argb >>> 8 & 0xff) < 0x40);
        // Column 4 is the "p" of plain, written after the reset, so it has the default foreground
        // kind.
        assertEquals(VTermCells.COLOR_DEFAULT_FG, cells.foregroundAt(red, 4) >>> 24);
        assertEquals(VTermCells.COLOR_DEFAULT_BG, cells.backgroundAt(red, 0) >>> 24);
        assertEquals(red + 1, frame.terminal.cursorRow);
        assertTrue(frame.terminal.cursorVisible);
        assertEquals(PROMPT.trim(), row(cells, red + 1));
    }

    @Test
    public void clearEmptiesTheHistoryInStrictModeAndKeepsTheScreenInKeepMode() throws Exception {
        start();
        session.text("seq 1 40\n", 0);
        // history.end past history.first means 40 output lines and the prompts overflowed the 24
        // rows into the history.
        awaitFrame(f -> rowIndex(f.cells, "40") >= 0 && f.history.end > f.history.first);
        session.text("printf '\\033[2J'\n", 0);
        // clearSerial counts clears; 1 is the first clear, caused by the whole-screen erase.
        TerminalSession.Frame cleared = awaitFrame(f -> f.clearSerial == 1);
        assertEquals(cleared.history.first, cleared.history.end);

        // The session shares this settings object, and the next wait confirms that a frame reports
        // KEEP before the clear is sent.
        settings.set(ClearMode.KEEP);
        session.text("echo kept\n", 0);
        awaitFrame(f -> f.clearMode == ClearMode.KEEP && rowIndex(f.cells, "kept") >= 0
                && rowIndex(f.cells, "kept") + 1 == rowIndex(f.cells, PROMPT.trim()));
        session.text("printf '\\033[H\\033[J'\n", 0);
        // Cursor home followed by erase-below clears the whole screen, counted as the second
        // clear.
        TerminalSession.Frame kept = awaitFrame(f -> f.clearSerial == 2);
        // The erased screen, then the separator, went into the history.
        long end = kept.history.end;
        // History is read asynchronously: the request asks for the last three lines at 80 columns
        // and latestHistory fills in later, so the loop polls for up to 5 s.
        session.requestHistory(end - 3, 3, 80);
        long deadline = System.nanoTime() + 5_000_000_000L;
        while ((session.latestHistory() == null || session.latestHistory().line(end - 1) == null)
                && System.nanoTime() < deadline) Thread.sleep(10);
        HistoryStore.Window window = session.latestHistory();
        assertEquals("kept", row(window.line(end - 3), 0));
        // The command shows its literal backslash sequence because this line is the echo of the
        // input, not printf's output.
        assertEquals(PROMPT + "printf '\\033[H\\033[J'", row(window.line(end - 2), 0));
        // The separator text comes from the supplier passed to the constructor.
        assertEquals("-- cleared --", row(window.line(end - 1), 0));
    }

    @Test
    public void theShellsExitReachesTheExitedPhaseWithItsCode() throws Exception {
        start();
        session.text("exit 3\n", 0);
        assertTrue(session.awaitStopped(5000));
        TerminalSession.Frame frame = session.latestFrame();
        assertEquals(TerminalSession.Phase.EXITED, frame.phase);
        // exitCode is an Integer, so the expected value is boxed and compared by value.
        assertEquals(Integer.valueOf(3), frame.exitCode);
    }

    private TerminalSession.Frame awaitFrame(Predicate<TerminalSession.Frame> wanted)
            throws InterruptedException {
        // The 10 s deadline is measured with nanoTime, so changes to the wall clock don't shorten
        // or stretch it.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < deadline) {
            TerminalSession.Frame frame = session.latestFrame();
            // Frames without cells are skipped because every predicate reads the cells.
            if (frame != null && frame.cells != null && wanted.test(frame)) return frame;
            Thread.sleep(10);
        }
        TerminalSession.Frame frame = session.latestFrame();
        // On timeout the error gives the phase and the last screen, or "none" when no frame had
        // cells.
        throw new AssertionError("no such frame; phase " + session.phase() + ", screen:\n"
                + (frame == null || frame.cells == null ? "none" : screen(frame.cells)));
    }

    private static String row(VTermCells cells, int row) {
        StringBuilder text = new StringBuilder();
        for (int column = 0; column < cells.columns; column++) {
            // Cells reporting width 0 are skipped and add no character to the text.
            if (cells.widthAt(row, column) == 0) continue;
            int codePoint = cells.codePointAt(row, column, 0);
            // Code point 0 marks an empty cell and becomes a space, which stripTrailing removes at
            // the row's end; the prompt row "ready$ " thus reads "ready$".
            text.appendCodePoint(codePoint == 0 ? ' ' : codePoint);
        }
        return text.toString().stripTrailing();
    }

    private static int rowIndex(VTermCells cells, String text) {
        // Returns the first matching row from the top, or -1 when none matches.
        for (int row = 0; row < cells.rows; row++) if (row(cells, row).equals(text)) return row;
        return -1;
    }

    private static String screen(VTermCells cells) {
        StringBuilder text = new StringBuilder();
        for (int row = 0; row < cells.rows; row++) text.append(row(cells, row)).append('\n');
        return text.toString();
    }
}
