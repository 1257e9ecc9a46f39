/*
 * Checks both ways into the hidden advanced panel on a full app started by AppHost: the Ctrl+Alt+G
 * chord on a hardware keyboard, and seven taps on About's version line. Opening the panel unlocks
 * the terminal service's modes. Its landscape switch forces sensor landscape and is saved, while
 * its lock button relocks, resets the override to automatic and closes the panel. The test ends by
 * opening the PC screen from the panel and destroying the service by hand.
 */
package com.brivero.next.coreterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.widget.Switch;

import com.brivero.next.BuildConfig;
import com.brivero.next.MainActivity;
import com.brivero.next.host.AppHost;
import com.brivero.next.networkbuilder.PcActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvancedPanelTest {
    /** Job 13: Ctrl+Alt+G and About's hidden action open the advanced panel, unlocking it. */
    @Test
    public void ctrlAltGAndAboutOpenTheAdvancedPanel() {
        AppHost host = new AppHost();
        MainActivity activity = host.startShell();
        String title = host.app.getString(R.string.terminal_advanced_title);

        // Ctrl+Alt+G on the hardware keyboard unlocks and shows the panel.
        int meta = KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON
                | KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON;
        // Both the generic and the left-side meta flags are set, as a real left Ctrl and left Alt
        // would report them. The down and up pair forms one key press.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_G, 0, meta));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_G, 0, meta));
        // host.describe lists dialog titles in brackets, so the bracketed title means the panel is
        // on screen.
        assertTrue(host.until(() -> host.describe().contains("[" + title + "]"), 20_000));
        assertTrue(host.terminalService().modes().unlocked);

        // The landscape override turns the phone even without a keyboard, and is saved.
        AlertDialog panel = (AlertDialog) host.dialogs().get(host.dialogs().size() - 1);
        // The first Switch in the panel is the landscape override.
        AppHost.find(panel.getWindow().getDecorView(), Switch.class).performClick();
        assertTrue(host.until(() -> activity.getRequestedOrientation()
                == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, 20_000));
        assertEquals(TerminalLandscape.Mode.ON, host.terminalService().landscapeMode());

        // Lock: the override falls back to automatic, the panel closes, the phone is portrait again.
        assertTrue(host.press(host.app.getString(R.string.terminal_advanced_lock)));
        assertTrue(host.until(() -> !panel.isShowing(), 20_000));
        assertFalse(host.terminalService().modes().unlocked);
        assertEquals(TerminalLandscape.Mode.AUTO, host.terminalService().landscapeMode());
        assertTrue(host.until(() -> activity.getRequestedOrientation()
                == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, 20_000));

        // About's hidden action: seven taps on the version line.
        assertTrue(host.press("⚙"));
        assertTrue(host.press(host.app.getString(R.string.terminal_about)));
        String version = host.app.getString(R.string.terminal_about_version,
                BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);
        // Each press must find the version line. The panel is expected only after all seven taps.
        for (int tap = 0; tap < 7; tap++) assertTrue(host.press(version));
        assertTrue(host.until(() -> host.describe().contains("[" + title + "]"), 20_000));
        assertTrue(host.terminalService().modes().unlocked);

        // Its PC network button starts the PC screen.
        assertTrue(host.press(host.app.getString(com.brivero.next.networkbuilder.R.string.pc_title)));
        assertTrue(host.until(() -> host.top() instanceof PcActivity, 20_000));
        // Pumping for half a second lets the PC activity run its startup, so a screen that closes
        // itself at once would show as finishing.
        host.pump(500);
        assertFalse(host.top().isFinishing());
        host.terminalService().onDestroy();
    }
}
