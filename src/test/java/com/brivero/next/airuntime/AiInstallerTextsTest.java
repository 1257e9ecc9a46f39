package com.brivero.next.airuntime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brivero.next.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AiInstallerTextsTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void renderedInstallerSpeaksTheResourceTexts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String script = AiInstallerScript.render(AiInstallerTexts.texts(context), "/bin/bash");
        // The ai_* strings fill the 33 ids the first commit left free.
        assertEquals(0x7f04007c, R.string.ai_cancelled);
        assertEquals(0x7f04009c, R.string.ai_yes_install);
        assertTrue(script.contains("T_UPDATE_AVAILABLE="
                + AiInstallerScript.sq(context.getString(R.string.ai_update_available)) + "\n"));
        assertFalse(script.contains("ai_"));
        assertFalse(script.contains("%1$"));

        File file = temp.newFile("brivero-ai");
        Files.writeString(file.toPath(), script);
        File profile = temp.newFolder("profile");
        ProcessBuilder run = new ProcessBuilder("bash", file.getPath(), "status").redirectErrorStream(true);
        run.environment().put("BRIVERO_PROFILE_ROOT", profile.getPath());
        Process status = run.start();
        String out = new String(status.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, status.waitFor());
        assertEquals(String.format(context.getString(R.string.ai_status_missing), "Claude Code") + "\n"
                + String.format(context.getString(R.string.ai_status_missing), "Codex") + "\n", out);

        Process unknown = run.command("bash", file.getPath(), "remove", "vim").start();
        String error = new String(unknown.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(2, unknown.waitFor());
        assertTrue(error, error.contains(String.format(context.getString(R.string.ai_no_tool), "vim")));
    }
}
