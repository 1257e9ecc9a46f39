/*
 * Prepares everything a session's shell needs. It builds the bash command line and the environment
 * array, and it installs the gxm Python client into files/bin with atomic replacement. create
 * installs gxm with its localized messages before returning the environment. That environment
 * carries BRIVERO_CONTROL_DIR, which is the folder gxm writes its requests into for
 * TerminalControl to answer. gxm either exchanges files with the app through that folder or execs
 * the PC client for network commands.
 */
package com.brivero.next.coreterminal;

import com.brivero.next.packages.StarterInstaller;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * The shell a session runs: its command line, its environment, and the scripts it finds on PATH
 * in files/bin, the gxm client among them.
 */
final class ShellEnvironment {
    /**
     * PROMPT is embedded between single quotes in the shell command, so it must not contain a
     * single quote.
     */
    static final String PROMPT = "Brivero $ ";

    private ShellEnvironment() {}

    /**
     * Element 0 is bash shipped as a native library. It changes to HOME and then becomes the
     * interactive shell with the prompt; --norc keeps rc files from replacing it.
     */
    static String[] command(File nativeLibraryDir) {
        // A bare cd goes to HOME from the environment. exec then replaces the -c shell with an
        // interactive copy of the same binary, found through $BASH, and PS1 is passed to it as an
        // environment assignment.
        return new String[] {new File(nativeLibraryDir, "libgermux-shell.so").getAbsolutePath(),
                "-c", "cd && PS1='" + PROMPT + "' exec \"$BASH\" --norc -i"};
    }

