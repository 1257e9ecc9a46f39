/*
 * Drives VTermBridge by feeding escape sequences as UTF-8 through a small helper, and the shared
 * listener records each callback as a string in a list that the tests compare whole. The first
 * test checks which erases are reported, and that the primary screen stays readable while the
 * alternate screen is shown. The second test follows wrapped rows into scrollback. It then checks
 * that an exception thrown by a listener comes out of feed and also out of later calls to state.
 */
package com.brivero.next.coreterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** What the bridge adds to libvterm; shares TerminalSessionTest's Robolectric configuration. */
@RunWith(RobolectricTestRunner.class)
public class VTermBridgeTest {
    /**
     * The listener appends in callback order, and each test compares the whole list, so the order
     * of events is part of what is checked.
     */
    private final List<String> events = new ArrayList<>();

    private final VTermBridge.Listener listener = new VTermBridge.Listener() {
        @Override
        public void onBeforeEraseDisplay(boolean alternate, boolean selective, VTermCells cells) {
            events.add("erase " + alternate + " " + selective + " " + text(cells, 0));
        }

        @Override
        public void onScrollbackPush(VTermCells row) {
            // Each pushed row is copied with copyPacked and rebuilt with fromPacked, so the packed
            // form is exercised on every push; the rebuilt cells are dropped.
            VTermCells.fromPacked(1, row.columns, row.copyPacked());
            // continuesPrevious(0) is the wrap flag: at 4 columns, "efgh" follows on from "abcd"
            // and reports true.
            events.add("push " + text(row, 0) + " " + row.continuesPrevious(0));
        }

        @Override
        public void onBell() {
            // Always throws, so the second test can watch a listener failure escape the bridge.
            throw new IllegalStateException("listener failed");
        }
    };

    @Test
    public void wholeDisplayErasesAreAnnouncedAndThePrimaryScreenStaysReadable() {
        VTermBridge bridge = new VTermBridge(3, 8, bytes -> {}, listener);
        // "\033[2;1H\033[J" erases only from row 2 down and adds no event. The home-and-erase
        // split over two feeds is reported once, with "one" still on row 0.
        feed(bridge, "one\r\ntwo\033[2;1H\033[J");
        feed(bridge, "\033[H\033[");
        feed(bridge, "J");
        feed(bridge, "first\033[?1049h\033[Halt");
        assertTrue(bridge.state().alternateScreen);
        assertEquals("alt", text(bridge.cells(0, 3, 0, 8), 0));
        assertEquals("first", text(bridge.primaryCells(), 0));
        // The selective erase on the alternate screen is reported as alternate and selective, with
        // "alt" still visible, before 1049l returns to "first".
        feed(bridge, "\033[?2J\033[?1049l");
        assertFalse(bridge.state().alternateScreen);
        assertEquals("first", text(bridge.cells(0, 3, 0, 8), 0));
        assertEquals(List.of("erase false false one", "erase true true alt"), events);
        bridge.close();
    }

    @Test
    public void wrappedRowsReachScrollbackAsContinuationsUntilAListenerFails() {
        VTermBridge bridge = new VTermBridge(2, 4, bytes -> {}, listener);
        // At 4 columns, "abcdefghij" fills "abcd", "efgh" and "ij" on a 2-row screen. "ij" scrolls
        // "abcd" out, then the line feed scrolls "efgh" out.
        feed(bridge, "abcdefghij\r\n");
        assertEquals(List.of("push abcd false", "push efgh true"), events);
        // The bell's listener throws out of feed, and the erase after it adds no event.
        assertThrows(IllegalStateException.class, () -> feed(bridge, "\007\033[2J"));
        assertEquals(2, events.size());
        // Once a listener has failed, the bridge keeps failing: state() throws as well.
        assertThrows(IllegalStateException.class, bridge::state);
        bridge.close();
    }

    private static void feed(VTermBridge bridge, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        bridge.feed(bytes, 0, bytes.length);
    }

    /**
     * Empty cells (code point 0) read as spaces and trailing blanks are stripped, so "alt" in 8
     * columns compares as "alt".
     */
    private static String text(VTermCells cells, int row) {
        StringBuilder text = new StringBuilder();
        for (int column = 0; column < cells.columns; column++) {
            int codePoint = cells.codePointAt(row, column, 0);
            text.appendCodePoint(codePoint == 0 ? ' ' : codePoint);
        }
        return text.toString().stripTrailing();
    }
}
