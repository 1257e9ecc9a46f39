/*
 * Reads each of the three docs named in NAMES whole from the app assets under ai/ and hands the
 * bytes to PcRuntime.place, which writes them into brivero-docs below the given home folder. The
 * folder is created first, and a doc that fails to read throws and stops the loop. Any docs after
 * it in NAMES are then not placed.
 */
package com.brivero.next.airuntime;

import android.content.Context;

import com.brivero.next.networkbuilder.PcRuntime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Copies the bundled docs (assets/ai/) into home/brivero-docs/, where `gxm docs` and an agent in
 * the shell read them.
 */
public final class AiDocs {
    static final String[] NAMES = {"BRIVERO-FUNCTIONS.md", "BRIVERO-PC.md", "BRIVERO-AGENT.md"};

    private AiDocs() {}

    /** Synchronized, so parallel sessions never share a .tmp file. */
    public static synchronized void install(Context context, File home) throws IOException {
        File directory = new File(home, "brivero-docs");
        Files.createDirectories(directory.toPath());
        for (String name : NAMES) {
            byte[] content;
            // The asset is read whole into memory because place takes the complete content. A
            // missing asset makes open throw FileNotFoundException, which install passes on.
            try (InputStream in = context.getAssets().open("ai/" + name);
                    ByteArrayOutputStream read = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int length;
                while ((length = in.read(buffer)) != -1) read.write(buffer, 0, length);
                content = read.toByteArray();
            }
            // An unchanged doc is left alone; a changed one is replaced atomically.
            PcRuntime.place(directory, name, content);
        }
    }
}