    /**
     * Writes the script beside it and renames it into place, so a shell still reading the old
     * file keeps the old content. Identical content is left untouched.
     */
    static void installScript(File filesDir, String name, String content) throws IOException {
        File bin = new File(filesDir, "bin");
        Files.createDirectories(bin.toPath());
        File target = new File(bin, name);
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        // The canExecute check makes a file that lost its execute bit get rewritten even when its
        // bytes are unchanged.
        if (target.isFile() && target.canExecute()
                && Arrays.equals(Files.readAllBytes(target.toPath()), bytes)) return;
        // The temporary file lives in the same directory as the target because ATOMIC_MOVE fails
        // with AtomicMoveNotSupportedException across file systems. The leading dot hides it from
        // a plain ls.
        File temporary = new File(bin, "." + name + ".tmp");
        Files.write(temporary.toPath(), bytes);
        // The executable bit is set on the temporary file before the move, so the script appears
        // already executable. setExecutable(true, true) grants execution to the owner only.
        if (!temporary.setExecutable(true, true)) throw new IOException("Cannot make " + name + " executable");
        Files.move(temporary.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * The session's environment, following the variables PcRuntime gives the PC client, plus
     * TERM and the session's control folder for gxm, which is installed here.
     */
    static String[] create(File files, File cache, File nativeLibraryDir, File sessionControlDir,
            String unavailableText, String badArgumentsText, String exportCancelledText)
            throws IOException {
        // The profile directory supplies python3 for gxm's shebang, PYTHONHOME and a PATH entry.
        File profile = new File(files, StarterInstaller.PROFILE);
        File home = new File(files, "home");
        // home must exist before the shell starts, because the command line's cd changes into it.
        Files.createDirectories(home.toPath());
        // gxm runs under the profile's python3 with -s, which leaves out the user site directory.
        // The three quoted messages become Python constants ahead of the GXM body, which refuse
        // prints. The script waits up to 8 s plus 2 s of grace for a first alive, and each changed
        // alive allows 5 more seconds. After that it exits 5 with APP_NOT_RUNNING. Arguments over
        // 8160 bytes of UTF-8, or containing a newline, exit 2, and Ctrl-C exits 130.
        installScript(files, "gxm", "#!" + new File(profile, "bin/python3").getAbsolutePath() + " -s\n"
                + "UNAVAILABLE = " + TerminalControl.quote(unavailableText) + "\n"
                + "BAD_ARGUMENTS = " + TerminalControl.quote(badArgumentsText) + "\n"
                + "CANCELLED = " + TerminalControl.quote(exportCancelledText) + "\n" + GXM);
        // files/bin comes first on PATH, so gxm and the other installed scripts take precedence
        // over same-named programs in the profile and /system/bin. gxm network reads
        // BRIVERO_PROFILE_ROOT and BRIVERO_APP_FILES to find python3 and brivero_pc.py.
        return new String[] {
                "HOME=" + home.getAbsolutePath(),
                "TMPDIR=" + cache.getAbsolutePath(),
                "PATH=" + new File(files, "bin").getAbsolutePath() + ":"
                        + new File(profile, "bin").getAbsolutePath() + ":/system/bin",
                "BRIVERO_APP_FILES=" + files.getAbsolutePath(),
                "BRIVERO_NATIVE_LIB_DIR=" + nativeLibraryDir.getAbsolutePath(),
                "BRIVERO_PROFILE_ROOT=" + profile.getAbsolutePath(),
                "PYTHONHOME=" + profile.getAbsolutePath(),
                "LD_LIBRARY_PATH=" + new File(profile, "lib").getAbsolutePath() + ":"
                        + nativeLibraryDir.getAbsolutePath(),
                "LANG=C.UTF-8",
                "TERM=xterm-256color",
                "BRIVERO_CONTROL_DIR=" + sessionControlDir.getAbsolutePath(),
        };
    }

    /**
     * The gxm client. It speaks TerminalControl's protocol through the session's control folder:
     * a request folder r-ID holding request (written atomically: "VERSION DEADLINE" with the
     * deadline in milliseconds on the monotonic clock, then one argument a line), then it waits
     * for done while alive is renewed, prints result.json (--json) or result.txt, exits with
     * done's code and removes its folder. history-save sends version 2 and keeps client changing.
     * gxm network, other than open, runs the PC client.
     */
    private static final String GXM = """
            import json, os, secrets, shutil, signal, sys, time

            # TerminalControl drops a request that reaches it past its deadline or more than 10 s
            # before it; a reply may follow the deadline by GRACE seconds, and an alive that stays
            # the same for STALE seconds means the app stopped answering.
            WINDOW_MS = 8000
            GRACE = 2.0
            STALE = 5.0

            def arguments(raw):
                # The first --json is dropped, except as the new name of session rename.
                out, removed = [], False
                for i, a in enumerate(raw):
                    if a == "--json" and not removed and not (i == 3 and raw[:2] == ["session", "rename"]):
                        removed = True
                    else:
                        out.append(a)
                return out, removed

            def refuse(json_mode, cmd, code, exit_code, message, retryable):
                if json_mode:
                    print(json.dumps({"ok": False, "cmd": cmd, "error": {"code": code, "message": message,
                            "hint": "gxm help", "retryable": retryable}}, ensure_ascii=False))
                else:
                    print(message, file=sys.stderr)
                sys.exit(exit_code)

            def carried(raw):
                # The request file holds one argument a line, in UTF-8, in at most 8192 bytes;
                # TerminalControl answers every other limit itself.
                try:
                    size = len("".join(a + "\\n" for a in raw).encode("utf-8", "strict"))
                except UnicodeError:
                    return False
                return size <= 8192 - 32 and not any("\\n" in a for a in raw)

            def write(folder, name, value):
                path = os.path.join(folder, name)
                with open(path + ".tmp", "w", encoding="utf-8") as out:
                    out.write(value)
                os.replace(path + ".tmp", path)

            def read(path):
                try:
                    with open(path, "rb") as source:
                        return source.read()
                except OSError:
                    return None

            def main(raw):
                args, json_mode = arguments(raw)
                if args[:1] == ["network"] and args != ["network", "open"]:
                    python = os.path.join(os.environ.get("BRIVERO_PROFILE_ROOT", ""), "bin", "python3")
                    client = os.path.join(os.environ.get("BRIVERO_APP_FILES", ""), "network-client", "brivero_pc.py")
                    try:
                        os.execv(python, [python, "-s", client] + ["--json"] * json_mode + args[1:])
                    except OSError:
                        refuse(json_mode, "gxm", "APP_NOT_RUNNING", 5, UNAVAILABLE, True)
                if not carried(raw):
                    refuse(json_mode, "gxm", "BAD_ARGUMENTS", 2, BAD_ARGUMENTS, False)
                export = len(args) >= 3 and args[:2] == ["term", "history-save"] and args[2] != "--help"
                control = os.environ.get("BRIVERO_CONTROL_DIR", "")
                folder = os.path.join(control, "r-" + secrets.token_hex(8))
                try:
                    os.mkdir(folder, 0o700)
                except OSError:
                    refuse(json_mode, "gxm", "APP_NOT_RUNNING", 5, UNAVAILABLE, True)
                for number in (signal.SIGTERM, signal.SIGHUP):
                    signal.signal(number, lambda n, frame: sys.exit(128 + n))
                try:
                    beat = 0
                    if export:
                        write(folder, "client", "0\\n")
                    write(folder, "request", "%d %d\\n" % (2 if export else 1,
                            int(time.monotonic() * 1000) + WINDOW_MS) + "".join(a + "\\n" for a in raw))
                    limit = time.monotonic() + WINDOW_MS / 1000 + GRACE
                    alive = None
                    while True:
                        done = read(os.path.join(folder, "done"))
                        if done is not None:
                            break
                        seen = read(os.path.join(folder, "alive"))
                        if seen is not None and seen != alive:
                            alive, limit = seen, time.monotonic() + STALE
                        if not os.path.isdir(folder) or time.monotonic() > limit:
                            refuse(json_mode, "gxm", "APP_NOT_RUNNING", 5, UNAVAILABLE, True)
                        if export:
                            beat += 1
                            write(folder, "client", "%d\\n" % beat)
                        time.sleep(0.05)
                    result = read(os.path.join(folder, "result.json" if json_mode else "result.txt"))
                except KeyboardInterrupt:
                    if export:
                        refuse(json_mode, "term.history-save", "CANCELLED", 130, CANCELLED, False)
                    sys.exit(130)
                except OSError:
                    refuse(json_mode, "gxm", "APP_NOT_RUNNING", 5, UNAVAILABLE, True)
                finally:
                    shutil.rmtree(folder, ignore_errors=True)
                # A reader that goes away ends gxm quietly, as it ends other commands.
                signal.signal(signal.SIGPIPE, signal.SIG_DFL)
                sys.stdout.buffer.write(result or b"")
                sys.stdout.flush()
                sys.exit(int(done.decode().strip()))

            main(sys.argv[1:])
            """;
}
