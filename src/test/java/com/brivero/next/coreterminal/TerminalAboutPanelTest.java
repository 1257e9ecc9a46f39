/*
 * Tests the first-start welcome and the starter install that comes before the shell. The two
 * AppHost tests drive MainActivity and TerminalService under Robolectric and wait with until,
 * because the starter installs and the session starts in the background. The upgrade test calls
 * StarterInstaller directly through install, which builds a one-file starter in memory, index and
 * zip together, packed the way the app's assets are.
 */
package com.brivero.next.coreterminal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.brivero.next.host.AppHost;
import com.brivero.next.packages.StarterInstaller;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
        // welcome finds the dialog by its title among all open dialogs and returns null when none
        // matches.
        AlertDialog shown = welcome(host);
        assertNotNull("welcome on the first start", shown);
        assertFalse("the welcome cannot be cancelled", shadowOf(shown).isCancelable());
        // The starter has to be ready before the no-session check means anything, and pump then
        // gives a session that started too early time to show up.
        assertTrue("the starter", host.until(
                () -> service.starterState() != null && service.starterState().ready(), 30_000));
        host.pump(100);
        assertTrue("no session while the welcome is pending", service.registry().entries().isEmpty());

        // Pressing Start lets the session begin, and the next wait allows up to 30 s for the
        // registry to get an active entry.
        assertTrue(host.press(host.app.getString(R.string.terminal_about_start)));
        assertTrue("the session", host.until(() -> service.registry().active() != null, 30_000));
        assertFalse(shown.isShowing());

        // A second launch in the same host sees that the welcome was accepted, so no welcome
        // dialog appears.
        host.launch();
        assertNull("no welcome once accepted", welcome(host));
        service.onDestroy();
    }

    /** Job 1's error path: a starter that cannot be installed offers Try again. */
    @Test
    public void aFailedStarterShowsWhyAndTryAgainReachesThePrompt() throws Exception {
        // The directory is resolved inside the temporary folder but never created, so the first
        // install fails on the missing directory.
        Path nativeDir = tmp.getRoot().toPath().resolve("lib");
        System.setProperty("brivero.native", nativeDir.toString());
        AppHost host;
        try {
            // The property is set only while AppHost is built, and finally clears it even if
            // construction throws, so later tests in the same JVM never see it.
            host = new AppHost();
        } finally {
            System.clearProperty("brivero.native");
        }
        host.launch();
        assertTrue(host.press(host.app.getString(R.string.terminal_about_start)));
        // until keeps retrying the press, which returns false while the Details button is not
        // shown yet.
        assertTrue(host.until(() -> host.press(host.app.getString(R.string.terminal_starter_details)), 30_000));
        assertTrue(host.describe().contains("Missing APK native directory"));
        // Linking the directory to target/native gives the retry the native libraries the first
        // attempt lacked, and the retry must then reach the shell's prompt.
        Files.createSymbolicLink(nativeDir, Path.of("target/native").toAbsolutePath());
        assertTrue(host.press(host.app.getString(R.string.terminal_starter_retry)));
        assertTrue(host.until(() -> host.session() != null
                && HostTerminal.screen(host.session()).contains("Brivero $"), 60_000));
        host.terminalService().onDestroy();
    }

    /** Job 1's upgrade: a new starter that cannot be put in place keeps every file the user made. */
    @Test
    public void aFailedStarterUpgradeKeepsTheUsersFiles() throws Exception {
        File files = tmp.newFolder(), lib = tmp.newFolder();
        install(files, lib, "bin/tool", "one");
        Path profile = files.toPath().resolve(StarterInstaller.PROFILE);
        for (int i = 0; i < 20; i++) {
            // Twenty folders with one file each, all written after the first install and all
            // checked after the failed one.
            Files.writeString(Files.createDirectories(profile.resolve("notes" + i)).resolve("a.txt"), "kept");
        }
        Files.writeString(Files.createDirectories(profile.resolve("x")).resolve("b.txt"), "kept");
        // The new starter ships a file where the user made a folder, so carrying it over fails.
        assertThrows(IOException.class, () -> install(files, lib, "x", "two"));
        for (int i = 0; i < 20; i++) assertTrue(Files.exists(profile.resolve("notes" + i + "/a.txt")));
    }

    /** Installs a starter of one file, packed as the app's assets are. */
    private static void install(File files, File lib, String path, String text) throws Exception {
        byte[] content = text.getBytes(StandardCharsets.UTF_8);
        // One tab-separated line per file: path, byte length, SHA-256 in hex, mode and fixed
        // fields; for "one" the length is 3.
        String body = path + "\t" + content.length + "\t" + sha256(content) + "\t644\tdata\t-\tstarter\n";
        // The header line carries the format tag, the SHA-256 of the entry lines, the file count 1
        // and the total size, here the single file's 3 bytes.
        byte[] index = ("brivero-apk-starter-v1\t" + sha256(body.getBytes(StandardCharsets.UTF_8)) + "\t1\t"
                + content.length + "\n" + body).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(path));
            out.write(content);
        }
        // Asset names ending in index.tsv get the index and every other name gets the zip; the
        // progress callback ignores its arguments.
        new StarterInstaller(files, lib, asset -> new ByteArrayInputStream(
                asset.endsWith("index.tsv") ? index : zip.toByteArray()), (phase, done, total) -> {}).install();
    }

    private static String sha256(byte[] value) throws Exception {
        // Lower-case hex of the 32-byte digest, 64 characters.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value));
    }

    private static AlertDialog welcome(AppHost host) {
        for (Dialog dialog : host.dialogs()) {
            // The title is compared by its characters, so whichever CharSequence type the shadow
            // returns can equal the string.
            if (dialog instanceof AlertDialog && host.app.getString(R.string.terminal_welcome)
                    .contentEquals(shadowOf(dialog).getTitle())) return (AlertDialog) dialog;
        }
        return null;
    }
}
