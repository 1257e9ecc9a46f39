/*
 * Writes a finished export to a local path and provides the chunked copy used by every
 * destination. With overwrite, it writes to a temporary file beside the target, syncs it and
 * atomically renames it over the target. Without overwrite, it creates the target exclusively, so
 * an existing file fails as FILE_EXISTS. job.check runs before writing, between chunks and before
 * committing, and the finally block removes leftover partial output.
 */
package com.brivero.next.coreterminal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

final class ExportFiles {
    static TerminalExport.Destination destination(File file, boolean overwrite) {
        // Normalizing the absolute path gives getParent below a real directory, which holds the
        // temporary file.
        Path target = file.toPath().toAbsolutePath().normalize();
        return (complete, job) -> {
            job.check();
            Path temporary = null;
            boolean created = false;
            boolean ok = false;
            try {
                if (overwrite) {
                    // With NOFOLLOW_LINKS, a symlink or directory at the target counts as existing
                    // but not regular, so it is refused instead of replaced.
                    if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                            && !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
                        throw new IOException("not a regular output file");
                    }
                    // The temporary file sits in the target's own directory, since an ATOMIC_MOVE
                    // generally cannot cross file systems.
                    temporary = Files.createTempFile(target.getParent(),
                            ".brivero-export-", ".tmp");
                    try (FileOutputStream out = new FileOutputStream(temporary.toFile())) {
                        copy(complete, out, job);
                        out.getFD().sync();
                    }
                    job.check();
                    Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                } else {
                    try (FileChannel channel = FileChannel.open(target,
                            StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE,
                            LinkOption.NOFOLLOW_LINKS);
                         OutputStream out = Channels.newOutputStream(channel)) {
                        // created is set only once CREATE_NEW has succeeded, so cleanup never
                        // deletes a file that existed before this export.
                        created = true;
                        copy(complete, out, job);
                        out.flush();
                        channel.force(true);
                        job.check();
                    }
                }
                ok = true;
                return target.toString();
            } catch (FileAlreadyExistsException exists) {
                throw new HistoryExport.Failure("FILE_EXISTS", 3);
            } finally {
                // After a successful move the temporary path no longer exists, so this delete only
                // matters on failure or cancellation.
                if (temporary != null) Files.deleteIfExists(temporary);
                if (created && !ok) Files.deleteIfExists(target);
            }
        };
    }

    /**
     * Copies in 32 KiB chunks and calls job.check before each write, so cancellation takes effect
     * within one chunk. A null stream, as openOutputStream may return, becomes an IOException.
     */
    static void copy(File source, OutputStream out, TerminalExport.Job job)
            throws IOException {
        if (out == null) throw new IOException("destination stream unavailable");
        try (InputStream in = Files.newInputStream(source.toPath())) {
            byte[] data = new byte[32 * 1024];
            for (int read; (read = in.read(data)) != -1;) {
                job.check();
                out.write(data, 0, read);
            }
            out.flush();
        }
    }

    private ExportFiles() {
    }
}
