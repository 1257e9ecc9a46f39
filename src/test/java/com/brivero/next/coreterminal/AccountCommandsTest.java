package com.brivero.next.coreterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.brivero.next.MainActivity;
import com.brivero.next.account.BriveroAccount;
import com.brivero.next.account.R;
import com.brivero.next.host.account.AccountBrowser;
import com.brivero.next.host.account.AccountServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** gxm account, sent by the gxm client to the control folder of a running TerminalService. */
@RunWith(RobolectricTestRunner.class)
public class AccountCommandsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AccountServer server;
    private File gxm;
    private File control;

    @Before
    public void startService() throws Exception {
        Field instance = BriveroAccount.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new AccountServer(0);
        server.start();
        Robolectric.buildService(TerminalService.class).create();
        File[] runs = new File(app.getCacheDir(), "gxm-control").listFiles();
        assertEquals(1, runs.length);
        control = runs[0];
        ShellEnvironment.create(app.getFilesDir(), app.getCacheDir(), new File("target/native"), control,
                "unavailable", "bad arguments", "cancelled");
        gxm = new File(app.getFilesDir(), "bin/gxm");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the installed gxm client with the machine's python3; gives the exit code and output. */
    private String gxm(int exit, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("python3", gxm.getAbsolutePath()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("BRIVERO_CONTROL_DIR", control.getAbsolutePath());
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, exit, process.waitFor());
        return output;
    }

    @Test
    public void gxmAccountRegistersLogsOutLogsInAndShowsStatus() throws Exception {
        gxm(0, "account", "api", "set", server.url());
        String registered = gxm(0, "account", "register", "ann@mail.test", "Ann", "password1");
        assertTrue(registered, registered.contains("verify_url=" + server.url() + "/auth/verify?token="));
        assertTrue(gxm(0, "account", "logout").contains("logged_in=no"));
        String wrong = gxm(1, "account", "login", "ann@mail.test", "password2");
        assertTrue(wrong, wrong.contains(app.getString(R.string.account_api_error_invalid_credentials)));
        gxm(0, "account", "login", "ann@mail.test", "password1");
        JSONObject status = new JSONObject(gxm(0, "account", "status", "--json")).getJSONObject("data");
        assertEquals(server.url(), status.getString("api"));
        assertTrue(status.getBoolean("logged_in"));
        assertEquals("Ann", status.getString("author"));
        assertTrue(gxm(1, "account", "api", "set", "ftp://host").contains("INVALID_API_URL"));
    }

    @Test
    public void gxmGoogleLoginOpensTheServerAndMainActivityTakesTheCallbackOnce() throws Exception {
        gxm(0, "account", "api", "set", server.url());
        String opened = gxm(0, "account", "login", "google");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith(server.url() + "/auth/google/start?"));
        assertTrue(opened, opened.contains("url=" + browser.getDataString()));
        Uri callback = Uri.parse(AccountBrowser.open(browser.getDataString() + "&email=gail%40mail.test", null));
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, callback)).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.account_google_signed_in), ShadowToast.getTextOfLatestToast());
        JSONObject status = new JSONObject(gxm(0, "account", "status", "--json")).getJSONObject("data");
        assertTrue(status.getBoolean("logged_in"));
        assertEquals("gail@mail.test", status.getString("email"));
        assertTrue(gxm(0, "account", "status").contains("next=gxm account nick set <nick>"));
        assertTrue(gxm(1, "account", "login", "google").contains("ALREADY_LOGGED_IN"));
        gxm(0, "account", "logout");
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, callback)).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.account_google_not_started), ShadowToast.getTextOfLatestToast());
        assertTrue(gxm(0, "account", "status").contains("logged_in=no"));
    }
}
