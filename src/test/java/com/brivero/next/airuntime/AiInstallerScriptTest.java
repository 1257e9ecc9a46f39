/*
 * Runs the brivero-ai script, its tool wrappers, termux-open-url and brivero-probe-exec inside a
 * GxmShell session. The packages come from a PackageRegistry on loopback. Setup rewrites the
 * installed script's registry address. Each test then publishes fake packages whose programs are
 * small shell scripts: they answer --version and append their arguments to $HOME/ran. The tests
 * check the output against localized strings, the current symlink and the versions folder.
 */
package com.brivero.next.airuntime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.brivero.next.R;
import com.brivero.next.coreterminal.GxmShell;
import com.brivero.next.host.ai.PackageRegistry;
import com.brivero.next.packages.StarterInstaller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

/**
 * brivero-ai, its wrappers and brivero-probe-exec typed into a session of the running
 * TerminalService, against a loopback package registry.
 */
@RunWith(RobolectricTestRunner.class)
public class AiInstallerScriptTest {
    /**
     * These are the package names the script fetches for each tool; publishing under them makes
     * that tool installable from the loopback registry.
     */
    private static final String CLAUDE = "@anthropic-ai/claude-code-linux-arm64-musl";
    private static final String CODEX = "@mmmbuto/codex-cli-termux";

    private final Application application = RuntimeEnvironment.getApplication();
    private PackageRegistry registry;
    private GxmShell shell;
    private File files;
    private File ai;

    @Before
    public void start() throws Exception {
        registry = new PackageRegistry();
        shell = GxmShell.start();
        files = application.getFilesDir();
        ai = new File(files, StarterInstaller.PROFILE + "/ai");
        // The session installed brivero-ai; its one registry address now names the loopback one.
        Path installer = new File(files, "bin/" + AiInstallerScript.NAME).toPath();
        // String.replace swaps every occurrence, so each download the script makes goes to
        // registry.address().
        Files.writeString(installer, Files.readString(installer)
                .replace("https://registry.npmjs.org", registry.address()));
    }

    @After
    public void stop() throws Exception {
        // The shell is closed before the registry, so no command still running can find the
        // registry gone.
        shell.close();
        registry.close();
    }

    @Test
    public void installUnpacksTestsAndSwitchesCurrentThenStatusShowsIt() throws Exception {
        // README.md is published too, but the listing below shows only the claude program lands in
        // the version folder.
        registry.publish(CLAUDE, "1.0.0", Map.of("claude", claude("1.0.0"), "README.md", "readme"));

        String out = shell("brivero-ai install claude", 0);
        assertTrue(out, out.contains(text(R.string.ai_installed, "Claude Code", "1.0.0")));
        // current is a relative symbolic link, read back by current(), to versions/<version>.
        assertEquals("versions/1.0.0", current("claude"));
        assertEquals(Arrays.asList("claude"), Arrays.asList(new File(ai, "claude/versions/1.0.0").list()));
        // tmp is the unpack area; its absence shows it is removed once the install succeeds.
        assertFalse(new File(ai, "claude/tmp").exists());

        // status prints one line per tool, Claude Code first and then Codex, ending each with a
        // newline.
        assertEquals(text(R.string.ai_status_installed, "Claude Code", "1.0.0") + "\n"
                + text(R.string.ai_status_missing, "Codex") + "\n", shell("brivero-ai status", 0));
    }

