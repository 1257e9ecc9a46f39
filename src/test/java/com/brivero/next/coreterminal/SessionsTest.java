package com.brivero.next.coreterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivero.next.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionsTest {
    private AppHost host;

    private String text(int id, Object... args) {
        return host.app.getString(id, args);
    }

    private TerminalRegistry registry() {
        return host.terminalService().registry();
    }

    /** The tab strip's view labelled (content description) with that text. */
    private View strip(String description) {
        View tabs = AppHost.find(host.top().getWindow().getDecorView(), TerminalTabsView.class);
        ArrayList<View> found = new ArrayList<>();
        tabs.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) if (description.contentEquals(view.getContentDescription())) return view;
        throw new AssertionError("no " + description + " in the tab strip");
    }

    private View tab(int number, String name) {
        return strip(text(R.string.terminal_tab_named_description, number, name));
    }

    private Dialog dialog() {
        List<Dialog> shown = host.dialogs();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** The newest dialog's texts, a line each. */
    private String dialogText() {
        StringBuilder out = new StringBuilder();
        for (TextView view : AppHost.texts(dialog().getWindow().getDecorView())) out.append(view.getText()).append('\n');
        return out.toString();
    }

    /** Taps the entry with that label in the newest dialog's list. */
    private void choose(int label) {
        ListView list = AppHost.find(dialog().getWindow().getDecorView(), ListView.class);
        for (int index = 0; index < list.getCount(); index++) {
            if (text(label).equals(list.getItemAtPosition(index).toString())) {
                list.performItemClick(list.getChildAt(index), index, index);
                host.pump(50);
                return;
            }
        }
        throw new AssertionError("no " + text(label) + " in\n" + host.describe());
    }

    /** The sessions panel's row of that tab number. */
    private TextView row(int number) {
        for (TextView row : AppHost.texts(dialog().getWindow().getDecorView())) {
            String label = row.getText().toString();
            if (label.startsWith(number + "\n") || label.startsWith(number + " \u00b7")) return row;
        }
        throw new AssertionError("no row " + number + " in\n" + host.describe());
    }

    private void press(int label) {
        assertTrue("no button " + text(label) + " in\n" + host.describe(), host.press(text(label)));
    }

    private void awaitScreen(String shown) {
        assertTrue(host.describe(), host.until(() -> HostTerminal.screen(host.session()).contains(shown), 30_000));
    }

    @Test
    public void tabsAndTheSessionsPanelOpenRenamePreviewHideEndAndClose() {
        host = new AppHost();
        host.launch();
        press(R.string.terminal_about_start);
        awaitScreen("Brivero $");
        TerminalRegistry.Entry first = registry().active();

        // "+" opens a second session in a new tab, which becomes the active one.
        strip(text(R.string.terminal_tab_add)).performClick();
        assertTrue(host.until(() -> host.session() != first.session, 5_000));
        assertEquals(2, registry().visible().size());
        TerminalRegistry.Entry second = registry().active();
        assertNotEquals(first, second);
        awaitScreen("Brivero $");
        // Tapping the first tab selects it.
        tab(1, "").performClick();
        host.pump(50);
        assertEquals(first, registry().active());

        // A tab's long press opens its menu; an invalid name keeps the rename dialog open.
        tab(2, "").performLongClick();
        host.pump(50);
        choose(R.string.terminal_session_rename);
        Dialog rename = dialog();
        EditText name = AppHost.find(rename.getWindow().getDecorView(), EditText.class);
        name.setText("bad\u0007name");
        ((AlertDialog) rename).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump(50);
        assertTrue(rename.isShowing());
        assertEquals(text(R.string.terminal_session_name_invalid), name.getError().toString());
        name.setText("build");
        ((AlertDialog) rename).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump(50);
        assertFalse(rename.isShowing());
        assertEquals("build", second.customName);
        assertNotNull(tab(2, "build"));

        // The sessions panel (long press on "+") lists both; a row opens the session's actions.
        host.type("for ((i = 1; i <= 250; i++)); do echo $i; done");
        awaitScreen("250\nBrivero $");
        strip(text(R.string.terminal_tab_add)).performLongClick();
        host.pump(50);
        assertTrue(dialogText(), dialogText().contains("2 \u00b7 build\n"));
        row(1).performClick();
        host.pump(50);
        choose(R.string.terminal_session_preview);
        assertTrue(dialogText(), host.until(() -> dialogText().contains("250\nBrivero $"), 5_000));
        press(android.R.string.cancel);

        // Hide takes the tab off the strip; the session stays listed.
        tab(2, "build").performLongClick();
        host.pump(50);
        choose(R.string.terminal_session_hide);
        assertFalse(second.attached);
        assertEquals(1, registry().visible().size());
        assertEquals(2, registry().entries().size());
        // and the sessions panel brings it back.
        strip(text(R.string.terminal_tab_add)).performLongClick();
        host.pump(50);
        row(2).performClick();
        host.pump(50);
        choose(R.string.terminal_session_open);
        assertTrue(second.attached);
        assertEquals(second, registry().active());

        // Ending the session with a long history asks first, and offers the export panel.
        tab(1, "").performLongClick();
        host.pump(50);
        choose(R.string.terminal_end);
        assertTrue(dialogText(), dialogText().contains(text(R.string.terminal_export) + "\n"));
        press(R.string.terminal_export);
        assertTrue(dialogText(), dialogText().contains(text(R.string.terminal_export_description)));
        press(android.R.string.cancel);
        tab(1, "").performLongClick();
        host.pump(50);
        choose(R.string.terminal_end);
        press(R.string.terminal_end);
        assertTrue(host.until(() -> TerminalRegistry.finished(first.session), 10_000));

        // Closing the ended tab removes it; the last tab then refuses to close.
        tab(1, "").performLongClick();
        host.pump(50);
        choose(R.string.terminal_tab_close);
        assertEquals(1, registry().entries().size());
        assertEquals(second, registry().active());
        tab(1, "build").performLongClick();
        host.pump(50);
        choose(R.string.terminal_tab_close);
        assertEquals(text(R.string.terminal_tab_last), ShadowToast.getTextOfLatestToast());
        assertEquals(1, registry().entries().size());
    }
}
