/*
 * Prepares and runs the PC client. install copies three Python scripts from assets and a
 * messages.json of localized texts into files/network-client, writing each file only when its
 * bytes changed. run calls install, then starts the bundled python3 on brivero_pc.py with --json
 * and the given arguments. It uses a cleared environment, drains the output on a reader thread
 * with a 32768-byte cap, applies a timeout and parses the output as one JSON object. The process
 * is always destroyed afterwards.
 */
package com.brivero.next.networkbuilder;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class PcRuntime {
    private PcRuntime() {}

    /** Idempotentnie kopiuje skrypty klienta z assets i zapisuje messages.json z komunikatami. */
    public static synchronized void install(final Context context) throws IOException {
        // Synchronized, so concurrent callers cannot race on the temporary files.
        final File directory = new File(context.getFilesDir(), "network-client");
        Files.createDirectories(directory.toPath());
        for (String name : new String[]{
                "brivero_pc.py", "brivero_pc_transport.py", "brivero_pc_trust.py"}) {
            try (InputStream in = context.getAssets().open("network/" + name)) {
                final ByteArrayOutputStream read = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096]; int length;
                while ((length = in.read(buffer)) != -1) read.write(buffer, 0, length);
                place(directory, name, read.toByteArray());
            }
        }
        // messages.json gives the client its help, status and per-code error texts from the app's
        // string resources.
        try {
            final JSONObject messages = new JSONObject()
                    .put("help", context.getString(R.string.pc_cli_help))
                    .put("waiting", context.getString(R.string.pc_waiting))
                    .put("failed", context.getString(R.string.pc_failed))
                    .put("hint", context.getString(R.string.pc_cli_hint));
            final JSONObject errors = new JSONObject();
            for (String code : new String[]{"pc_not_selected", "pc_not_paired",
                    "pc_unreachable", "pc_identity_not_ready", "pinned_host_changed",
                    "known_hosts_changed", "host_proof_failed", "bad_arguments",
                    "existing_enrollment_state_missing", "export_already_exists",
                    "missing_runtime", "ssh_authentication_or_command_failed",
                    "streaming_json_unsupported", "invalid_consent_proof",
                    "pc_update_required", "pc_consent_unavailable",
                    "pc_consent_rejected", "pc_consent_expired",
                    "pc_consent_cancelled", "pc_consent_busy",
                    "pc_consent_superseded", "pc_consent_failed"}) {
                // Each code needs a string named pc_error_<code>, and a missing one gives
                // identifier 0, which getString rejects.
                errors.put(code, context.getString(context.getResources().getIdentifier(
                        "pc_error_" + code, "string", context.getPackageName())));
            }
            messages.put("errors", errors);
            place(directory, "messages.json", messages.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) { throw new IOException(e); }
    }

    public static void place(final File directory, final String name,
                              final byte[] content) throws IOException {
        final File target = new File(directory, name);
        // Unchanged content is skipped, so repeated calls avoid rewriting files.
        if (target.isFile() && Arrays.equals(Files.readAllBytes(
                    target.toPath()), content)) return;
        // The content is written to a hidden temporary file and moved over the target atomically,
        // so readers never see a partial file.
        final File temporary = new File(directory, "." + name + ".tmp");
        Files.write(temporary.toPath(), content);
        Files.move(temporary.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Uruchamia klienta CLI bez shella i zwraca jego odpowiedz JSON. */
    public static JSONObject run(final Context context, final String... arguments) throws Exception {
        // Runs before every call, so the scripts and messages are current.
        install(context);
        final File files = context.getFilesDir();
        final File nativeDir = new File(context.getApplicationInfo().nativeLibraryDir);
        final File profile = new File(files, "brivero/export/Brivero/profiles/native");
        // Runs python3 with -s, ignoring user site-packages, on the client script with --json,
        // then appends the caller's arguments without a shell.
        final ArrayList<String> command = new ArrayList<>(Arrays.asList(new File(profile,
                "bin/python3").getAbsolutePath(), "-s", new File(files,
                "network-client/brivero_pc.py").getAbsolutePath(), "--json"));
        command.addAll(Arrays.asList(arguments));
        final ProcessBuilder builder = new ProcessBuilder(command)
                .redirectErrorStream(true).directory(files);
        // Clearing the environment leaves the client only the variables set below.
        final Map<String, String> env = builder.environment(); env.clear();
        env.put("HOME", new File(files, "home").getAbsolutePath());
        env.put("TMPDIR", context.getCacheDir().getAbsolutePath());
        env.put("PATH", new File(files, "bin") + ":" + new File(profile, "bin") + ":/system/bin");
        env.put("BRIVERO_APP_FILES", files.getAbsolutePath());
        env.put("BRIVERO_NATIVE_LIB_DIR", nativeDir.getAbsolutePath());
        env.put("BRIVERO_PROFILE_ROOT", profile.getAbsolutePath());
        env.put("PYTHONHOME", profile.getAbsolutePath());
        env.put("LD_LIBRARY_PATH", new File(profile, "lib") + ":" + nativeDir);
        env.put("LANG", "C.UTF-8");
        // Closing stdin right away means the client sees end of input if it reads.
        final Process process = builder.start(); process.getOutputStream().close();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final AtomicReference<IOException> readError = new AtomicReference<>();
        // Reads concurrently so the child cannot block on a full pipe, and destroys it when output
        // exceeds 32768 bytes.
        final Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                final byte[] buffer = new byte[4096]; int length;
                while ((length = in.read(buffer)) != -1) {
                    if (bytes.size() + length > 32768) {
                        throw new IOException("pc_output_limit");
                    }
                    bytes.write(buffer, 0, length);
                }
            } catch (IOException e) { readError.set(e); process.destroy(); }
        }, "Brivero-PC-result");
        reader.start();
        try {
            // connect may wait up to 200 seconds, and every other command up to 45.
            final boolean finished = process.waitFor(arguments.length > 0
                    && arguments[0].equals("connect") ? 200 : 45, TimeUnit.SECONDS);
            if (!finished) throw new IOException("pc_timeout");
            // The reader gets 2 seconds after exit to reach end of stream.
            reader.join(2000); if (reader.isAlive()) throw new IOException("pc_output_timeout");
            if (readError.get() != null) throw readError.get();
            return new JSONObject(bytes.toString("UTF-8"));
        } finally {
            // Asks the process to stop, waits 2 seconds, then kills it, and restores the interrupt
            // flag if the wait is interrupted.
            process.destroy(); try {
                if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly();
            } catch (InterruptedException e) {
                process.destroyForcibly(); Thread.currentThread().interrupt();
            }
        }
    }
}
