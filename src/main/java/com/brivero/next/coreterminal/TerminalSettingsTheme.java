/*
 * Builds the settings screen palette from the terminal's saved appearance, read from
 * settings/terminal.appearance in the app's files directory. An IOException while reading falls
 * back to the default appearance. palette maps the style's chrome colors onto the palette's six
 * slots.
 */
package com.brivero.next.coreterminal;

import android.content.Context;

import com.brivero.next.settingsui.SettingsPalette;

import java.io.File;
import java.io.IOException;

public final class TerminalSettingsTheme {
    private TerminalSettingsTheme() {}

    public static SettingsPalette read(Context context) {
        TerminalAppearance.State state;
        try {
            state = new TerminalAppearance(new TerminalSettings.FileStorage(
                    new File(context.getFilesDir(), "settings/terminal.appearance"))).get();
        } catch (IOException ignored) {
            state = TerminalAppearance.DEFAULT;
        }
        return palette(state.style);
    }

    static SettingsPalette palette(TerminalAppearance.Style style) {
        TerminalChrome colors = TerminalChrome.of(style);
        return new SettingsPalette(colors.surface, colors.raised, colors.outline, colors.text,
                colors.secondary, colors.accent);
    }
}
