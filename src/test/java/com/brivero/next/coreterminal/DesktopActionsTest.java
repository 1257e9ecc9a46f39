/*
 * Checks that a mouse right-click on the terminal opens the desktop actions dialog. It is first
 * sent as an ordinary mouse event through the activity, then as a captured relative pointer event.
 * Plugging in a keyboard and a mouse makes the terminal service switch to landscape and note the
 * mouse. The test then grants pointer capture through the view root and sends button events
 * straight to the decor view. The mouse helper builds single-pointer events with the secondary
 * button held on down and none on up.
 */
package com.brivero.next.coreterminal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.brivero.next.MainActivity;
import com.brivero.next.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class DesktopActionsTest {
    /**
     * Job 17: a right-click on the terminal opens the desktop actions (ScrollbackTest opens them
     * from the Settings entry and copies with them).
     */
    @Test
    public void rightClickOpensTheDesktopActions() {
        AppHost host = new AppHost();
        MainActivity activity = host.startShell();
        String title = "[" + host.app.getString(R.string.terminal_desktop_actions) + "]";
        View decor = activity.getWindow().getDecorView();

        // The mouse's right button on the terminal.
        TerminalView terminal = AppHost.find(decor, TerminalView.class);
        int[] at = new int[2];
        // The coordinates are in window space, so the click lands 40 px inside the terminal's
        // top-left corner.
        terminal.getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.dispatchTouchEvent(mouse(action, InputDevice.SOURCE_MOUSE, at[0] + 40, at[1] + 40));
        }
        host.pump(100);
        assertTrue(host.describe().contains(title));
        // Cancel must close the dialog, so its title is gone before the captured case starts.
        assertTrue(host.press(host.app.getString(android.R.string.cancel)));
        assertFalse(host.describe().contains(title));

        // With a keyboard and a mouse the phone turns to landscape and captures the mouse; its
        // right button then comes as a relative event to the terminal's pointer.
        host.plug(new InputDevice.Builder().setId(7).setName("USB keyboard").setExternal(true)
                .setSources(InputDevice.SOURCE_KEYBOARD)
                .setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC).build());
        host.plug(new InputDevice.Builder().setId(8).setName("USB mouse").setExternal(true)
                .setSources(InputDevice.SOURCE_MOUSE).setEnabled(true).build());
        // The test waits until the landscape state reports the mouse.
        assertTrue(host.until(() -> host.terminalService().landscape().state().mouse, 20_000));
        // The device grants the capture the app asked for.
        ReflectionHelpers.callInstanceMethod(decor.getViewRootImpl(), "dispatchPointerCaptureChanged",
                ClassParameter.from(boolean.class, true));
        // Pumping delivers the capture change before any captured events are sent.
        host.pump(100);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Relative events carry no position, so 0, 0 is passed.
            decor.dispatchCapturedPointerEvent(mouse(action, InputDevice.SOURCE_MOUSE_RELATIVE, 0, 0));
        }
        host.pump(100);
        assertTrue(host.describe().contains(title));
        host.terminalService().onDestroy();
    }

    /** A mouse event with the right button held (down) or released (up). */
    private static MotionEvent mouse(int action, int source, float x, float y) {
        MotionEvent.PointerProperties[] pointer = {new MotionEvent.PointerProperties()};
        pointer[0].id = 0;
        pointer[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = x;
        coords[0].y = y;
        long now = SystemClock.uptimeMillis();
        // The button state is BUTTON_SECONDARY except on ACTION_UP, where it is 0 because the
        // button is released. Both the down time and the event time are now.
        return MotionEvent.obtain(now, now, action, 1, pointer, coords, 0,
                action == MotionEvent.ACTION_UP ? 0 : MotionEvent.BUTTON_SECONDARY,
                1f, 1f, 0, 0, source, 0);
    }
}
