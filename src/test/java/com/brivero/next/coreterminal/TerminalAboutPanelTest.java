package com.brivero.next.coreterminal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.brivero.next.host.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Job 1: MainActivity's first start shows the welcome and starts no session while it is pending;
 * its Start button starts the session, and later starts show no welcome. A starter that fails
 * offers Try again.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalAboutPanelTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void firstStartWaitsForTheWelcome() {
        AppHost host = new AppHost();
        host.launch();
        TerminalService service = host.terminalService();
        AlertDialog shown = welcome(host);
        assertNotNull("welcome on the first start", shown);
        assertFalse("the welcome cannot be cancelled", shadowOf(shown).isCancelable());
        assertTrue("the starter", host.until(
                () -> service.starterState() != null && service.starterState().ready(), 30_000));
        host.pump(100);
        assertTrue("no session while the welcome is pending", service.registry().entries().isEmpty());

        assertTrue(host.press(host.app.getString(R.string.terminal_about_start)));
        assertTrue("the session", host.until(() -> service.registry().active() != null, 30_000));
        assertFalse(shown.isShowing());

        host.launch();
        assertNull("no welcome once accepted", welcome(host));
        service.onDestroy();
    }

    /** Job 1's error path: a starter that cannot be installed offers Try again. */
    @Test
    public void aFailedStarterShowsWhyAndTryAgainReachesThePrompt() throws Exception {
        Path nativeDir = tmp.getRoot().toPath().resolve("lib");
        System.setProperty("brivero.native", nativeDir.toString());
        AppHost host;
        try {
            host = new AppHost();
        } finally {
            System.clearProperty("brivero.native");
        }
        host.launch();
        assertTrue(host.press(host.app.getString(R.string.terminal_about_start)));
        assertTrue(host.until(() -> host.press(host.app.getString(R.string.terminal_starter_details)), 30_000));
        assertTrue(host.describe().contains("Missing APK native directory"));
        Files.createSymbolicLink(nativeDir, Path.of("target/native").toAbsolutePath());
        assertTrue(host.press(host.app.getString(R.string.terminal_starter_retry)));
        assertTrue(host.until(() -> host.session() != null
                && HostTerminal.screen(host.session()).contains("Brivero $"), 60_000));
        host.terminalService().onDestroy();
    }

    private static AlertDialog welcome(AppHost host) {
        for (Dialog dialog : host.dialogs()) {
            if (dialog instanceof AlertDialog && host.app.getString(R.string.terminal_welcome)
                    .contentEquals(shadowOf(dialog).getTitle())) return (AlertDialog) dialog;
        }
        return null;
    }
}
