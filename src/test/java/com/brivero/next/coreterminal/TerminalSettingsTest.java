package com.brivero.next.coreterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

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
    public void clearModeSurvivesARestartOfItsStorage() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "settings/terminal.clear-mode");
        TerminalSettings settings = new TerminalSettings(new TerminalSettings.FileStorage(file));
        assertEquals(ClearMode.STRICT, settings.get());
        settings.set(ClearMode.KEEP);
        assertEquals(ClearMode.KEEP, new TerminalSettings(new TerminalSettings.FileStorage(file)).get());
        Files.writeString(file.toPath(), "sometimes");
        assertThrows(IOException.class, () -> new TerminalSettings(new TerminalSettings.FileStorage(file)));
        // The resource table built by aapt keeps the first commit's ids.
        assertEquals(0x7f04010b, R.string.terminal_app_name);
        assertEquals(context.getString(R.string.terminal_app_name),
                context.getResources().getString(0x7f04010b));
    }
}
