/*
 * Fills the history with 300 numbered lines, then scrolls back through it by touch and by the
 * desktop actions. The history badge is read after each move as a pair [top line, total], parsed
 * by badge() from the same string resources the app formats. touch() builds single MotionEvents at
 * a fixed x through the activity window, and actions() reaches each desktop action through the ⚙
 * menu. The test also checks the Stay switch, which keeps the view in history while typing, and
 * the History page switch that saves the clear mode.
 */
package com.brivero.next.coreterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.brivero.next.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Job 3: scrolling back through history by touch, the line badge and the desktop actions. */
@RunWith(RobolectricTestRunner.class)
public class ScrollbackTest {
    private AppHost host;
    private TerminalView terminal;
    private TerminalScene scene;

    @Test
    public void dragFlingBadgeActionsAndClearSwitch() {
        host = new AppHost();
        host.startShell();
        Activity activity = host.top();
        terminal = AppHost.find(activity.getWindow().getDecorView(), TerminalView.class);
        scene = AppHost.find(activity.getWindow().getDecorView(), TerminalScene.class);
        host.type("for i in {1..300}; do echo $i; done");
        // The prompt right after 300 shows that the loop has ended; on failure, the screen is the
        // assertion message.
        if (!host.until(() -> HostTerminal.screen(host.session()).contains("\n300\nBrivero $"), 10_000))
            throw new AssertionError(HostTerminal.screen(host.session()));
        // The shell has finished writing once its output stays still.
        for (long output = -1; output != host.session().latestFrame().output; host.pump(300)) {
            output = host.session().latestFrame().output;
        }
        // At the bottom of the history the badge is hidden.
        assertNull(badge());

        // A slow drag down moves back into history and shows the badge; no fling follows.
        long time = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 100, time);
        // Ten 20 px moves, 50 ms apart, take the finger from 100 to 300. The last move repeats 300
        // after a further 300 ms, so the finger is still when it lifts.
        for (int step = 1; step <= 10; step++) touch(MotionEvent.ACTION_MOVE, 100 + step * 20, time + step * 50);
        touch(MotionEvent.ACTION_MOVE, 300, time + 800);
        touch(MotionEvent.ACTION_UP, 300, time + 810);
        host.pump(100);
        long[] dragged = badge();
        assertNotNull(dragged);
        // The content follows the finger: 200 px up from the bottom row.
        assertEquals(dragged[1] - terminal.rows() + 1 - (long) Math.ceil(200 / terminal.selectionHeight()), dragged[0]);
        host.pump(300);
        // An unchanged top line after more pumping shows that no fling ran.
        assertEquals(dragged[0], badge()[0]);

