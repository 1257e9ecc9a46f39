/*
 * Runs gxm commands in a real shell session and checks both the printed answers and the state
 * behind them. Each test gets a new GxmShell, started before the test and closed after it.
 * gxm(exit, args) asserts the exit code and returns stdout; json adds --json and parses the
 * answer. Saved state is read straight from the settings files through saved(), and live state
 * through the service's getters, so each command is seen to reach both. Refused commands are run
 * for their exit code alone, and the state is then checked to be unchanged.
 */
package com.brivero.next.coreterminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Each gxm command family typed into the first session of a running TerminalService, and the gxm
 * client's protocol through the session's control folder.
 */
@RunWith(RobolectricTestRunner.class)
public class GxmCommandsTest {
    /**
     * Its files folder holds the settings files that saved() reads back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private GxmShell shell;

    @Before
    public void startShell() throws Exception {
        shell = GxmShell.start();
    }

    @After
    public void stopShell() throws Exception {
        shell.close();
    }

    private TerminalSettings.FileStorage saved(String name) {
        // Opens a new storage on the file a command wrote, so reading it shows what was saved
        // rather than what the service holds in memory.
        return new TerminalSettings.FileStorage(new File(app.getFilesDir(), "settings/" + name));
    }

    @Test
    public void appearanceIsSetThroughStyleFontCursorFontSizeAndOpacity() throws Exception {
        // The list has one row per style, starting with its name and a dash, so ice is matched at
        // the start of its row.
        assertTrue(shell.gxm(0, "term style list").contains("\nice — "));
        assertEquals("ice", shell.json(0, "term style set ice").getJSONObject("data").getString("style"));
        assertEquals("font=jetbrains-mono\n", shell.gxm(0, "term font set jetbrains-mono"));
        assertEquals(TerminalAppearance.Font.values().length,
                shell.json(0, "term font list").getJSONObject("data").getJSONArray("fonts").length());
        assertEquals("cursor=bar\n", shell.gxm(0, "term cursor set bar"));
        assertEquals("bar", shell.json(0, "term cursor status").getJSONObject("data").getString("cursor"));
        assertEquals("font_size_sp=12\n", shell.gxm(0, "term font-size 12"));
        // "+" and "-" step one point from the current size, 12 to 13 and back to 12; reset then
        // gives 10.
        assertEquals("font_size_sp=13\n", shell.gxm(0, "term font-size +"));
        assertEquals("font_size_sp=12\n", shell.gxm(0, "term font-size -"));
        assertEquals(10, shell.json(0, "term font-size reset").getJSONObject("data").getInt("size_sp"));
        assertEquals("font_size_sp=14\n", shell.gxm(0, "term font-size 14"));
        assertEquals("opacity_percent=55\n", shell.gxm(0, "term opacity 55"));
        assertEquals(55, shell.json(0, "term opacity status").getJSONObject("data").getInt("opacity_percent"));
        // Out of range or unknown: refused, and nothing saved.
        assertEquals("BAD_ARGUMENTS", shell.json(2, "term font-size 17").getJSONObject("error").getString("code"));
        shell.gxm(2, "term opacity 101");
        shell.gxm(2, "term style set neon");
        // The saved state still holds the last accepted values (ice, JetBrains Mono, bar, 14 and
        // 55), so no refused command wrote anything.
        TerminalAppearance.State state = new TerminalAppearance(saved("terminal.appearance")).get();
        assertEquals(TerminalAppearance.Style.ICE, state.style);
        assertEquals(TerminalAppearance.Font.JETBRAINS_MONO, state.font);
        assertEquals(TerminalAppearance.Cursor.BAR, state.cursor);
        assertEquals(14, state.fontSize);
        assertEquals(55, state.opacity);
        // Reset gives opacity 80, and the service's live appearance follows at once.
        assertEquals("opacity_percent=80\n", shell.gxm(0, "term opacity reset"));
        assertEquals(80, shell.service().appearance().opacity);
    }

    @Test
    public void keyRepeatSpeedIsSetListedAndSaved() throws Exception {
        // A new install starts at medium.
        assertEquals("repeat=medium\n", shell.gxm(0, "term repeat status"));
        assertEquals("repeat=fast\n", shell.gxm(0, "term repeat set fast"));
        JSONObject list = shell.json(0, "term repeat list").getJSONObject("data");
        assertEquals("fast", list.getString("speed"));
        // The list's data reports the chosen speed with its interval, 40 ms for fast.
        assertEquals(40, list.getInt("interval_ms"));
        // The word set is optional; "term repeat slow" also saves the speed.
        assertEquals("repeat=slow\n", shell.gxm(0, "term repeat slow"));
        // An unknown speed is refused, and slow stays both saved and live.
        shell.gxm(2, "term repeat set turbo");
        assertEquals(TerminalRepeat.Speed.SLOW, new TerminalRepeat(saved("terminal.repeat")).get());
        assertEquals(TerminalRepeat.Speed.SLOW, shell.service().repeatSpeed());
    }

    @Test
    public void linksSwitchOffAndOpenUrlStartsTheBrowserForHttpOnly() throws Exception {
        assertEquals("links=off\n", shell.gxm(0, "term links off"));
        assertFalse(shell.json(0, "term links status").getJSONObject("data").getBoolean("enabled"));
        // Off is written to the links file and also reaches the service.
        assertFalse(new TerminalLinks(saved("terminal.links")).get());
        assertFalse(shell.service().linksEnabled());
        // Only on and off are accepted; "maybe" exits with 2.
        shell.gxm(2, "term links maybe");
        assertEquals("links=on\n", shell.gxm(0, "term links on"));

        String url = "https://example.org/a?b=1";
        // The URL is single-quoted so the shell passes the "?" through unchanged, and the reply
        // echoes the URL after "opened=".
        assertEquals("opened=" + url + "\n", shell.gxm(0, "open-url '" + url + "'"));
        // Robolectric records started activities, and getNextStartedActivity removes the one it
        // returns, so each check sees what the latest command started.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
        assertTrue(shell.json(0, "open-url http://example.org").getJSONObject("data").getBoolean("opened"));
        assertEquals("http://example.org", shadowOf(app).getNextStartedActivity().getDataString());
        // Schemes other than http and https are refused with BAD_ARGUMENTS.
        assertEquals("BAD_ARGUMENTS",
                shell.json(2, "open-url ftp://example.org").getJSONObject("error").getString("code"));
        shell.gxm(2, "open-url file:///etc/passwd");
        // Neither refused URL started an activity, since the record is empty after the two
        // accepted ones were taken.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void clearModeIsKeptOrStrictAndSaved() throws Exception {
        // Keep mode answers with its key line followed by the app's explanation string.
        assertEquals("clear_mode=keep\n" + app.getString(R.string.terminal_clear_keep_state) + "\n",
                shell.gxm(0, "term clear-mode keep"));
        assertEquals("keep", shell.json(0, "term clear-mode status").getJSONObject("data").getString("mode"));
        // The clear mode is saved in its own terminal.clear-mode file.
        assertEquals(ClearMode.KEEP, new TerminalSettings(saved("terminal.clear-mode")).get());
        assertEquals(ClearMode.KEEP, shell.service().clearMode());
        shell.gxm(2, "term clear-mode sometimes");
        // Only the first line of strict's answer is checked.
        assertTrue(shell.gxm(0, "term clear-mode strict").startsWith("clear_mode=strict\n"));
        assertEquals(ClearMode.STRICT, shell.service().clearMode());
    }

    @Test
    public void notifyPostsOnTheKindsChannelWithItsSoundUnlessNotificationsAreOff() throws Exception {
        // Posting runs with POST_NOTIFICATIONS granted, and only the enabled switch is varied
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        ShadowNotificationManager notifications = shadowOf(manager);
        // The text answer names the kind and its channel's sound. --title takes one word, and the
        // rest of the words become the text.
        assertEquals("notified=decision_needed\nsound=brivero_ai_alert\n",
                shell.gxm(0, "notify decision_needed --title Deploy pick a target"));
        JSONObject done = shell.json(0, "notify done --title Hi built").getJSONObject("data");
        assertEquals("brivero_ai_done", done.getString("sound"));
        assertEquals("built", done.getString("text"));

        // The two posts are expected under ids 2710 and 2711, in posting order.
        Notification decision = notifications.getNotification(2710);
        assertEquals("Deploy", decision.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("pick a target", decision.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        NotificationChannel alert = manager.getNotificationChannel(decision.getChannelId());
        // The decision_needed channel has high importance and the alert sound, compared as the
        // resource URI built by raw().
        assertEquals(NotificationManager.IMPORTANCE_HIGH, alert.getImportance());
        assertEquals(raw(R.raw.brivero_ai_alert), alert.getSound());
        Notification built = notifications.getNotification(2711);
        assertEquals("Hi", built.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(raw(R.raw.brivero_ai_done), manager.getNotificationChannel(built.getChannelId()).getSound());

        JSONObject status = shell.json(0, "notify status").getJSONObject("data");
        assertTrue(status.getBoolean("enabled"));
        // Four notification kinds are reported.
        assertEquals(4, status.getJSONArray("kinds").length());
        // The sounds listing has one row per kind: the name, a dash, the kind's label string and
        // its sound in parentheses, here error with brivero_ai_warn.
        assertTrue(shell.gxm(0, "notify sounds").contains("\nerror — "
                + app.getString(R.string.terminal_notify_error) + " (brivero_ai_warn)\n"));
        // "loud" is not a kind, so it exits with 2.
        shell.gxm(2, "notify loud");

        // With notifications switched off, notify exits with 3 and prints the error code, the
        // disabled message and the usage; status then shows enabled=no.
        notifications.setNotificationsEnabled(false);
        assertEquals("error=NOTIFICATIONS_DISABLED\n" + app.getString(R.string.terminal_notify_disabled)
                + "\n" + NotifyCommands.USAGE + "\n", shell.gxm(3, "notify error oops"));
        assertTrue(shell.gxm(0, "notify status").startsWith("enabled=no\n"));
        // Nothing was posted under 2712.
        assertNull(notifications.getNotification(2712));
    }

    private Uri raw(int id) {
        // Builds the android.resource URI, package name then resource id, that the channel sound
        // is compared with.
        return Uri.parse("android.resource://" + app.getPackageName() + "/" + id);
    }

    @Test
    public void storageReportsAndRequestsAllFilesAccess() throws Exception {
        // The device's primary storage, and all-files access as a fresh install has it: not granted.
        ShadowEnvironment.addExternalDir("emulated/0");
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        int uid = app.getApplicationInfo().uid;
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(),
                AppOpsManager.MODE_DEFAULT);
        // Without access, the text answer is only the denied message.
        assertEquals(app.getString(R.string.terminal_storage_denied) + "\n", shell.gxm(0, "storage status"));
        JSONObject requested = shell.json(0, "storage request").getJSONObject("data");
        assertFalse(requested.getBoolean("granted"));
        // A request does not grant access; it leaves a request pending for the settings screen to
        // claim.
        assertTrue(requested.getBoolean("request_pending"));
        // The settings screen claims the request to show its dialog.
        assertTrue(shell.service().storage().takeRequest());
        // The user allows it on Android's settings page.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Once the app op is allowed, status reports granted with no further request.
        assertTrue(shell.json(0, "storage status").getJSONObject("data").getBoolean("granted"));
        // There is no grant subcommand, so it exits with 2.
        shell.gxm(2, "storage grant");
    }

    @Test
    public void landscapeHdmiAndAdvancedModeGateTheOverrideAndTheNetworkEntry() throws Exception {
        // Turning landscape off, and back to auto, needs no unlock.
        assertTrue(shell.gxm(0, "term landscape off").startsWith("landscape=off\n"));
        assertEquals("auto", shell.json(0, "term landscape auto").getJSONObject("data").getString("mode"));
        // While advanced mode is locked, forcing landscape on is refused with exit 3. Network open
        // is refused the same way and leaves no PC-open request for takePcOpen to claim.
        assertEquals("ADVANCED_MODE_LOCKED",
                shell.json(3, "term landscape on").getJSONObject("error").getString("code"));
        assertTrue(shell.gxm(3, "network open").startsWith("error=ADVANCED_MODE_LOCKED\n"));
        assertFalse(shell.service().takePcOpen());

        // After unlocking, both commands are accepted. The on mode is saved across the modes and
        // landscape files, which TerminalLandscape reads together.
        assertTrue(shell.json(0, "advanced unlock").getJSONObject("data").getBoolean("unlocked"));
        assertTrue(shell.gxm(0, "term landscape on").startsWith("landscape=on\n"));
        assertEquals(TerminalLandscape.Mode.ON, shell.service().landscapeMode());
        assertEquals(TerminalLandscape.Mode.ON,
                new TerminalLandscape(saved("terminal.modes"), saved("terminal.landscape")).get());
        assertEquals(app.getString(com.brivero.next.networkbuilder.R.string.pc_title) + "\n",
                shell.gxm(0, "network open"));
        // takePcOpen returns true once network open has asked for the screen.
        assertTrue(shell.service().takePcOpen());
        // Locking drops the override back to auto.
        assertEquals("advanced=locked\n" + app.getString(R.string.terminal_advanced_locked)
                + "\nlandscape=auto\n", shell.gxm(0, "advanced lock"));
        shell.gxm(2, "advanced maybe");

        // The HDMI defaults are auto takeover on and the watching phase.
        JSONObject hdmi = shell.json(0, "hdmi status").getJSONObject("data");
        assertTrue(hdmi.getBoolean("auto_takeover"));
        assertEquals("watching", hdmi.getString("phase"));
        // Switching auto takeover off answers with the key line and a message, writes
        // hdmi.auto-takeover and reaches the service.
        assertEquals("auto_takeover=off\n" + app.getString(R.string.terminal_hdmi_off) + "\n",
                shell.gxm(0, "hdmi auto-takeover off"));
        assertFalse(shell.json(0, "hdmi auto-takeover status").getJSONObject("data").getBoolean("enabled"));
        assertFalse(new HdmiSettings(saved("hdmi.auto-takeover")).enabled());
        assertFalse(shell.service().hdmiAutoTakeover());
        shell.gxm(2, "hdmi auto-takeover maybe");
    }

    @Test
    public void docsPageThroughTheDocumentsAiDocsInstalls() throws Exception {
        String functions = asset("ai/BRIVERO-FUNCTIONS.md");
        // Three documents are listed, with paths under home/brivero-docs; the second entry is the
        // PC document.
        JSONArray documents = shell.json(0, "docs").getJSONObject("data").getJSONArray("documents");
        assertEquals(3, documents.length());
        assertEquals(new File(shell.home, "brivero-docs/BRIVERO-PC.md").getAbsolutePath(),
                documents.getJSONObject(1).getString("path"));
        // The text form prints the whole document plus a newline, while the json text has no added
        // newline.
        assertEquals(functions + "\n", shell.gxm(0, "docs functions"));
        // Offset 2000 returns the rest of the functions document as one page, so next_offset is
        // null; this needs that remainder to fit in a single page.
        JSONObject page = shell.json(0, "docs functions --offset 2000").getJSONObject("data");
        assertEquals(functions.substring(2000), page.getString("text"));
        assertTrue(page.isNull("next_offset"));
        assertEquals(asset("ai/BRIVERO-AGENT.md"),
                shell.json(0, "docs agent").getJSONObject("data").getString("text"));
        assertEquals(asset("ai/BRIVERO-PC.md") + "\n", shell.gxm(0, "docs pc"));
        // An offset past the document and an unknown document name both exit with 2.
        shell.gxm(2, "docs pc --offset 99999");
        shell.gxm(2, "docs recipes");
        // Deleting the installed copy makes docs report DOCS_UNAVAILABLE with exit 1, so docs
        // reads the installed file and not the asset.
        assertTrue(new File(shell.home, "brivero-docs/BRIVERO-PC.md").delete());
        assertEquals("DOCS_UNAVAILABLE", shell.json(1, "docs pc").getJSONObject("error").getString("code"));
    }

    private String asset(String path) throws Exception {
        // Reads an asset whole as UTF-8, which is the text the docs commands are compared with.
        try (InputStream in = app.getAssets().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void helpListsEveryFamilyByACommandThatExists() throws Exception {
        String help = shell.gxm(0, "help");
        // No arguments and --help both print the same text as help.
        assertEquals(help, shell.gxm(0, ""));
        assertEquals(help, shell.gxm(0, "--help"));
        JSONArray commands = shell.json(0, "help").getJSONObject("data").getJSONArray("commands");
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.getJSONObject(i);
            String name = command.getString("name"), usage = command.getString("usage");
            // A gxm command's usage starts with its name; any other is a program on the shell's PATH.
            if (usage.startsWith("gxm ")) assertTrue(usage, usage.startsWith("gxm " + name + " "));
            else assertEquals(name, "0", shell.run("command -v " + name)[0]);
            // The first usage line of every listed command must appear as a full line in the text
            // help.
            assertTrue(name, help.contains(usage.split("\n")[0] + "\n"));
        }
        // Each family's help entry must equal its --help output and show a usage line of gxm plus
        // the family name, either with arguments or alone on its line.
        for (String family : new String[] {"notify", "hdmi", "advanced", "docs", "storage", "account",
                "usb", "app-lock", "term style", "term repeat", "term links", "term landscape",
                "term clear-mode", "session"}) {
            String entry = shell.gxm(0, "help " + family);
            assertEquals(family, entry, shell.gxm(0, family + " --help"));
            assertTrue(family, entry.contains("gxm " + family + " ") || entry.contains("gxm " + family + "\n"));
        }
        // Help for one family in json narrows the commands list to that family, with notify first.
        assertEquals("notify", shell.json(0, "help notify").getJSONObject("data")
                .getJSONArray("commands").getJSONObject(0).getString("name"));
        // An unknown command is refused with BAD_ARGUMENTS and exit 2.
        assertEquals("BAD_ARGUMENTS", shell.json(2, "frobnicate").getJSONObject("error").getString("code"));
    }

    /** The request folders left in the session's control folder. */
    private String[] requests() throws Exception {
        // ls -A also lists hidden entries, so an empty stdout means no request folder of any kind
        // is left.
        return shell.run("ls -A \"$BRIVERO_CONTROL_DIR\"");
    }

