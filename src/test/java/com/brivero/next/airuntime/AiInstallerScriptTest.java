package com.brivero.next.airuntime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brivero.next.R;
import com.brivero.next.host.ai.PackageRegistry;
import com.brivero.next.packages.StarterInstaller;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

/** brivero-ai and its wrappers as a session runs them, against a loopback package registry. */
@RunWith(RobolectricTestRunner.class)
public class AiInstallerScriptTest {
    private static final String CLAUDE = "@anthropic-ai/claude-code-linux-arm64-musl";
    private static final String CODEX = "@mmmbuto/codex-cli-termux";
    /** Runs a command on a pseudo-terminal, so the scripts see a user at a terminal. */
    private static final String PTY = "import os, pty, sys; sys.exit(os.waitstatus_to_exitcode(pty.spawn(sys.argv[1:])))";

    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private PackageRegistry registry;
    private File files;
    private File ai;
    private String shell;
    private String[] environment;

    @Before
    public void installIntoSession() throws Exception {
        registry = new PackageRegistry();
        files = temp.newFolder("files");
        File nativeDir = new File("target/native").getAbsoluteFile();
        File profile = new File(files, StarterInstaller.PROFILE);
        ai = new File(profile, "ai");
        File home = new File(files, "home");
        assertTrue(home.mkdirs());
        shell = "/bin/bash";
        environment = new String[] {
                "HOME=" + home, "TMPDIR=" + temp.newFolder("cache"),
                "PATH=" + new File(files, "bin") + ":" + new File(profile, "bin") + ":/usr/bin:/bin",
                "BRIVERO_APP_FILES=" + files, "BRIVERO_NATIVE_LIB_DIR=" + nativeDir,
                "BRIVERO_PROFILE_ROOT=" + profile, "LANG=C.UTF-8", "TERM=xterm-256color"};
        // As TerminalService.createSession installs them; the registry's one address then points
        // at the loopback registry.
        install("brivero-ai", AiInstallerScript.render(AiInstallerTexts.texts(context), shell));
        install("claude", AiInstallerScript.wrapper(shell, "claude"));
        install("codex", AiInstallerScript.wrapper(shell, "codex"));
        install("termux-open-url", AiInstallerScript.openUrlWrapper(shell));
        Path installer = new File(files, "bin/brivero-ai").toPath();
        Files.writeString(installer, Files.readString(installer)
                .replace("https://registry.npmjs.org", registry.address()));
    }

