/*
 * Installs the starter file set from a Source into a profile directory under the app files
 * directory, checking every file against a StarterIndex. install holds a file lock, then
 * installLocked reads the index. If a crashed swap left the profile missing, it restores it first,
 * and it returns early when the stored marker has the same revision. Otherwise it builds a staging
 * tree. Native entries are hash-checked in the native library directory and become symlinks
 * through the apk-libs anchor, and data entries are streamed from data.zip and checked. It then
 * writes the marker, refreshes the anchor, carries user files over and swaps staging into place
 * with atomic moves. Progress comes from one running byte counter shared by every copy, and an
 * interrupt aborts the install with InterruptedIOException.
 */
package com.brivero.next.packages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Atomically materializes the APK-local starter profile. */
public final class StarterInstaller {
    /**
     * This class never reports FAILED; install signals failure by throwing, and StarterBootstrap
     * maps that to FAILED.
     */
    public enum Phase { READING, VERIFYING, INSTALLING, READY, FAILED }
    @FunctionalInterface public interface Progress { void update(Phase phase, long done, long total); }
    /**
     * Paths are relative to the bundle, such as "starter/index.tsv" and "starter/data.zip"; the
     * caller closes each returned stream.
     */
    @FunctionalInterface public interface Source { InputStream open(String relativePath) throws IOException; }

    public static final String PROFILE = "brivero/export/Brivero/profiles/native";
    /**
     * The marker holds the verified index bytes. validatePath rejects the ".brivero-" prefix, so
     * no entry can collide with it.
     */
    static final String MARKER = ".brivero-starter.tsv";
    /**
     * This is where the old profile sits while staging replaces it. If it outlives a crash it is
     * moved back on the next run.
     */
    static final String PREVIOUS = ".brivero-starter-previous";
    private final File files;
    private final File libraries;
    private final Source source;
    private final Progress progress;
    /**
     * This is the byte total reported so far across all entries of one install. installLocked
     * resets it and copyChecked advances it.
     */
    private long done;

    public StarterInstaller(File files, File nativeLibraries, Source source, Progress progress) {
        // These are made absolute so the resolved paths and the canonical library path don't
        // depend on the working directory.
        this.files = files.getAbsoluteFile();
        this.libraries = nativeLibraries.getAbsoluteFile();
        this.source = source;
        this.progress = progress;
    }

