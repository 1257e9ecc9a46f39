/*
 * Application object that answers two app-wide queries: the settings palette comes from
 * TerminalSettingsTheme.read and advanced PC availability from TerminalAdvancedAccess.unlocked,
 * each given this application as context.
 */
package com.brivero.next;

import android.app.Application;

import com.brivero.next.coreterminal.TerminalAdvancedAccess;
import com.brivero.next.coreterminal.TerminalSettingsTheme;
import com.brivero.next.networkbuilder.PcActivity;
import com.brivero.next.settingsui.SettingsPalette;
import com.brivero.next.settingsui.SettingsUi;

public final class BriveroApplication extends Application
        implements SettingsUi.ThemeSource, PcActivity.AccessPolicy {
    @Override
    public SettingsPalette settingsPalette() {
        return TerminalSettingsTheme.read(this);
    }

    @Override
    public boolean advancedPcAvailable() {
        return TerminalAdvancedAccess.unlocked(this);
    }
}
