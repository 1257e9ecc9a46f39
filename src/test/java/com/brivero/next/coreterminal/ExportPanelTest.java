/*
 * Checks the history export panel end to end. A shell first prints 20,000 numbered lines. The same
 * panel is then opened three times: to save all history to Downloads, to save a line range to a
 * folder picked through DocumentsTree, and to cancel an export midway. Helpers read the newest
 * dialog's text and fields. The progress check matches that text against the progress string's own
 * template, so the assertions follow the string resources rather than fixed wording.
 */
package com.brivero.next.coreterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.brivero.next.host.AppHost;
import com.brivero.next.host.DocumentsTree;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExportPanelTest {
    /**
     * The loop's count; the Downloads file must hold more rows than this and end with this line
     * number.
     */
    private static final int LINES = 20_000;
    @Rule public TemporaryFolder temporary = new TemporaryFolder();
    private AppHost host;

    private String text(int id, Object... args) {
        return host.app.getString(id, args);
    }

    /**
     * Gives null when no dialog is showing, and dialogText then gives an empty string.
     */
    private Dialog dialog() {
        List<Dialog> shown = host.dialogs();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private String dialogText() {
        StringBuilder out = new StringBuilder();
        if (dialog() != null) {
            // Joins every TextView under the dialog's window, one per line, so checks can find any
            // message or button label by substring.
            for (TextView view : AppHost.texts(dialog().getWindow().getDecorView())) out.append(view.getText()).append('\n');
        }
        return out.toString();
    }

    private void press(int label) {
        // The failure message carries the whole screen description, to show which labels were
        // present instead.
        assertTrue("no button " + text(label) + " in\n" + host.describe(), host.press(text(label)));
    }

    /** Opens the export panel as a user does: settings, its History page, Export. */
    private void openPanel() {
        assertTrue(host.press("\u2699"));
        press(R.string.terminal_history_settings);
        press(R.string.terminal_export);
        assertTrue(dialogText(), dialogText().contains(text(R.string.terminal_export_description)));
    }

    /**
     * Collects EditTexts depth first in layout order, so in the range form index 0 is the
     * from-line field and index 1 the to-line field.
     */
    private static void fields(android.view.View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof android.view.ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) fields(group.getChildAt(index), found);
        }
    }

    private static File[] files(File folder) {
        File[] found = folder.listFiles();
        // listFiles gives null for a missing folder, and the empty array keeps the length checks
        // working before anything is saved.
        return found == null ? new File[0] : found;
    }

    /** Whether the progress dialog shows its counts (done of total). */
    private boolean progress() {
        // Formats the template with two marker numbers and splits on them; the -1 limit keeps a
        // trailing empty piece, so parts has three entries. For a template "Exported %1$d of %2$d"
        // the pieces are "Exported ", " of " and "", and the pattern then requires digits in both
        // gaps.
        String[] parts = text(R.string.terminal_export_progress, 111_111, 222_222).split("111111|222222", -1);
        return java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(parts[0])
                + "(\\d+)" + java.util.regex.Pattern.quote(parts[1]) + "(\\d+)" + java.util.regex.Pattern.quote(parts[2]))
                .matcher(dialogText()).find();
    }

    @Test
    public void allToDownloadsARangeToAPickedFolderAndACancelledExport() throws Exception {
        host = new AppHost();
        host.startShell();
        host.type("for ((i = 1; i <= " + LINES + "; i++)); do echo line $i; done");
        // Waits until the last line and the returned prompt are both on screen, so the history is
        // complete before exporting.
        assertTrue(host.until(() -> HostTerminal.screen(host.session()).contains("line " + LINES + "\nBrivero $"), 60_000));

        // All of the history to Downloads: progress while it runs, then the result with Open.
        openPanel();
        press(R.string.terminal_export_downloads);
        assertTrue(host.describe(), host.until(this::progress, 5_000));
        assertTrue(host.until(() -> dialogText().contains(text(R.string.terminal_export_open)), 60_000));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File[] saved = files(downloads);
        assertEquals(1, saved.length);
        String all = new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8);
        String[] rows = all.split("\n");
        // The history also holds the typed command and prompt rows, so it has more rows than the
        // loop printed.
        assertTrue(rows.length > LINES);
        // The file ends with the prompt row, trailing space included, right after the last
        // numbered line.
        assertTrue(all.contains("\nline 1\nline 2\n") && all.endsWith("\nline " + LINES + "\nBrivero $ \n"));
        String result = dialogText();
        press(R.string.terminal_export_open);
        // Open is judged by the newest recorded intent becoming a VIEW intent.
        assertTrue(host.until(() -> Intent.ACTION_VIEW.equals(host.external.get(host.external.size() - 1).getAction()), 2_000));
        Intent open = host.external.get(host.external.size() - 1);
        assertTrue(open.getDataString().startsWith("content://media/external/downloads/"));
        // The saved message is formatted with the row count, the range 1 to that count, the file's
        // byte size and the content URI that Open used.
        assertTrue(result, result.contains(text(R.string.terminal_export_saved, (long) rows.length, 1L, (long) rows.length,
                saved[0].length(), open.getDataString())));

        // A range to a picked folder; a reversed range keeps the form open with its error.
        Uri tree = DocumentsTree.register(temporary.getRoot());
        openPanel();
        press(R.string.terminal_export_range);
        List<EditText> fields = new java.util.ArrayList<>();
        fields(dialog().getWindow().getDecorView(), fields);
        fields.get(0).setText("4");
        fields.get(1).setText("2");
        press(R.string.terminal_export_folder);
        // A from-line greater than the to-line puts the invalid-range error on the first field,
        // and the form stays open for the corrected values below.
        assertEquals(text(R.string.terminal_export_invalid_range), fields.get(0).getError().toString());
        fields.get(0).setText("2");
        fields.get(1).setText("4");
        press(R.string.terminal_export_folder);
        // DocumentsTree answers the folder picker on the top activity with the tree registered for
        // the temporary folder.
        DocumentsTree.answerPick(host.top(), tree);
        assertTrue(host.describe(), host.until(() -> dialogText().contains(text(R.string.terminal_export_saved, 3L, 2L, 4L,
                (long) (rows[1] + rows[2] + rows[3]).length() + 3, "")), 10_000));
        File[] picked = files(temporary.getRoot());
        assertEquals(1, picked.length);
        assertEquals(rows[1] + "\n" + rows[2] + "\n" + rows[3] + "\n",
                new String(Files.readAllBytes(picked[0].toPath()), StandardCharsets.UTF_8));
        press(android.R.string.ok);

        // Cancel while the progress shows: the export stops and leaves nothing in Downloads.
        openPanel();
        press(R.string.terminal_export_downloads);
        assertTrue(host.until(this::progress, 5_000));
        press(android.R.string.cancel);
        assertTrue(host.until(() -> text(R.string.terminal_export_cancelled).equals(ShadowToast.getTextOfLatestToast()), 10_000));
        // Cancelling closes every dialog as well as showing the cancelled toast.
        assertTrue(host.dialogs().isEmpty());
        // Downloads still holds only the first export's file, so the cancelled run left no partial
        // file.
        assertEquals(1, files(downloads).length);
    }
}
