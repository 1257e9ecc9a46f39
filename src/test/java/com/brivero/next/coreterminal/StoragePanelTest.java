package com.brivero.next.coreterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import com.brivero.next.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoragePanelTest {
    private AppHost host;

    private String text(int id) {
        return host.app.getString(id);
    }

    private void press(int label) {
        assertTrue("no button " + text(label) + " in\n" + host.describe(), host.press(text(label)));
    }

    private String dialogText() {
        StringBuilder out = new StringBuilder();
        for (TextView view : AppHost.texts(host.dialogs().get(host.dialogs().size() - 1).getWindow().getDecorView())) {
            out.append(view.getText()).append('\n');
        }
        return out.toString();
    }

    /** Opens the storage panel from settings, reads its explanation and goes on to Android's page. */
    private Intent request() {
        assertTrue(host.press("\u2699"));
        press(R.string.terminal_storage_title);
        assertTrue(dialogText(), dialogText().contains(text(R.string.terminal_storage_explain)));
        int before = host.external.size();
        press(android.R.string.ok);
        assertTrue(host.until(() -> host.external.size() > before, 2_000));
        Intent page = host.external.get(before);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, page.getAction());
        assertEquals(Uri.parse("package:" + host.app.getPackageName()), page.getData());
        return page;
    }

    /** All-files access: default (a fresh install: not granted), allowed or errored (switched off). */
    private void allFilesAccess(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), host.app.getPackageName(), mode);
    }

    /** The user comes back from Android's page, having switched all-files access on or off. */
    private void answer(Intent page, boolean granted) {
        allFilesAccess(granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        shadowOf(host.top()).receiveResult(page, Activity.RESULT_CANCELED, null);
        host.pump(50);
    }

    @Test
    public void storagePanelExplainsThenReportsTheAnswerDeniedAndGranted() {
        host = new AppHost();
        allFilesAccess(AppOpsManager.MODE_DEFAULT);
        host.launch();
        press(R.string.terminal_about_start);
        assertTrue(host.until(() -> HostTerminal.screen(host.session()).contains("Brivero $"), 60_000));

        answer(request(), false);
        assertEquals(text(R.string.terminal_storage_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(host.dialogs().isEmpty());

        answer(request(), true);
        assertEquals(text(R.string.terminal_storage_retry), ShadowToast.getTextOfLatestToast());
        assertTrue(host.terminalService().storage().granted());

        // Once granted, the panel only says so.
        assertTrue(host.press("\u2699"));
        press(R.string.terminal_storage_title);
        assertTrue(dialogText(), dialogText().contains(text(R.string.terminal_storage_granted)));
        assertEquals(2, host.external.stream().filter(intent ->
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(intent.getAction())).count());
    }
}
