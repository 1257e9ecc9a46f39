/*
 * With real draw traversals on, prints "alpha beta gamma" and selects on that row by long press.
 * It then drags the end handle and taps the floating menu's Copy, Paste, Share and Select all,
 * checking the clipboard, the shell's output and the chooser intent. The row is worked out once
 * and kept in a field, which longPress, dragEnd and touch all use together with terminal and
 * window. The draw setting is static, so the @After method switches it back off for later tests.
 */
package com.brivero.next.coreterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.brivero.next.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;
import java.util.Arrays;

/** Job 4: selecting text by long press, moving its handle, and the selection menu's actions. */
@RunWith(RobolectricTestRunner.class)
public class SelectionTest {
    private AppHost host;
    private View window;
    private TerminalView terminal;
    private long row;

    @After
    public void plainFrames() {
        // The setting is global to ShadowView and outlives this test unless reset here.
        ShadowView.setUseRealDrawTraversals(false);
    }

    @Test
    public void longPressHandlesAndMenuActions() {
        // The display draws each frame (the handles are placed in drawing, and the magnifier
        // shown while a handle is dragged has a surface of its own).
        ShadowView.setUseRealDrawTraversals(true);
        host = new AppHost();
        host.startShell();
        Activity activity = host.top();
        window = activity.getWindow().getDecorView();
        terminal = AppHost.find(window, TerminalView.class);
        host.type("echo alpha beta gamma");
        assertTrue(host.until(() -> HostTerminal.screen(host.session()).contains("\nalpha beta gamma\n"), 10_000));
        host.pump(500);
        // As in the links test: the screen index plus liveStart gives the absolute row.
        row = host.session().latestFrame().liveStart
                + Arrays.asList(HostTerminal.screen(host.session()).split("\n")).indexOf("alpha beta gamma");
        ClipboardManager clipboard = host.app.getSystemService(ClipboardManager.class);

        // A long press selects the word under the finger; dragging the end handle widens it.
        TerminalSelection selection = longPress(7);
        // In "alpha beta gamma", beta fills columns 6 to 9, so a press at 7 selects 6 up to an
        // exclusive end of 10. Dragging the end to 16 takes in " gamma", which fills columns 10 to
        // 15.
        assertEquals(6, selection.range.start.column);
        assertEquals(10, selection.range.end.column);
        dragEnd(10, 16);
        assertEquals(16, selection.range.end.column);
        // Copy puts the text on the clipboard and ends the selection.
        menu(host.app.getString(android.R.string.copy));
        assertTrue(host.until(() -> clipboard.hasPrimaryClip()
                && "beta gamma".contentEquals(clipboard.getPrimaryClip().getItemAt(0).getText()), 5_000));
        assertNull(AppHost.find(window, TerminalSelection.class));

        // Paste sends the clipboard to the shell.
        terminal.onCreateInputConnection(new EditorInfo()).commitText("echo ", 1);
        host.pump(100);
        // Column 1 lies in "alpha"; this long press is made only to bring up the menu that holds
        // Paste.
        longPress(1);
        menu(host.app.getString(android.R.string.paste));
        assertNull(AppHost.find(window, TerminalSelection.class));
        host.type("");
        assertTrue(host.until(() -> HostTerminal.screen(host.session()).contains("\nbeta gamma\n"), 10_000));

        // Share hands the selected word to a chooser of the device's apps.
        host.pump(300);
        // Column 13 lies in "gamma", columns 11 to 15, so the shared text is "gamma".
        selection = longPress(13);
        menu(host.app.getString(R.string.terminal_selection_share));
        assertTrue(host.until(() -> host.external.stream()
                .anyMatch(started -> Intent.ACTION_CHOOSER.equals(started.getAction())), 5_000));
        Intent chooser = host.external.stream()
                .filter(started -> Intent.ACTION_CHOOSER.equals(started.getAction())).findFirst().get();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("gamma", send.getStringExtra(Intent.EXTRA_TEXT));
        // Dragged back onto the start, the end handle leaves the selection empty.
        dragEnd(16, 11);
        assertEquals(11, selection.range.start.column);
        assertEquals(11, selection.range.end.column);
        // Select all, then copy: every line of the session.
        menu(host.app.getString(android.R.string.selectAll));
        menu(host.app.getString(android.R.string.copy));
        // Select all covers the first command and its output, then the pasted command "echo beta
        // gamma" and its output.
        assertTrue(host.until(() -> clipboard.getPrimaryClip().getItemAt(0).getText().toString()
                .startsWith("Brivero $ echo alpha beta gamma\nalpha beta gamma\nBrivero $ echo beta gamma\nbeta gamma\n"), 5_000));
    }

    /** Holds a finger on that column of the row until the long press fires; the selection made. */
    private TerminalSelection longPress(int column) {
        // +1 keeps off the cell's left edge, and half the height centres the touch on the row.
        float x = terminal.selectionX(column) + 1, y = terminal.selectionY(row) + terminal.selectionHeight() / 2;
        touch(MotionEvent.ACTION_DOWN, x, y, SystemClock.uptimeMillis());
        // The main looper idles for 20 ms past the long-press timeout while the finger is still
        // down, so the long press fires before the up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 20));
        touch(MotionEvent.ACTION_UP, x, y, SystemClock.uptimeMillis());
        host.pump(200);
        TerminalSelection selection = AppHost.find(window, TerminalSelection.class);
        assertNotNull(selection);
        return selection;
    }

    /** Drags the end handle from one column of the row to another in four moves. */
    private void dragEnd(int from, int to) {
        // The touch starts 9 px right of the end column and 9 px below the row, on the end handle.
        float x = terminal.selectionX(from) + 9, y = terminal.selectionY(row) + terminal.selectionHeight() + 9;
        // Each move is a quarter of the distance, and negative when dragging back. For example,
        // from 10 to 16 with 20 px cells the distance is 120 px, so each step is 30 px.
        float step = (terminal.selectionX(to) - terminal.selectionX(from)) / 4;
        long time = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, time);
        // Moves come 30 ms apart (30 to 120 ms), and the up lands at 150 ms on the target column.
        for (int move = 1; move <= 4; move++) touch(MotionEvent.ACTION_MOVE, x + move * step, y, time + move * 30);
        touch(MotionEvent.ACTION_UP, x + 4 * step, y, time + 150);
        host.pump(100);
    }

    /** Taps the floating menu's item with that title. */
    private void menu(String title) {
        // The floating menu is in a window of its own, so every shown root other than the
        // activity's is searched. The matching text's nearest clickable ancestor, or the text
        // itself, gets the click. If no item matches, the test fails.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root == window || !root.isShown()) continue;
            for (TextView text : AppHost.texts(root)) {
                if (!title.contentEquals(text.getText())) continue;
                View button = text;
                while (!button.isClickable()) button = (View) button.getParent();
                button.performClick();
                host.pump(200);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private void touch(int action, float x, float y, long time) {
        int[] at = new int[2];
        terminal.getLocationInWindow(at);
        MotionEvent event = MotionEvent.obtain(time, time, action, at[0] + x, at[1] + y, 0);
        host.top().dispatchTouchEvent(event);
        event.recycle();
    }
}