    @Test
    public void gxmIsAnsweredThroughTheSessionsControlFolderWithAndWithoutJson() throws Exception {
        // pwd -P gives the physical path, matched against the canonical home folder where run's
        // out, err and rc files are written.
        assertArrayEquals(new String[] {"0", shell.home.getCanonicalPath() + "\n", ""}, shell.run("pwd -P"));
        assertTrue(shell.gxm(0, "term style set amber").startsWith("style=amber\n"));
        // run is called directly here to see the gxm client's raw reply and exit code.
        String[] status = shell.run("gxm term style status --json");
        assertEquals("0", status[0]);
        JSONObject reply = new JSONObject(status[1]);
        assertTrue(reply.getBoolean("ok"));
        // The json reply carries ok, the command path joined with dots, and data.
        assertEquals("term.style", reply.getString("cmd"));
        assertEquals("amber", reply.getJSONObject("data").getString("style"));
        // An answer the app refuses keeps its exit code, and every request folder is removed.
        assertEquals("2", shell.run("gxm term style bright")[0]);
        // A run's result is exit code, stdout and stderr, so this expects code 0 with both streams
        // empty.
        assertArrayEquals(new String[] {"0", "", ""}, requests());
    }

    @Test
    public void argumentsTheRequestFileCannotCarryAreRefusedAndASilentAppIsUnavailable() throws Exception {
        String badArguments = shell.service().getString(R.string.terminal_control_bad_arguments);
        // printf puts a newline inside a single argument. The client refuses it with exit 2 and
        // the bad-arguments message on stderr, printing nothing on stdout.
        assertArrayEquals(new String[] {"2", "", badArguments + "\n"},
                shell.run("gxm term style \"$(printf 'set\\namber')\""));
        // Pointing BRIVERO_CONTROL_DIR at a folder under home that is never created leaves no
        // answer, giving exit 5 and the unavailable message.
        assertArrayEquals(new String[] {"5", "", shell.service().getString(R.string.terminal_control_unavailable) + "\n"},
                shell.run("BRIVERO_CONTROL_DIR=$HOME/gone gxm term style status"));
        // Neither refusal left a request folder in the session's own control folder.
        assertArrayEquals(new String[] {"0", "", ""}, requests());
    }

    @Test
    public void historySaveWritesTheActiveSessionsHistoryToTheFile() throws Exception {
        // The echo is typed straight into the session, so its output enters the history without
        // going through run's files.
        shell.session.text("echo marker-line\n", 0);
        File saved = new File(shell.home, "saved.txt");
        // The shell expands $HOME to the home path, and the answer ends with that path.
        assertTrue(shell.gxm(0, "term history-save all --output \"$HOME/saved.txt\"")
                .endsWith(" " + saved.getPath() + "\n"));
        assertTrue(GxmShell.read(saved).contains("\nmarker-line\n"));
    }
}
