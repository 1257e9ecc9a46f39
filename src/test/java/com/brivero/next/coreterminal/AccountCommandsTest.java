/*
 * Drives the gxm account command through a shell session of the running terminal service against a
 * local account server, checking exit codes and printed text. Each test starts a fresh
 * AccountServer on a free port and a GxmShell, and closes both afterwards. The gxm helper prefixes
 * "account" and merges error output into the returned text, so error codes can be matched. One
 * test covers email registration, logout, failed and successful login and JSON status. The other
 * follows the Google browser flow, where MainActivity receives the callback link and must accept
 * it only once.
 */
package com.brivero.next.coreterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.brivero.next.MainActivity;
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

/** gxm account typed into a session of the running TerminalService. */
@RunWith(RobolectricTestRunner.class)
public class AccountCommandsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AccountServer server;
    private GxmShell shell;

    @Before
    public void startShell() throws Exception {
        // Port 0 lets the server pick a free port, and the tests read it back through
        // server.url(), so nothing depends on a fixed port.
        server = new AccountServer(0);
        server.start();
        shell = GxmShell.start();
    }

    @After
    public void stop() throws Exception {
        shell.close();
        server.stop();
    }

    /** gxm account with these arguments: checks its exit code and gives its output, errors included. */
    private String gxm(int exit, String arguments) throws Exception {
        // The "2>&1" redirect goes to the shell, so error lines such as INVALID_API_URL appear in
        // the returned text. shell.gxm checks the exit code before the text comes back.
        return shell.gxm(exit, "account " + arguments + " 2>&1");
    }

    @Test
    public void gxmAccountRegistersLogsOutLogsInAndShowsStatus() throws Exception {
        // The API must point at the local server first, because every later command talks to it.
        gxm(0, "api set " + server.url());
        String registered = gxm(0, "register ann@mail.test Ann password1");
        assertTrue(registered, registered.contains("verify_url=" + server.url() + "/auth/verify?token="));
        assertTrue(gxm(0, "logout").contains("logged_in=no"));
        // A wrong password must give exit code 1 and print the localized invalid-credentials
        // string.
        String wrong = gxm(1, "login ann@mail.test password2");
        assertTrue(wrong, wrong.contains(app.getString(R.string.account_api_error_invalid_credentials)));
        gxm(0, "login ann@mail.test password1");
        JSONObject status = new JSONObject(gxm(0, "status --json")).getJSONObject("data");
        assertEquals(server.url(), status.getString("api"));
        assertTrue(status.getBoolean("logged_in"));
        assertEquals("Ann", status.getString("author"));
        // A non-http scheme is refused with exit code 1 and the INVALID_API_URL code.
        assertTrue(gxm(1, "api set ftp://host").contains("INVALID_API_URL"));
    }

    @Test
    public void gxmGoogleLoginOpensTheServerAndMainActivityTakesTheCallbackOnce() throws Exception {
        gxm(0, "api set " + server.url());
        String opened = gxm(0, "login google");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith(server.url() + "/auth/google/start?"));
        assertTrue(opened, opened.contains("url=" + browser.getDataString()));
        // AccountBrowser.open loads the start page with an added email parameter and returns the
        // callback URI it leads to. That URI is then handed to MainActivity as a VIEW intent.
        Uri callback = Uri.parse(AccountBrowser.open(browser.getDataString() + "&email=gail%40mail.test", null));
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, callback)).create();
        // Idling the main looper lets MainActivity finish handling the callback and post its toast
        // before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.account_google_signed_in), ShadowToast.getTextOfLatestToast());
        JSONObject status = new JSONObject(gxm(0, "status --json")).getJSONObject("data");
        assertTrue(status.getBoolean("logged_in"));
        assertEquals("gail@mail.test", status.getString("email"));
        assertTrue(gxm(0, "status").contains("next=gxm account nick set <nick>"));
        assertTrue(gxm(1, "login google").contains("ALREADY_LOGGED_IN"));
        gxm(0, "logout");
        // The same callback is replayed after logout and must be refused. The toast reports that
        // no Google sign-in was started, and the status stays logged out.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, callback)).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.account_google_not_started), ShadowToast.getTextOfLatestToast());
        assertTrue(gxm(0, "status").contains("logged_in=no"));
    }
}
