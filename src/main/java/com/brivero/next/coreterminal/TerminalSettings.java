/*
 * Defines Storage, a single saved string value, and FileStorage, which keeps that value in one
 * file. TerminalSettings reads the clear mode from its storage once at construction and then
 * serves it from a volatile field. set writes storage first and updates the field only after that
 * succeeds.
 */
package com.brivero.next.coreterminal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.function.Supplier;

/** Persisted clear mode, and the one-value storage that every terminal setting is kept in. */
public final class TerminalSettings implements Supplier<ClearMode> {
    /** One saved value; read gives null when nothing has been saved yet. */
    public interface Storage {
        String read() throws IOException;

        void write(String value) throws IOException;
    }

    /** Keeps its value in one file, replaced atomically so a reader sees the old or the new one. */
    public static final class FileStorage implements Storage {
        private final File file;

        public FileStorage(File file) {
            this.file = Objects.requireNonNull(file);
        }

        @Override
        public String read() throws IOException {
            try {
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            } catch (NoSuchFileException missing) {
                return null;
            }
        }

        @Override
        public void write(String value) throws IOException {
            File directory = file.getAbsoluteFile().getParentFile();
            // If mkdirs fails because another thread or process created the directory meanwhile,
            // the second isDirectory check accepts it.
            if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory())
                throw new IOException("cannot create " + directory);
            // The temporary file sits beside the target so the ATOMIC_MOVE stays on one file
            // system.
            File tmp = new File(directory, file.getName() + ".tmp");
            Files.write(tmp.toPath(), value.getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private final Storage storage;
    /**
     * volatile lets get read without the lock taken by set and still see the latest saved mode.
     */
    private volatile ClearMode mode;

    /** With nothing saved the mode is STRICT; an unreadable saved value fails as an IOException. */
    public TerminalSettings(Storage storage) throws IOException {
        this.storage = Objects.requireNonNull(storage);
        String value = storage.read();
        try {
            // A saved value that ClearMode.parse rejects becomes an IOException, so callers handle
            // it like an unreadable file.
            mode = value == null ? ClearMode.STRICT : ClearMode.parse(value);
        } catch (IllegalArgumentException invalid) {
            throw new IOException("invalid saved clear mode", invalid);
        }
    }

    @Override
    public ClearMode get() {
        return mode;
    }

    /** Storage is written before the field, so a failed write keeps the old mode. */
    public synchronized ClearMode set(ClearMode value) throws IOException {
        // Setting the current mode again skips the write and returns it unchanged.
        if (value != mode) {
            storage.write(value.value);
            mode = value;
        }
        return mode;
    }
}
