/*
 * Installs a verified tools bundle as a pc-tools folder under a config directory, using a
 * journaled transaction so that an interrupted update is rolled forward or back. publish first
 * settles any earlier journal and writes a new one with a random token and stage and backup names.
 * It then builds a stage folder holding a token file, the bundle files and the extra plain files
 * from the old folder. Two renames swap the folders, and the journal is marked committed. recover
 * either verifies the committed folder and drops the backup, or restores the backup; it then
 * removes the stage and deletes the journal.
 */
package com.brivero.next.usbwriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public final class PcToolsPublisher {
    private static final String TARGET = "pc-tools", TOKEN = ".brivero-update-token";
    /**
     * A local journal file; while it exists, a transaction has not finished recovery.
     */
    private final File journal;

    public interface Directory {
        String scope();
        /**
         * Maps each child name to true for a folder and false for a file.
         */
        Map<String, Boolean> children() throws IOException;
        Directory directory(String name, boolean create) throws IOException;
        byte[] read(String name, int limit) throws IOException;
        void write(String name, byte[] data) throws IOException;
        void rename(String from, String to) throws IOException;
        void remove(String name) throws IOException;
    }

    public PcToolsPublisher(File journal) {
        this.journal = journal;
    }

    public void publish(Directory config, PcToolsBundle bundle,
            PcToolsBundle.Progress progress) throws IOException {
        // Any unfinished earlier transaction is settled first, so only one journal is in play.
        recover(config);
        Map<String, Boolean> initial = config.children();
        // A plain file named pc-tools is refused rather than replaced.
        if (initial.containsKey(TARGET) && !initial.get(TARGET)) throw failure("TOOLS_TARGET_INVALID");
        String token = UUID.randomUUID().toString();
        Properties tx = new Properties();
        tx.setProperty("scope", config.scope());
        tx.setProperty("token", token);
        tx.setProperty("stage", ".brivero-pc-tools-" + token);
        tx.setProperty("backup", ".brivero-pc-tools-old-" + token);
        tx.setProperty("had_old", Boolean.toString(initial.containsKey(TARGET)));
        tx.setProperty("committed", "false");
        // The journal is synced before any folder is touched, so recover can find the stage and
        // backup names after a crash.
        save(tx);
        try {
            Directory stage = config.directory(tx.getProperty("stage"), true);
            // The token file marks the stage as belonging to this transaction; recover removes a
            // pc-tools folder only when this token matches.
            stage.write(TOKEN, token.getBytes(StandardCharsets.US_ASCII));
            int done = 0;
            for (Map.Entry<String, byte[]> file : bundle.files.entrySet()) {
                progress.check();
                progress.stage("publishing", done++, bundle.files.size());
                stage.write(file.getKey(), file.getValue());
                // Each write is read back and compared byte for byte.
                verify(stage, file.getKey(), file.getValue());
            }
            if (initial.containsKey(TARGET)) {
                Directory old = config.directory(TARGET, false);
                int oldBytes = 0;
                for (Map.Entry<String, Boolean> child : old.children().entrySet()) {
                    // Bundle files take precedence, and old copies of those names are not carried
                    // over.
                    if (bundle.files.containsKey(child.getKey())) continue;
                    // Extra files of the old folder are carried over; nested folders are refused.
                    if (child.getValue() || child.getKey().equals(TOKEN)) {
                        throw failure("TOOLS_EXTRA_DIRECTORY");
                    }
                    progress.check();
                    byte[] data = old.read(child.getKey(), PcToolsBundle.FILE_LIMIT);
                    oldBytes += data.length;
                    // Carried-over files are capped at 8 MiB in total and at 2 MiB each.
                    if (oldBytes > 8 * 1024 * 1024) throw failure("TOOLS_SIZE_LIMIT");
                    stage.write(child.getKey(), data);
                    verify(stage, child.getKey(), data);
                }
            }
            progress.check();
            // The old folder moves to the backup name before the stage takes its place. A crash
            // between the two renames leaves a backup and no target, which recover renames back.
            if (initial.containsKey(TARGET)) config.rename(TARGET, tx.getProperty("backup"));
            config.rename(tx.getProperty("stage"), TARGET);
            // Once committed is saved, recovery keeps the new folder instead of rolling back.
            tx.setProperty("committed", "true");
            save(tx);
            // This recover checks the new folder against its manifest, removes the backup and the
            // token file, and deletes the journal.
            recover(config);
            progress.stage("done", bundle.files.size(), bundle.files.size());
        } catch (IOException | RuntimeException e) {
            // Recovery follows the journal: a failure before commit rolls back, and a failure
            // after commit retries the roll-forward. A recovery error is attached to the original
            // exception as a suppressed one.
            try { recover(config); } catch (IOException recoveryFailure) { e.addSuppressed(recoveryFailure); }
            throw e;
        }
    }

    public void recover(Directory config) throws IOException {
        if (!journal.isFile()) return;
        Properties tx = new Properties();
        try (FileInputStream input = new FileInputStream(journal)) { tx.load(input); }
        // A journal recorded for another folder is left in place and blocks work on this one.
        if (!config.scope().equals(tx.getProperty("scope"))) throw failure("TOOLS_RECOVERY_FOLDER");
        String token = tx.getProperty("token", "");
        String stage = tx.getProperty("stage", "");
        String backup = tx.getProperty("backup", "");
        // The token must look like a UUID, and both the stage and backup names must be derived
        // from it in the forms publish writes.
        if (!token.matches("[a-f0-9-]{36}") || !stage.equals(".brivero-pc-tools-" + token)
                || !backup.equals(".brivero-pc-tools-old-" + token)) {
            throw failure("TOOLS_RECOVERY_FAILED");
        }
        Map<String, Boolean> children = config.children();
        // In the committed case, every file listed in the manifest must match its hash before the
        // backup is discarded.
        if (tx.getProperty("committed", "false").equals("true")) {
            Directory target = config.directory(TARGET, false);
            Map<String, String> checksums = PcToolsBundle.parse(target.read(
                    PcToolsBundle.MANIFEST, 8 * 1024));
            for (Map.Entry<String, String> entry : checksums.entrySet()) {
                if (!entry.getValue().equals(PcToolsBundle.sha(target.read(
                        entry.getKey(), PcToolsBundle.FILE_LIMIT)))) {
                    throw failure("TOOLS_RECOVERY_FAILED");
                }
            }
            if (children.containsKey(backup)) removeDirectory(config, backup);
            if (target.children().containsKey(TOKEN)) target.remove(TOKEN);
        } else if (children.containsKey(backup)) {
            if (children.containsKey(TARGET)) {
                requireToken(config.directory(TARGET, false), token);
                removeDirectory(config, TARGET);
            }
            config.rename(backup, TARGET);
        } else if (!Boolean.parseBoolean(tx.getProperty("had_old")) && children.containsKey(TARGET)) {
            requireToken(config.directory(TARGET, false), token);
            removeDirectory(config, TARGET);
        }
        // Children are listed again because the branches above may have renamed or removed
        // entries.
        if (config.children().containsKey(stage)) removeDirectory(config, stage);
        // The journal is deleted last, so a failure above leaves it for the next attempt.
        Files.delete(journal.toPath());
    }

    private void save(Properties tx) throws IOException {
        File parent = journal.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("journal directory");
        // The journal is written to a .tmp sibling, synced, then moved over the journal
        // atomically, so the journal file holds either the old content or the new content.
        File part = new File(parent, journal.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(part)) {
            tx.store(output, "Brivero PC tools transaction");
            output.getFD().sync();
        }
        Files.move(part.toPath(), journal.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void requireToken(Directory directory, String token) throws IOException {
        // At most 128 bytes are read, and the file matches only when its content is exactly the
        // 36-character token.
        if (!Arrays.equals(directory.read(TOKEN, 128),
                token.getBytes(StandardCharsets.US_ASCII))) {
            throw failure("TOOLS_RECOVERY_FAILED");
        }
    }

    private static void verify(Directory directory, String name, byte[] expected) throws IOException {
        if (!Arrays.equals(expected, directory.read(name, PcToolsBundle.FILE_LIMIT))) {
            throw failure("TOOLS_WRITE_VERIFY_FAILED");
        }
    }

    /**
     * Only flat folders are removed; a nested folder aborts the removal before any file is
     * deleted.
     */
    private static void removeDirectory(Directory parent, String name) throws IOException {
        Directory child = parent.directory(name, false);
        Map<String, Boolean> children = child.children();
        for (Boolean directory : children.values()) {
            if (directory) throw failure("TOOLS_EXTRA_DIRECTORY");
        }
        for (String leaf : children.keySet()) child.remove(leaf);
        parent.remove(name);
    }

    private static PcToolsBundle.Failure failure(String code) {
        return new PcToolsBundle.Failure(code);
    }
}