        // A quick flick keeps scrolling after the finger lifts.
        time = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 100, time);
        touch(MotionEvent.ACTION_MOVE, 160, time + 10);
        touch(MotionEvent.ACTION_MOVE, 220, time + 20);
        // 140 px in 25 ms makes a fast release.
        touch(MotionEvent.ACTION_UP, 240, time + 25);
        // The position at release is the baseline; after 400 ms the top line must be smaller,
        // further back in history.
        long released = badge()[0];
        host.pump(400);
        assertTrue(badge()[0] < released);

        // Tapping the badge jumps to the bottom.
        scene.historyBadge.performClick();
        host.pump(50);
        assertNull(badge());

        // Desktop actions: top, go to line (refusing a bad number), bottom.
        actions(R.string.terminal_history_top);
        // History lines are numbered from 1.
        assertEquals(1, badge()[0]);
        actions(R.string.terminal_history_goto);
        AlertDialog go = (AlertDialog) host.dialogs().get(host.dialogs().size() - 1);
        EditText line = AppHost.find(go.getWindow().getDecorView(), EditText.class);
        // 0 is refused: the dialog stays open and the field shows an error.
        line.setText("0");
        go.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump(50);
        assertTrue(go.isShowing());
        assertNotNull(line.getError());
        line.setText("50");
        go.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump(200);
        assertFalse(go.isShowing());
        assertEquals(50, badge()[0]);
        // What the view shows there, copied once the history lines have been read.
        ClipboardManager clipboard = host.app.getSystemService(ClipboardManager.class);
        // Each attempt opens the actions again and copies. The loop ends once the clipboard holds
        // something.
        assertTrue(host.until(() -> {
            actions(R.string.terminal_copy);
            return clipboard.hasPrimaryClip();
        }, 10_000));
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("49\n50\n"));
        actions(R.string.terminal_history_bottom);
        assertNull(badge());

        // Stay keeps the view where it is while typing; without it, input returns to the bottom.
        openActions();
        // The newest dialog is the actions dialog, and its only Switch is Stay.
        Switch stay = AppHost.find(host.dialogs().get(host.dialogs().size() - 1).getWindow().getDecorView(), Switch.class);
        stay.performClick();
        // Pressing Top both moves the view and leaves the dialog, so the typing reaches the shell
        // with Stay on.
        host.press(host.app.getString(R.string.terminal_history_top));
        host.type("echo still");
        host.pump(300);
        assertEquals(1, badge()[0]);
        openActions();
        stay = AppHost.find(host.dialogs().get(host.dialogs().size() - 1).getWindow().getDecorView(), Switch.class);
        assertTrue(stay.isChecked());
        stay.performClick();
        // Stay is turned back off, then the dialog is cancelled so the next typing goes to the
        // shell.
        host.press(host.app.getString(android.R.string.cancel));
        host.type("echo back");
        host.pump(300);
        assertNull(badge());

        // The History page's switch saves the clear mode.
        ClearMode before = host.terminalService().clearMode();
        host.press("⚙");
        host.press(host.app.getString(R.string.terminal_history_settings));
        Switch keep = AppHost.find(host.dialogs().get(host.dialogs().size() - 1).getWindow().getDecorView(), Switch.class);
        assertEquals(before == ClearMode.KEEP, keep.isChecked());
        keep.performClick();
        assertTrue(host.until(() -> host.terminalService().clearMode() != before, 5_000));
        host.pump(100);
        assertEquals(host.terminalService().clearMode() == ClearMode.KEEP, keep.isChecked());
    }

    /** The badge's line and total, or null while hidden. */
    private long[] badge() {
        // The sample text is formatted with 111111 and 222222 as line and total, through the same
        // resources the badge uses. It is quoted as a literal, and each placeholder is swapped for
        // \E(\d+)\Q to open a capture group. The match therefore works for any wording of the
        // resource: group 1 is the line, group 2 the total.
        if (scene.historyBadge.getVisibility() != View.VISIBLE) return null;
        String sample = host.app.getString(R.string.terminal_history_badge,
                host.app.getString(R.string.terminal_history_position, 111111L, 222222L));
        Matcher found = Pattern.compile(Pattern.quote(sample).replace("111111", "\\E(\\d+)\\Q")
                .replace("222222", "\\E(\\d+)\\Q")).matcher(scene.historyBadge.getText());
        assertTrue(scene.historyBadge.getText().toString(), found.matches());
        return new long[] {Long.parseLong(found.group(1)), Long.parseLong(found.group(2))};
    }

    private void openActions() {
        assertTrue(host.press("⚙"));
        assertTrue(host.press(host.app.getString(R.string.terminal_desktop_actions)));
    }

    private void actions(int action) {
        // The 200 ms pump lets the chosen action take effect before the badge is read.
        openActions();
        assertTrue(host.press(host.app.getString(action)));
        host.pump(200);
    }

    /** A finger on the terminal at that height, through the activity's window. */
    private void touch(int action, float y, long time) {
        int[] at = new int[2];
        terminal.getLocationInWindow(at);
        // x is fixed 150 px into the terminal; only the height changes between calls.
        MotionEvent event = MotionEvent.obtain(time, time, action, at[0] + 150, at[1] + y, 0);
        host.top().dispatchTouchEvent(event);
        event.recycle();
    }
}