    @Test
    public void updateSwitchesToTheLatestAndKeepsOnlyThePreviousVersion() throws Exception {
        registry.publish(CODEX, "0.1.0", codex("0.1.0"));
        shell("brivero-ai install codex", 0);
        // Three versions are installed in turn. After two updates only 0.3.0 and 0.2.0 remain, so
        // 0.1.0 was pruned when 0.3.0 arrived.
        registry.publish(CODEX, "0.2.0", codex("0.2.0"));
        String out = shell("brivero-ai update codex", 0);
        assertTrue(out, out.contains(text(R.string.ai_update_available, "Codex", "0.2.0", "0.1.0")));
        registry.publish(CODEX, "0.3.0", codex("0.3.0"));
        shell("brivero-ai update codex", 0);

        assertEquals("versions/0.3.0", current("codex"));
        String[] versions = new File(ai, "codex/versions").list();
        // File.list gives no fixed order, hence the sort before comparing.
        Arrays.sort(versions);
        assertEquals(Arrays.asList("0.2.0", "0.3.0"), Arrays.asList(versions));
        // Only the programs under package/bin are unpacked, .js files left out.
        assertEquals(Arrays.asList("codex.bin"), Arrays.asList(new File(ai, "codex/versions/0.3.0/bin").list()));
        out = shell("brivero-ai update codex", 0);
        assertTrue(out, out.contains(text(R.string.ai_up_to_date, "Codex", "0.3.0")));
    }

    @Test
    public void aWrongIntegrityOrAFailingSmokeTestKeepsTheOldVersion() throws Exception {
        registry.publish(CLAUDE, "1.0.0", Map.of("claude", claude("1.0.0")));
        shell("brivero-ai install claude", 0);

        // publish returns the tarball's name. replace swaps its contents for a 6.6.6 build, so the
        // download no longer matches the integrity the registry reported and the update exits 1.
        String tarball = registry.publish(CLAUDE, "1.1.0", Map.of("claude", claude("1.1.0")));
        registry.replace(tarball, Map.of("claude", claude("6.6.6")));
        String out = shell("brivero-ai update claude", 1);
        assertTrue(out, out.contains("INTEGRITY_MISMATCH"));
        assertTrue(out, out.contains(text(R.string.ai_failed, "Claude Code")));
        assertTrue(out, out.contains(text(R.string.ai_failed_keep)));

        // This claude exits 132 on every call, --version included, so the check after unpacking
        // fails and its error appears in the output.
        registry.publish(CLAUDE, "1.2.0", Map.of("claude", "#!/bin/sh\necho 'Illegal instruction' >&2\nexit 132\n"));
        out = shell("brivero-ai update claude", 1);
        assertTrue(out, out.contains("Illegal instruction"));
        assertTrue(out, out.contains(text(R.string.ai_failed_keep)));

        // Neither failed version is left behind: current still points at 1.0.0, and it is the only
        // folder.
        assertEquals("versions/1.0.0", current("claude"));
        assertEquals(Arrays.asList("1.0.0"), Arrays.asList(new File(ai, "claude/versions").list()));
    }

    @Test
    public void wrappersOfferInstallThenRunTheToolInTheChosenMode() throws Exception {
        registry.publish(CLAUDE, "1.0.0", Map.of("claude", claude("1.0.0")));
        registry.publish(CODEX, "0.1.0", codex("0.1.0"));

        // The keys answer the install question (1: install) and the mode menu (2: no prompts).
        assertEquals(0, typed("claude", "12"));
        // Codex signs in first, then starts in the standard mode.
        assertEquals(0, typed("codex", "11"));
        // Each fake program appends "name $*" to $HOME/ran. So claude logs its flag, codex logs
        // "codex login", and a plain codex call logs "codex " with a trailing space because $* is
        // empty.
        assertEquals("claude " + AiInstallerScript.CLAUDE_YOLO + "\ncodex login\ncodex \n",
                GxmShell.read(new File(files, "home/ran")));
    }

    @Test
    public void removeDeletesTheTool() throws Exception {
        registry.publish(CLAUDE, "1.0.0", Map.of("claude", claude("1.0.0")));
        shell("brivero-ai install claude", 0);

        shell("brivero-ai remove claude", 0);
        assertFalse(new File(ai, "claude").exists());
        // An unknown tool name ends with exit code 2 and the ai_no_tool message.
        assertTrue(shell("brivero-ai remove vim", 2).contains(text(R.string.ai_no_tool, "vim")));
        assertEquals(text(R.string.ai_status_missing, "Claude Code") + "\n", shell("brivero-ai status claude", 0));
    }

