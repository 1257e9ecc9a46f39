/*
 * Builds a TerminalModes over the terminal.modes and terminal.landscape files in files/settings
 * and returns its unlocked flag. It reads the files anew on every call and caches nothing.
 */
package com.brivero.next.coreterminal;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/** Reads whether advanced mode is unlocked, from the settings files TerminalService keeps. */
public final class TerminalAdvancedAccess {
    private TerminalAdvancedAccess() {}

    /** A settings file that cannot be read counts as locked. */
    public static boolean unlocked(Context context) {
        File settings = new File(context.getFilesDir(), "settings");
        try {
            // These file names must match the ones the settings are saved under.
            return new TerminalModes(
                    new TerminalSettings.FileStorage(new File(settings, "terminal.modes")),
                    new TerminalSettings.FileStorage(new File(settings, "terminal.landscape")))
                    .get().unlocked;
        } catch (IOException unreadable) {
            return false;
        }
    }
}
