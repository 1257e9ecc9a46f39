/*
 * Follows the terminal across display changes on a running app. Under automatic mode a physical
 * keyboard turns the phone to landscape, and the Display page's OFF and AUTO choices, found by
 * their enum tags, switch that off and on. An HDMI display moves the terminal onto a presentation.
 * Keys typed there reach the same shell session, whose frame width follows the external terminal's
 * columns, while the phone shows the dark pad in portrait. Removing the display closes the
 * presentation, hides the pad, and restores landscape and keyboard input on the phone.
 */
package com.brivero.next.coreterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

import com.brivero.next.MainActivity;
import com.brivero.next.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
    /** Job 12: the Display page's landscape mode with a keyboard, and HDMI takeover and back. */
    @Test
    public void landscapeFollowsTheKeyboardAndHdmiTakesTheTerminalOver() {
        AppHost host = new AppHost();
        MainActivity activity = host.startShell();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(host.press("⚙"));
        assertTrue(host.press(host.app.getString(R.string.terminal_display_title)));
        // The Display page is the last dialog opened.
        View page = host.dialogs().get(host.dialogs().size() - 1).getWindow().getDecorView();

        // Automatic: a physical keyboard turns the phone to landscape.
        host.plug(new InputDevice.Builder().setId(7).setName("USB keyboard").setExternal(true)
                .setSources(InputDevice.SOURCE_KEYBOARD)
                .setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC).build());
        assertTrue(host.until(() -> activity.getRequestedOrientation()
                == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, 20_000));
        // The page tells the keyboard is there.
        TerminalLandscape.State state = host.terminalService().landscape().state();
        assertTrue(host.until(() -> host.describe().contains(host.app.getString(
                R.string.terminal_display_devices,
                host.app.getString(R.string.terminal_device_connected),
                host.app.getString(R.string.terminal_device_disconnected),
                state.width, state.height, state.columns, state.rows)), 20_000));

        // Off: saved, and the phone stays portrait with the keyboard.
        page.findViewWithTag(TerminalLandscape.Mode.OFF).performClick();
        assertTrue(host.until(() -> activity.getRequestedOrientation()
                == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, 20_000));
        // OFF must be stored in the service, not only shown on the page.
        assertEquals(TerminalLandscape.Mode.OFF, host.terminalService().landscapeMode());
        page.findViewWithTag(TerminalLandscape.Mode.AUTO).performClick();
        assertTrue(host.until(() -> activity.getRequestedOrientation()
                == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, 20_000));

        // An HDMI display with its audio: the terminal moves there, the phone becomes the dark pad.
        int id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
        Display display = host.app.getSystemService(DisplayManager.class).getDisplay(id);
        shadowOf(display).setName("HDMI Screen");
        shadowOf(display).setFlags(Display.FLAG_PRESENTATION);
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG)
                .putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1));
        assertTrue(host.until(() -> presentation(host) != null, 20_000));
        TerminalPresentation shown = presentation(host);
        // The test waits until the presentation's terminal has laid out its columns before typing.
        assertTrue(host.until(() -> shown.scene.terminal.columns() > 0, 20_000));
        // Typed on the keyboard, the line reaches the session through the external terminal.
        for (KeyEvent key : keys("echo on-$((40+2))\n")) shown.dispatchKeyEvent(key);
        // The shell expands $((40+2)), so on-42 on screen shows the line was run, not only echoed
        // as typed.
        assertTrue(host.until(() -> HostTerminal.screen(host.session()).contains("on-42"), 20_000));
        // The session's latest frame uses the external terminal's column count.
        assertEquals(shown.scene.terminal.columns(), host.session().latestFrame().cells.columns);
        HdmiPhonePad pad = AppHost.find(activity.getWindow().getDecorView(), HdmiPhonePad.class);
        assertTrue(pad.isShown());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(host.until(() -> host.describe().contains(host.app.getString(
                R.string.terminal_hdmi_status_active_soft, "HDMI Screen")), 20_000));

        // The display goes: the terminal is back on the phone, in landscape again, and typed into.
        ShadowDisplayManager.removeDisplay(id);
        assertTrue(host.until(() -> presentation(host) == null, 20_000));
        assertFalse(shown.isShowing());
        assertFalse(pad.isShown());
        assertTrue(host.until(() -> activity.getRequestedOrientation()
                == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, 20_000));
        for (KeyEvent key : keys("echo back-$((1+1))\n")) activity.dispatchKeyEvent(key);
        // back-2 shows that keys typed on the phone run commands again after the terminal comes
        // back.
        assertTrue(host.until(() -> HostTerminal.screen(host.session()).contains("back-2"), 20_000));
        host.terminalService().onDestroy();
    }

    private static KeyEvent[] keys(String text) {
        // Each character is turned into the key events the virtual keyboard would send, so the
        // trailing newline submits the line.
        return KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray());
    }

    private static TerminalPresentation presentation(AppHost host) {
        // Returns the first presentation among the open dialogs, or null when none is open.
        for (Dialog dialog : host.dialogs()) if (dialog instanceof TerminalPresentation) {
            return (TerminalPresentation) dialog;
        }
        return null;
    }
}
