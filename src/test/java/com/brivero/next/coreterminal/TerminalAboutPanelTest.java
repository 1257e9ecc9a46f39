package com.brivero.next.coreterminal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.brivero.next.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1: MainActivity's first start shows the welcome and starts no session while it is pending;
 * its Start button starts the session, and later starts show no welcome.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalAboutPanelTest {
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

    private static AlertDialog welcome(AppHost host) {
        for (Dialog dialog : host.dialogs()) {
            if (dialog instanceof AlertDialog && host.app.getString(R.string.terminal_welcome)
                    .contentEquals(shadowOf(dialog).getTitle())) return (AlertDialog) dialog;
        }
        return null;
    }
}
