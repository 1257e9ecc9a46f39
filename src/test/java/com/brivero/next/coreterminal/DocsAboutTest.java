/*
 * Drives the app through AppHost from a fresh launch to check the settings menu's Docs and About
 * panels. Both tests first pass the welcome screen through started(). They then press labels on
 * screen, read the newest dialog, and compare what the host describes with assets, build values
 * and string resources. Each test ends by destroying the terminal service that the launch started.
 */
package com.brivero.next.coreterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.brivero.next.BuildConfig;
import com.brivero.next.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DocsAboutTest {
    /** Job 14: the Docs panel lists the three docs and shows each one's text. */
    @Test
    public void docsPanelShowsTheThreeDocs() throws IOException {
        AppHost host = started();
        // The list's row order must match this array, because the row index picks the asset whose
        // full text is then expected on screen.
        String[] files = {"ai/BRIVERO-FUNCTIONS.md", "ai/BRIVERO-PC.md", "ai/BRIVERO-AGENT.md"};
        for (int index = 0; index < files.length; index++) {
            assertTrue(host.press("⚙"));
            assertTrue(host.press(host.app.getString(R.string.terminal_docs)));
            // The Docs list comes from the dialog opened last, which is the end of host.dialogs().
            ListView list = ((AlertDialog) host.dialogs().get(host.dialogs().size() - 1)).getListView();
            // The click waits until the list has built all three row views, because getChildAt
            // needs the row to exist.
            assertTrue(host.until(() -> list.getChildCount() == 3, 20_000));
            list.performItemClick(list.getChildAt(index), index, list.getItemIdAtPosition(index));
            String text;
            try (InputStream input = host.app.getAssets().open(files[index])) {
                text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Each pass presses OK to close the document before reopening the menu, so the next
            // pass starts from the terminal screen again.
            assertTrue(host.until(() -> host.describe().contains(text), 20_000));
            assertTrue(host.press(host.app.getString(android.R.string.ok)));
        }
        host.terminalService().onDestroy();
    }

    /** Job 16: the About panel shows the version, and its website link opens the browser. */
    @Test
    public void aboutPanelShowsTheVersionAndOpensTheWebsite() {
        AppHost host = started();
        assertTrue(host.press("⚙"));
        assertTrue(host.press(host.app.getString(R.string.terminal_about)));
        String shown = host.describe();
        // The label is the version name followed by the code in parentheses; for name X and code 7
        // the screen must contain "X (7)".
        assertTrue(shown, shown.contains(BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")"));
        assertTrue(host.press(host.app.getString(R.string.terminal_website_label)));
        host.pump(100);
        // The website press is judged by the last intent the host recorded in external, read after
        // host.pump(100).
        Intent opened = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(host.app.getString(R.string.terminal_website_url)), opened.getData());
        host.terminalService().onDestroy();
    }

    /** The app as a new user starts it: the welcome's Start, then the terminal screen. */
    private static AppHost started() {
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.press(host.app.getString(R.string.terminal_about_start)));
        // Returns only once the terminal session exists, so both tests press settings on a running
        // terminal.
        assertTrue(host.until(() -> host.session() != null, 60_000));
        return host;
    }
}