    public void install() throws IOException {
        java.nio.file.Path runtime = files.toPath().resolve("brivero/runtime");
        Files.createDirectories(runtime);
        // The lock on starter.lock serializes installs across processes. CREATE makes the lock
        // file exist, and the lock is released when the try block closes it.
        try (FileChannel channel = FileChannel.open(runtime.resolve("starter.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock ignored = channel.lock()) {
            installLocked(runtime);
        }
    }

    private void installLocked(java.nio.file.Path runtime) throws IOException {
        progress.update(Phase.READING, 0, 0);
        done = 0;
        StarterIndex index;
        // The whole index is read and its hash checked before any file on disk changes.
        try (InputStream input = source.open("starter/index.tsv")) { index = StarterIndex.read(input); }
        checkCancelled();
        java.nio.file.Path profile = files.toPath().resolve(PROFILE);
        java.nio.file.Path parent = profile.getParent();
        Files.createDirectories(parent);
        java.nio.file.Path anchor = runtime.resolve("apk-libs");
        java.nio.file.Path previous = parent.resolve(PREVIOUS);
        // A crash after moving the old profile aside but before moving staging in leaves only
        // previous. Moving it back restores the last installed state before revisions are
        // compared.
        if (!Files.exists(profile, LinkOption.NOFOLLOW_LINKS)
                && Files.isDirectory(previous, LinkOption.NOFOLLOW_LINKS))
            Files.move(previous, profile, StandardCopyOption.ATOMIC_MOVE);
        StarterIndex existing = null;
        if (Files.exists(profile, LinkOption.NOFOLLOW_LINKS)) {
            // A non-directory, or a directory without a marker, is refused rather than replaced,
            // so unmanaged data at the profile path is left alone.
            if (!Files.isDirectory(profile, LinkOption.NOFOLLOW_LINKS)
                    || !Files.isRegularFile(profile.resolve(MARKER), LinkOption.NOFOLLOW_LINKS))
                throw new IOException("Existing profile is not a managed starter");
            try (InputStream input = Files.newInputStream(profile.resolve(MARKER))) {
                existing = StarterIndex.read(input);
            }
            // With the same revision there is nothing to install. Leftover previous is removed,
            // and the anchor is re-pointed in case the library directory's canonical path no
            // longer matches the link.
            if (existing.revision.equals(index.revision)) {
                removeStaging(previous);
                refreshAnchor(anchor);
                progress.update(Phase.READY, index.totalBytes, index.totalBytes);
                return;
            }
        }

        // Staging is a sibling of the profile, so the final ATOMIC_MOVE stays within one
        // directory's filesystem.
        java.nio.file.Path staging = parent.resolve(".brivero-starter-install");
        // createDirectory fails if the path exists, so staging left by an aborted run is cleared
        // first.
        removeStaging(staging);
        Files.createDirectory(staging);
        try {
            // Several paths can share one hash and so one library file. It is verified once, and
            // later duplicates only add their bytes to progress. Data entries are kept by path so
            // ZIP entries can be matched to them.
            Set<String> seenNativeImages = new HashSet<>();
            Map<String, StarterIndex.Entry> data = new HashMap<>();
            for (StarterIndex.Entry entry : index.entries) {
                checkCancelled();
                if (!entry.nativeImage) data.put(entry.path, entry);
                else {
                    if (seenNativeImages.add(entry.nativeName)) {
                        File nativeFile = new File(libraries, entry.nativeName);
                        try (InputStream input = Files.newInputStream(nativeFile.toPath())) {
                            // With null output the library file is only hashed and size-checked,
                            // never copied.
                            copyChecked(input, null, entry, Phase.VERIFYING, index.totalBytes);
                        }
                    } else {
                        done += entry.bytes;
                        progress.update(Phase.VERIFYING, done, index.totalBytes);
                    }
                    // Native images are linked through the library anchor instead of being copied.
                    java.nio.file.Path target = StarterIndex.resolve(staging, entry.path);
                    Files.createDirectories(target.getParent());
                    // The link points into the anchor, not the library directory, so refreshAnchor
                    // can retarget every link at once. The link dangles until the anchor exists.
                    Files.createSymbolicLink(target, anchor.resolve(entry.nativeName));
                }
            }
            progress.update(Phase.INSTALLING, done, index.totalBytes);
            try (ZipInputStream zip = new ZipInputStream(source.open("starter/data.zip"))) {
                ZipEntry zipEntry;
                while ((zipEntry = zip.getNextEntry()) != null) {
                    checkCancelled();
                    // remove consumes the entry, so a ZIP entry name that repeats finds null and
                    // fails, as does any name not in the index.
                    StarterIndex.Entry entry = data.remove(zipEntry.getName());
                    if (entry == null || zipEntry.isDirectory())
                        throw new IOException("Unexpected starter ZIP entry");
                    java.nio.file.Path target = StarterIndex.resolve(staging, entry.path);
                    Files.createDirectories(target.getParent());
                    // FileOutputStream creates the file or truncates an existing one.
                    try (FileOutputStream output = new FileOutputStream(target.toFile())) {
                        copyChecked(zip, output, entry, Phase.INSTALLING, index.totalBytes);
                    }
                    // Only whether mode has any execute bit is applied, and only for the owner.
                    // 0755 & 0111 is nonzero, so the file becomes executable; 0644 leaves it
                    // non-executable.
                    if (!target.toFile().setExecutable((entry.mode & 0111) != 0, true))
                        throw new IOException("Cannot set starter file mode");
                    zip.closeEntry();
                }
            }
            // Any data entry with no matching ZIP entry is left in the map and fails the install.
            if (!data.isEmpty()) throw new IOException("Missing starter ZIP entries");
            // The marker is written only after all content is verified, and synced to disk.
            try (FileOutputStream marker = new FileOutputStream(staging.resolve(MARKER).toFile())) {
                marker.write(index.encoded);
                marker.getFD().sync();
            }
            // This is the last cancellation point; after it the new profile becomes visible.
            checkCancelled();
            // The anchor is refreshed before the swap, so the new native links resolve as soon as
            // the profile appears.
            refreshAnchor(anchor);
            if (existing != null) {
                // User files are copied while the old profile still holds them, so a failure here
                // leaves the old profile intact.
                carryOver(profile, staging, existing);
                removeStaging(previous);
                // The old profile is parked as previous and staging takes its place. A crash
                // between the two moves is undone by the restore at the start of the next run.
                Files.move(profile, previous, StandardCopyOption.ATOMIC_MOVE);
                Files.move(staging, profile, StandardCopyOption.ATOMIC_MOVE);
                removeStaging(previous);
            } else Files.move(staging, profile, StandardCopyOption.ATOMIC_MOVE);
            progress.update(Phase.READY, index.totalBytes, index.totalBytes);
        } finally { removeStaging(staging); }
    }

    /**
     * Copies user-made files from the old profile into staging; the old profile keeps them until
     * the swap is done, so a failed upgrade loses none. Paths listed in the retired index, files
     * already present in staging, symlinked directories and empty directories are not carried.
     */
    private static void carryOver(java.nio.file.Path profile,
            java.nio.file.Path staging,
            StarterIndex retired) throws IOException {
        Set<String> starterPaths = new HashSet<>();
        // The paths are the relative strings from the retired index. The marker is added so the
        // old marker is never copied.
        for (StarterIndex.Entry entry : retired.entries) starterPaths.add(entry.path);
        starterPaths.add(MARKER);
        Files.walkFileTree(profile, new SimpleFileVisitor<java.nio.file.Path>() {
            @Override public FileVisitResult preVisitDirectory(java.nio.file.Path directory,
                    BasicFileAttributes attrs) {
                return Files.isSymbolicLink(directory) ? FileVisitResult.SKIP_SUBTREE
                        : FileVisitResult.CONTINUE;
            }

            @Override public FileVisitResult visitFile(java.nio.file.Path file,
                    BasicFileAttributes attrs) throws IOException {
                // The relative string is compared with index paths, which use "/".
                String relative = profile.relativize(file).toString();
                if (starterPaths.contains(relative)) return FileVisitResult.CONTINUE;
                java.nio.file.Path target = staging.resolve(relative);
                // A file already in staging wins, so new starter content is never overwritten by
                // an old file at the same path.
                if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                    Files.createDirectories(target.getParent());
                    // COPY_ATTRIBUTES keeps timestamps and permissions, and NOFOLLOW_LINKS copies
                    // a symlink as a link rather than its target.
                    Files.copy(file, target, StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private void refreshAnchor(java.nio.file.Path anchor) throws IOException {
        // The canonical path is used as the link target, so equal directories reached through
        // different paths compare equal.
        java.nio.file.Path source = libraries.getCanonicalFile().toPath();
        if (!Files.isDirectory(source)) throw new IOException("Missing APK native directory");
        // If the anchor already points at the current library directory, nothing is written.
        if (Files.isSymbolicLink(anchor) && Files.readSymbolicLink(anchor).equals(source)) return;
        if (Files.exists(anchor, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(anchor))
            throw new IOException("APK library anchor is not managed");
        java.nio.file.Path next = anchor.resolveSibling("apk-libs.next");
        // This removes a next link left by an aborted refresh; createSymbolicLink would fail on
        // it.
        Files.deleteIfExists(next);
        Files.createSymbolicLink(next, source);
        // The new link is renamed over the anchor, so readers see either the old target or the new
        // one, never a missing anchor.
        Files.move(next, anchor, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The input is streamed once, feeding both the hash and the optional output. done advances per
     * chunk, so progress spans all entries.
     */
    private void copyChecked(InputStream input, FileOutputStream output, StarterIndex.Entry entry,
            Phase activePhase, long totalBytes) throws IOException {
        MessageDigest hash = StarterIndex.digest();
        byte[] buffer = new byte[64 * 1024];
        long size = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            checkCancelled();
            size += read;
            // The size is checked per chunk, so an oversized input stops early rather than being
            // read to the end.
            if (size > entry.bytes) throw new IOException("Starter size mismatch: " + entry.path);
            hash.update(buffer, 0, read);
            if (output != null) output.write(buffer, 0, read);
            done += read;
            progress.update(activePhase, done, totalBytes);
        }
        // This catches input that is too short as well as a hash mismatch; the size check alone
        // only catches input that is too long.
        if (size != entry.bytes || !StarterIndex.hex(hash.digest()).equals(entry.sha256))
            throw new IOException("Starter hash mismatch: " + entry.path);
    }

    private static void checkCancelled() throws InterruptedIOException {
        // isInterrupted leaves the flag set, so every later check also aborts.
        // StarterBootstrap.close sets it by interrupting the worker.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Starter interrupted");
    }

    private static void removeStaging(java.nio.file.Path root) throws IOException {
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return;
        // Deletes bottom-up, removing files before their directory. walkFileTree does not follow
        // links, so native-image symlinks are deleted themselves, not their targets.
        Files.walkFileTree(root, new SimpleFileVisitor<java.nio.file.Path>() {
            @Override public FileVisitResult visitFile(java.nio.file.Path file, BasicFileAttributes attrs)
                    throws IOException { Files.delete(file); return FileVisitResult.CONTINUE; }
            @Override public FileVisitResult postVisitDirectory(java.nio.file.Path directory, IOException error)
                    throws IOException { if (error != null) throw error; Files.delete(directory);
                    return FileVisitResult.CONTINUE; }
        });
    }
}