    @Test
    public void termuxOpenUrlOpensTheBrowserThroughGxm() throws Exception {
        // Only the first argument goes on to gxm open-url.
        assertEquals("opened=https://example.org/sign-in?code=7\n",
                shell("termux-open-url 'https://example.org/sign-in?code=7' --new-window", 0));
        // Idling the main looper lets the queued browser start happen before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.org/sign-in?code=7"), browser.getData());
    }

    @Test
    public void probeExecReportsEachFolderAndScriptItChecks() throws Exception {
        String profileBin = new File(files, StarterInstaller.PROFILE + "/bin").getAbsolutePath();
        String out = shell("brivero-probe-exec", 0);
        // A folder line reads "ok   <path> (" and continues with detail; a script line ends right
        // after its path.
        assertTrue(out, out.contains("ok   " + new File(files, "bin").getAbsolutePath() + " ("));
        assertTrue(out, out.contains("ok   " + profileBin + " ("));
        assertTrue(out, out.contains("ok   " + new File(files, "bin/termux-open-url").getAbsolutePath() + "\n"));
        assertFalse(out, out.contains("FAIL"));

        // Clearing the execute bit on bin/claude makes the probe report it as not executable and
        // exit 1.
        assertTrue(new File(files, "bin/claude").setExecutable(false));
        out = shell("brivero-probe-exec", 1);
        assertTrue(out, out.contains("FAIL " + new File(files, "bin/claude").getAbsolutePath() + " (not executable)"));
    }

    /**
     * Builds a fake claude: with --version it prints "<version> (Claude Code)" and exits 0; any
     * other call logs "claude <args>" to $HOME/ran.
     */
    private static String claude(String version) {
        return "#!/bin/sh\n[ \"$1\" = --version ] && { echo '" + version + " (Claude Code)'; exit 0; }\n"
                + "echo \"claude $*\" >> \"$HOME/ran\"\n";
    }

    /**
     * Builds package files keyed by path: bin/codex.bin prints "codex-cli <version>" for
     * --version. For login it writes $HOME/.codex/auth.json and then logs the call. bin/codex.js
     * is the .js file the unpacking leaves out.
     */
    private static Map<String, String> codex(String version) {
        return Map.of("bin/codex.bin", "#!/bin/sh\ncase \"$1\" in\n"
                        + "--version) echo 'codex-cli " + version + "'; exit 0 ;;\n"
                        + "login) mkdir -p \"$HOME/.codex\" && echo '{}' > \"$HOME/.codex/auth.json\" ;;\n"
                        + "esac\necho \"codex $*\" >> \"$HOME/ran\"\n",
                "bin/codex.js", "// launcher for node\n");
    }

    private String current(String tool) throws IOException {
        return Files.readSymbolicLink(new File(ai, tool + "/current").toPath()).toString();
    }

    private String text(int id, Object... arguments) {
        return String.format(application.getString(id), arguments);
    }

    /** Runs a command in the session's shell; checks its exit code and gives its output, errors included. */
    private String shell(String command, int exit) throws Exception {
        // Appending 2>&1 folds errors into the output. run gives the exit code at index 0 and the
        // output at index 1, and the output becomes the assertion's failure message.
        String[] result = shell.run(command + " 2>&1");
        assertEquals(result[1], String.valueOf(exit), result[0]);
        return result[1];
    }

    /** Types a command on the session's terminal, then keys while it runs; gives its exit code. */
    private int typed(String command, String keys) throws Exception {
        File rc = new File(shell.home, "rc-" + command);
        // The keys follow the newline, so they arrive as input to the running program's prompts.
        // The exit code goes to a file named after the command in the shell's home.
        shell.session.text(command + "; echo $? > " + rc.getName() + "\n" + keys, 0);
        // Waiting for a non-empty file avoids parsing it before echo has written the code.
        GxmShell.await(() -> rc.length() > 0, command);
        return Integer.parseInt(GxmShell.read(rc).trim());
    }
}