    private void install(String name, String script) throws Exception {
        File file = new File(files, "bin/" + name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), script);
        assertTrue(file.setExecutable(true, true));
    }

    @After
    public void stopRegistry() {
        registry.close();
    }

    @Test
    public void installUnpacksTestsAndSwitchesCurrentThenStatusShowsIt() throws Exception {
        registry.publish(CLAUDE, "1.0.0", Map.of("claude", claude("1.0.0"), "README.md", "readme"));

        String out = session("brivero-ai install claude", null, 0);
        assertTrue(out, out.contains(text(R.string.ai_installed, "Claude Code", "1.0.0")));
        assertEquals("versions/1.0.0", Files.readSymbolicLink(new File(ai, "claude/current").toPath()).toString());
        assertEquals(Arrays.asList("claude"), Arrays.asList(new File(ai, "claude/versions/1.0.0").list()));
        assertFalse(new File(ai, "claude/tmp").exists());

        assertEquals(text(R.string.ai_status_installed, "Claude Code", "1.0.0") + "\n"
                + text(R.string.ai_status_missing, "Codex") + "\n", session("brivero-ai status", null, 0));
    }

    @Test
    public void updateSwitchesToTheLatestAndKeepsOnlyThePreviousVersion() throws Exception {
        registry.publish(CODEX, "0.1.0", codex("0.1.0"));
        session("brivero-ai install codex", null, 0);
        registry.publish(CODEX, "0.2.0", codex("0.2.0"));
        String out = session("brivero-ai update codex", null, 0);
        assertTrue(out, out.contains(text(R.string.ai_update_available, "Codex", "0.2.0", "0.1.0")));
        registry.publish(CODEX, "0.3.0", codex("0.3.0"));
        session("brivero-ai update codex", null, 0);

        assertEquals("versions/0.3.0", Files.readSymbolicLink(new File(ai, "codex/current").toPath()).toString());
        String[] versions = new File(ai, "codex/versions").list();
        Arrays.sort(versions);
        assertEquals(Arrays.asList("0.2.0", "0.3.0"), Arrays.asList(versions));
        // Only the programs under package/bin are unpacked, .js files left out.
        assertEquals(Arrays.asList("codex.bin"), Arrays.asList(new File(ai, "codex/versions/0.3.0/bin").list()));
        out = session("brivero-ai update codex", null, 0);
        assertTrue(out, out.contains(text(R.string.ai_up_to_date, "Codex", "0.3.0")));
    }

    @Test
    public void aWrongIntegrityOrAFailingSmokeTestKeepsTheOldVersion() throws Exception {
        registry.publish(CLAUDE, "1.0.0", Map.of("claude", claude("1.0.0")));
        session("brivero-ai install claude", null, 0);

        String tarball = registry.publish(CLAUDE, "1.1.0", Map.of("claude", claude("1.1.0")));
        registry.replace(tarball, Map.of("claude", claude("6.6.6")));
        String out = session("brivero-ai update claude", null, 1);
        assertTrue(out, out.contains("INTEGRITY_MISMATCH"));
        assertTrue(out, out.contains(text(R.string.ai_failed, "Claude Code")));
        assertTrue(out, out.contains(text(R.string.ai_failed_keep)));

        registry.publish(CLAUDE, "1.2.0", Map.of("claude", "#!/bin/sh\necho 'Illegal instruction' >&2\nexit 132\n"));
        out = session("brivero-ai update claude", null, 1);
        assertTrue(out, out.contains("Illegal instruction"));
        assertTrue(out, out.contains(text(R.string.ai_failed_keep)));

        assertEquals("versions/1.0.0", Files.readSymbolicLink(new File(ai, "claude/current").toPath()).toString());
        assertEquals(Arrays.asList("1.0.0"), Arrays.asList(new File(ai, "claude/versions").list()));
    }

    @Test
    public void wrappersOfferInstallThenRunTheToolInTheChosenMode() throws Exception {
        registry.publish(CLAUDE, "1.0.0", Map.of("claude", claude("1.0.0")));
        registry.publish(CODEX, "0.1.0", codex("0.1.0"));

        // 1: install; 2: the mode without questions.
        String out = session("claude", "12", 0);
        assertTrue(out, out.contains(text(R.string.ai_not_installed, "Claude Code")));
        assertTrue(out, out.contains(text(R.string.ai_mode_yolo)));
        assertTrue(out, out.trim().endsWith("claude " + AiInstallerScript.CLAUDE_YOLO));

        // Codex signs in first, then runs in the standard mode.
        out = session("codex", "11", 0);
        assertTrue(out, out.contains(text(R.string.ai_codex_login_first)));
        assertTrue(out, out.contains("codex login"));
        assertTrue(out, out.trim().endsWith("codex"));
    }

    @Test
    public void removeDeletesTheTool() throws Exception {
        registry.publish(CLAUDE, "1.0.0", Map.of("claude", claude("1.0.0")));
        session("brivero-ai install claude", null, 0);

        session("brivero-ai remove claude", null, 0);
        assertFalse(new File(ai, "claude").exists());
        assertTrue(session("brivero-ai status claude", null, 0)
                .contains(text(R.string.ai_status_missing, "Claude Code")));
    }

    private static String claude(String version) {
        return "#!/bin/sh\n[ \"$1\" = --version ] && { echo '" + version + " (Claude Code)'; exit 0; }\n"
                + "echo \"claude $*\"\n";
    }

    private static Map<String, String> codex(String version) {
        return Map.of("bin/codex.bin", "#!/bin/sh\ncase \"$1\" in\n"
                        + "--version) echo 'codex-cli " + version + "' ;;\n"
                        + "login) mkdir -p \"$HOME/.codex\" && echo '{}' > \"$HOME/.codex/auth.json\" && echo 'codex login' ;;\n"
                        + "*) echo \"codex $*\" ;;\nesac\n",
                "bin/codex.js", "// launcher for node\n");
    }

    private String text(int id, Object... arguments) {
        return String.format(context.getString(id), arguments);
    }

    /** Runs a command line in the session's shell; with keys, on a terminal that they are typed into. */
    private String session(String command, String keys, int exit) throws Exception {
        ProcessBuilder builder = keys == null ? new ProcessBuilder(shell, "-c", command)
                : new ProcessBuilder(shell, "-c", "exec python3 -c '" + PTY + "' \"$@\"", "pty", shell, "-c", command);
        builder.environment().clear();
        for (String variable : environment) {
            builder.environment().put(variable.substring(0, variable.indexOf('=')),
                    variable.substring(variable.indexOf('=') + 1));
        }
        Process process = builder.directory(new File(files, "home")).redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            if (keys != null) in.write(keys.getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, exit, process.waitFor());
        return out;
    }
}
