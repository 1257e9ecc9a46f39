/*
 * Checks that a clear-mode file whose content is not a known mode makes TerminalSettings
 * construction fail with IOException instead of falling back to a default.
 */
package com.brivero.next.coreterminal;

import static org.junit.Assert.assertThrows;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TerminalSettingsTest {
    @Test
    public void anUnreadableClearModeFileIsAnError() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "settings/terminal.clear-mode");
        Files.createDirectories(file.getParentFile().toPath());
        // "sometimes" names no clear mode the settings accept.
        Files.writeString(file.toPath(), "sometimes");
        assertThrows(IOException.class, () -> new TerminalSettings(new TerminalSettings.FileStorage(file)));
    }
}
