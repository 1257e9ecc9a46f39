/*
 * Scans the devices InputManager reports and records whether any of them is a physical alphabetic
 * keyboard and whether any is an external mouse or touchpad. The static predicates take plain
 * values, so each rule can be evaluated without a live device. API level decides whether enabled
 * and external flags are read from the device or derived from vendor and product ids.
 */
package com.brivero.next.coreterminal;

import android.hardware.input.InputManager;
import android.os.Build;
import android.view.InputDevice;

final class TerminalInputDevices {
    final boolean keyboard;
    final boolean mouse;

    TerminalInputDevices(boolean keyboard, boolean mouse) {
        this.keyboard = keyboard;
        this.mouse = mouse;
    }

    static TerminalInputDevices read(InputManager manager) {
        boolean keyboard = false;
        boolean mouse = false;
        if (manager != null) {
            for (int id : manager.getInputDeviceIds()) {
                InputDevice device = manager.getInputDevice(id);
                if (device == null) continue;
                // The results are ORed together, so one qualifying device among many is enough; a
                // null manager gives false for both.
                keyboard |= physicalKeyboard(device.isVirtual(), device.getSources(), device.getKeyboardType());
                mouse |= physicalMouse(device);
            }
        }
        return new TerminalInputDevices(keyboard, mouse);
    }

    static boolean physicalKeyboard(boolean virtual, int sources, int keyboardType) {
        // All keyboard source bits must be set and the type must be alphabetic; a non-alphabetic
        // keyboard does not count.
        return !virtual && (sources & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD
                && keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC;
    }

    static boolean physicalMouse(InputDevice device) {
        // isEnabled exists from API 27 and isExternal from API 29; older releases use a heuristic.
        boolean admittedPointer = Build.VERSION.SDK_INT < 27 || device.isEnabled();
        boolean external = Build.VERSION.SDK_INT >= 29 ? device.isExternal()
                : legacyExternalPointer(device.getSources(), device.getVendorId(), device.getProductId());
        return physicalMouse(device.isVirtual(), admittedPointer, external, device.getSources());
    }

    static boolean physicalMouse(boolean virtual, boolean admittedPointer, boolean external, int sources) {
        // A touchscreen or stylus source disqualifies the device even if it also reports a mouse
        // or touchpad source.
        return !virtual && admittedPointer && external && !directTouch(sources)
                && (source(sources, InputDevice.SOURCE_MOUSE) || source(sources, InputDevice.SOURCE_TOUCHPAD));
    }

    /** A touchpad only counts as external when it reports a vendor or product id. */
    static boolean legacyExternalPointer(int sources, int vendor, int product) {
        // A touchpad with vendor 0 and product 0 gives false; a mouse-only device counts whatever
        // its ids are.
        return !directTouch(sources) && (source(sources, InputDevice.SOURCE_TOUCHPAD)
                ? vendor != 0 || product != 0 : source(sources, InputDevice.SOURCE_MOUSE));
    }

    private static boolean directTouch(int sources) {
        return source(sources, InputDevice.SOURCE_TOUCHSCREEN)
                || source(sources, InputDevice.SOURCE_STYLUS);
    }

    private static boolean source(int sources, int source) {
        // All bits of the constant must be present, because source constants combine a class bit
        // with device bits.
        return (sources & source) == source;
    }
}
