/*
 * Runs a real shell through AppHost, prints a line holding a URL, taps the URL on the TerminalView
 * and checks that exactly one ACTION_VIEW intent for that URL was started. It then turns the Links
 * switch off in the settings dialog and taps the same spot again, expecting no new intent. tap()
 * sends a down/up pair through the activity's window and pumps. opened() counts VIEW intents in
 * host.external, so the count is cumulative over the whole test. The tap position is worked out
 * once from the echoed line's row and reused after the setting changes.
 */
package com.brivero.next.coreterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Switch;

import com.brivero.next.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Job 9: tapping a URL on the screen opens it while links are on; the settings switch. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    private AppHost host;

    @Test
    public void tapOpensLinkOnlyWhileLinksAreOn() {
        host = new AppHost();
        host.startShell();
        TerminalView terminal = AppHost.find(host.top().getWindow().getDecorView(), TerminalView.class);
        host.type("echo see https://example.com/page here");
        String line = "see https://example.com/page here";
        // Wrapping the line in newlines matches only the output line. The typed command line also
        // holds the URL, but it carries the prompt and "echo " in front.
        assertTrue(host.until(() -> HostTerminal.screen(host.session()).contains("\n" + line + "\n"), 10_000));
        host.pump(300);
        // The line's index in the screen text is offset by liveStart to give the absolute row that
        // selectionY takes. For example, with liveStart 0 and the line third on screen, row is 2.
        long row = host.session().latestFrame().liveStart
                + Arrays.asList(HostTerminal.screen(host.session()).split("\n")).indexOf(line);
        float x = terminal.selectionX(12) + 1, y = terminal.selectionY(row) + terminal.selectionHeight() / 2;

        tap(terminal, x, y);
        assertEquals(1, opened());
        Intent view = host.external.stream().filter(started -> Intent.ACTION_VIEW.equals(started.getAction()))
                .findFirst().get();
        assertEquals("https://example.com/page", view.getDataString());

        // The Links switch on the settings page turns links off and saves it.
        assertTrue(host.press("⚙"));
        AlertDialog settings = (AlertDialog) host.dialogs().get(host.dialogs().size() - 1);
        Switch links = AppHost.find(settings.getWindow().getDecorView(), Switch.class);
        assertEquals(host.app.getString(R.string.terminal_links), links.getText().toString());
        assertTrue(links.isChecked());
        links.performClick();
        // The switch's change reaches the service asynchronously, so this polls for up to 5 s
        // before looking at the switch again.
        assertTrue(host.until(() -> !host.terminalService().linksEnabled(), 5_000));
        host.pump(100);
        assertFalse(links.isChecked());
        // The settings dialog is dismissed so the next tap goes to the terminal.
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump(100);

        tap(terminal, x, y);
        // Still 1: the earlier intent is counted again and no new one was added.
        assertEquals(1, opened());
    }

    private long opened() {
        return host.external.stream().filter(started -> Intent.ACTION_VIEW.equals(started.getAction())).count();
    }

    private void tap(TerminalView terminal, float x, float y) {
        int[] at = new int[2];
        terminal.getLocationInWindow(at);
        long time = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Event time is time + 50 × action. ACTION_DOWN is 0 and ACTION_UP is 1, so the down
            // is at time and the up 50 ms later, a short tap. Coordinates are offset by the view's
            // place in the window because the event goes to the activity.
            MotionEvent event = MotionEvent.obtain(time, time + 50 * action, action, at[0] + x, at[1] + y, 0);
            host.top().dispatchTouchEvent(event);
            event.recycle();
        }
        host.pump(200);
    }
}
