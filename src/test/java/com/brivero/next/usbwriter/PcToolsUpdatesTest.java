/*
 * Tests publishing a downloaded pc-tools release into a document-tree folder that must be named
 * config. Each test writes a release of every program plus a manifest of their hashes and serves
 * it over HttpsFolderServer. It then starts an update through PcToolsUpdates and plays the host,
 * creating the started PcToolsUpdateService and polling until the job is no longer active. The
 * cases are verification failures, extra files kept across publishes, recovery from the journal of
 * an interrupted publish, and the PcToolsActivity picker flow. writeRelease and runService are
 * public static for reuse.
 */
package com.brivero.next.usbwriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.brivero.next.host.AppHost;
import com.brivero.next.host.DocumentsTree;
import com.brivero.next.host.HttpsFolderServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PcToolsUpdatesTest {
    private AppHost host;
    private Application app;
    /**
     * release is what the server serves; config is the picked target folder, and its name is part
     * of what is checked.
     */
    private File release, config;
    private HttpsFolderServer server;
    private PcToolsUpdates updates;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        app = host.app;
        File work = Files.createTempDirectory("pc-tools").toFile();
        release = new File(work, "release");
        config = new File(work, "config");
        assertTrue(release.mkdir() && config.mkdir());
        writeRelease(release, "v1");
        // The release is written before the server starts, and later writeRelease calls change
        // what it serves in place.
        server = HttpsFolderServer.serve(release);
        // runService reads the job's state through get(app) as well.
        updates = PcToolsUpdates.get(app);
    }

    @After
    public void tearDown() {
        server.close();
        host.terminalService().onDestroy();
    }

    @Test
    public void wrongHashMissingFileAndAFolderNotNamedConfigFailWithTheirTexts() throws Exception {
        Uri tree = DocumentsTree.register(config);
        // Changing one program after its hash is in the manifest makes verification fail.
        Files.writeString(new File(release, "brivero_ssh.py").toPath(), "tampered");
        assertFails(tree, "TOOLS_VERIFY_FAILED", R.string.pc_tools_error_release);
        writeRelease(release, "v1");
        // A program missing from the server is reported as a network failure.
        assertTrue(new File(release, "brivero-network").delete());
        assertFails(tree, "TOOLS_NETWORK", R.string.pc_tools_error_network);
        writeRelease(release, "v1");
        // A sibling folder named tools is refused only for its name.
        File other = new File(config.getParentFile(), "tools");
        assertTrue(other.mkdir());
        assertFails(DocumentsTree.register(other), "TOOLS_CONFIG_FOLDER",
                R.string.pc_tools_error_folder);
        // None of the failures left a pc-tools folder behind.
        assertFalse(new File(config, "pc-tools").exists());
    }

    @Test
    public void aSecondPublishKeepsTheFoldersExtraFiles() throws Exception {
        Uri tree = DocumentsTree.register(config);
        updates.start(tree, server.base());
        runService(app);
        // A file added inside pc-tools after the first publish, not part of any release.
        Files.writeString(new File(config, "pc-tools/ssh-enrollment.json").toPath(), "{}");
        writeRelease(release, "v2");
        updates.start(tree, server.base());
        runService(app);
        assertEquals("done", updates.state().phase);
        assertPublished("v2");
        assertEquals("{}", Files.readString(new File(config, "pc-tools/ssh-enrollment.json").toPath()));
        // config holds only pc-tools afterwards: no temporary or set-aside folders are left.
        assertEquals(Arrays.asList("pc-tools"), Arrays.asList(config.list()));
    }

    @Test
    public void anInterruptedPublishIsRecoveredFromItsJournalOnTheNextRun() throws Exception {
        Uri tree = DocumentsTree.register(config);
        updates.start(tree, server.base());
        runService(app);
        Files.writeString(new File(config, "pc-tools/notes.txt").toPath(), "mine");
        // The process dies between moving the old folder aside and moving the new one in.
        PcToolsSafDirectory folder = new PcToolsSafDirectory(app.getContentResolver(), tree);
        PcToolsPublisher.Directory dying = new Dying(folder);
        // The journal publish keeps; it surviving the death is what the next run recovers from.
        File journal = new File(app.getFilesDir(), "usb-tools/transaction.properties");
        writeRelease(release, "v2");
        PcToolsBundle bundle = PcToolsBundle.download(server.base(), PcToolsBundle::https, idle());
        try {
            new PcToolsPublisher(journal).publish(dying, bundle, idle());
        } catch (ProcessDeath expected) { }
        assertTrue(journal.isFile());
        // The old folder was moved aside and the new one never moved in, so config has no
        // pc-tools.
        assertFalse(new File(config, "pc-tools").exists());

        writeRelease(release, "v3");
        // The next normal run finishes the recovery: v3 is published, notes.txt is kept and the
        // journal is removed.
        updates.start(tree, server.base());
        runService(app);
        assertEquals("done", updates.state().phase);
        assertPublished("v3");
        assertEquals("mine", Files.readString(new File(config, "pc-tools/notes.txt").toPath()));
        assertEquals(Arrays.asList("pc-tools"), Arrays.asList(config.list()));
        assertFalse(journal.exists());
    }

    @Test
    public void activityPicksTheFolderAndShowsThePublishedResult() throws Exception {
        Uri tree = DocumentsTree.register(config);
        // As the frame loop opens it after `gxm usb tools open --base URL`.
        PcToolsActivity activity = Robolectric.buildActivity(PcToolsActivity.class,
                new Intent(app, PcToolsActivity.class).putExtra("base", server.base()))
                .setup().get();
        Button choose = find(activity.getWindow().getDecorView(), Button.class,
                activity.getString(R.string.pc_tools_choose));
        choose.performClick();
        DocumentsTree.answerPick(activity, tree);
        // Idling delivers the pick, and the activity then starts the service that runService picks
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        runService(app);
        // 300 ms of looper time lets the done status appear.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertTrue(find(activity.getWindow().getDecorView(), TextView.class,
                activity.getString(R.string.pc_tools_done)) != null);
        // The recorded release is the hash of the manifest's bytes.
        assertEquals(PcToolsBundle.sha(read(new File(release, PcToolsBundle.MANIFEST))), updates.state().release);
        assertPublished("v1");
    }

    /** The host's part: creates the service the app started, and waits for its job to end. */
    public static void runService(Application app) throws InterruptedException {
        PcToolsUpdates updates = PcToolsUpdates.get(app);
        // The next started service must be the update service; create and startCommand run it as
        // the system would.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PcToolsUpdateService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(PcToolsUpdateService.class, started).create().startCommand(0, 1);
        // A 60-second deadline; if it passes, the assertFalse below fails the test.
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (updates.state().active() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(updates.state().active());
    }

    private void assertFails(Uri tree, String code, int text) throws Exception {
        updates.start(tree, server.base());
        runService(app);
        assertEquals("failed", updates.state().phase);
        assertEquals(code, updates.state().error);
        // errorText must map each code to its string.
        assertEquals(app.getString(text), PcToolsActivity.errorText(app, code));
    }

    /** A release: every program, and the manifest of their hashes. */
    public static void writeRelease(File release, String version) throws IOException {
        StringBuilder manifest = new StringBuilder();
        for (String program : PcToolsBundle.PROGRAMS) {
            // Each program's content names the program and the version, so every version has
            // different bytes and hashes.
            byte[] data = ("#!/bin/sh\necho " + program + " " + version + "\n")
                    .getBytes(StandardCharsets.UTF_8);
            Files.write(new File(release, program).toPath(), data);
            // Each manifest line holds the hash, two spaces, and the program name.
            manifest.append(PcToolsBundle.sha(data)).append("  ").append(program).append('\n');
        }
        Files.writeString(new File(release, PcToolsBundle.MANIFEST).toPath(), manifest);
    }

    private void assertPublished(String version) throws IOException {
        File target = new File(config, "pc-tools");
        for (String program : PcToolsBundle.PROGRAMS) {
            assertEquals("#!/bin/sh\necho " + program + " " + version + "\n",
                    Files.readString(new File(target, program).toPath()));
        }
        assertArrayEquals(read(new File(release, PcToolsBundle.MANIFEST)),
                read(new File(target, PcToolsBundle.MANIFEST)));
    }

    private static byte[] read(File file) throws IOException { return Files.readAllBytes(file.toPath()); }

    private static PcToolsBundle.Progress idle() {
        return new PcToolsBundle.Progress() {
            @Override public void stage(String phase, int done, int total) { }
            @Override public void check() { }
        };
    }

    private static <T extends android.view.View> T find(android.view.View view, Class<T> type,
            String text) {
        // The cast to TextView means only TextView subclasses, such as Button, can match.
        if (type.isInstance(view) && text.contentEquals(((TextView) view).getText())) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                // Returns the first match, depth-first.
                if (found != null) return found;
            }
        }
        return null;
    }

    private static final class ProcessDeath extends Error { }

    /** The config folder of a process that dies at its second rename. */
    private static final class Dying implements PcToolsPublisher.Directory {
        private final PcToolsPublisher.Directory folder;
        private int renames;

        Dying(PcToolsPublisher.Directory folder) { this.folder = folder; }

        @Override public String scope() { return folder.scope(); }
        @Override public java.util.Map<String, Boolean> children() throws IOException { return folder.children(); }
        @Override public PcToolsPublisher.Directory directory(String name, boolean create) throws IOException {
            return folder.directory(name, create);
        }
        @Override public byte[] read(String name, int limit) throws IOException { return folder.read(name, limit); }
        @Override public void write(String name, byte[] data) throws IOException { folder.write(name, data); }
        @Override public void rename(String from, String to) throws IOException {
            // The second rename throws before delegating, so it never happens, while the first has
            // already gone through.
            if (++renames == 2) throw new ProcessDeath();
            folder.rename(from, to);
        }
        @Override public void remove(String name) throws IOException { folder.remove(name); }
    }
}
