/*
 * Tests BriveroAccount against a loopback AccountServer that is started fresh for each test, with
 * the account's API address pointed at it. Each test drives register, login, logout, refresh,
 * nickname and verification calls. It checks the machine code of each result, the exact localized
 * message, and the stored snapshot. Logout is shown to need no server. A logout that lands while a
 * nickname request is in flight ends in SESSION_CHANGED.
 */
package com.brivero.next.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brivero.next.host.account.AccountBrowser;
import com.brivero.next.host.account.AccountServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BriveroAccountTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AccountServer server;
    private BriveroAccount account;

    @Before
    public void pointAtServer() throws IOException {
        // Port 0 lets the system choose a free port, so server.url() is known only after start().
        server = new AccountServer(0);
        server.start();
        account = new BriveroAccount(app, BriveroAccount.preferences(app));
        // The address is given with a trailing slash, yet the first test finds apiUrl equal to
        // server.url(), so the stored form has no trailing slash.
        assertTrue(account.setApiUrl(server.url() + "/").ok);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String text(int id) {
        return app.getString(id);
    }

    /**
     * Compares against the resource text rather than a literal, so rewording a string in the
     * resources leaves the tests passing.
     */
    private void assertFailure(String code, int text, AccountResult result) {
        assertFalse(result.ok);
        assertEquals(code, result.code);
        assertEquals(text(text), result.message);
    }

    @Test
    public void statusShowsTheSessionTheServerGave() {
        assertFalse(account.snapshot().loggedIn());
        assertEquals(server.url(), account.snapshot().apiUrl);
        // The name is given padded with spaces. The snapshot shows it trimmed and already
        // confirmed, while the email stays unverified until the link is opened.
        account.register("ann@mail.test", " Ann ", "password1");
        AccountSessionStore.Snapshot status = account.snapshot();
        assertTrue(status.loggedIn());
        assertEquals("ann@mail.test", status.email);
        assertEquals("Ann", status.displayName);
        assertFalse(status.emailVerified);
        assertTrue(status.displayNameConfirmed);
    }

    @Test
    public void registerChecksBeforeTheServer() {
        // Each bad input gets INVALID_ARGUMENTS with its own message: an email without @, a name
        // of only spaces, and a password of five characters.
        assertFailure("INVALID_ARGUMENTS", R.string.account_error_invalid_email,
                account.register("ann.mail.test", "Ann", "password1"));
        assertFailure("INVALID_ARGUMENTS", R.string.account_error_missing_author,
                account.register("ann@mail.test", " ", "password1"));
        assertFailure("INVALID_ARGUMENTS", R.string.account_error_password_too_short,
                account.register("ann@mail.test", "Ann", "short"));
        AccountResult registered = account.register("ann@mail.test", "Ann", "password1");
        assertTrue(registered.ok);
        assertEquals(text(R.string.account_register_success_default), registered.message);
        // The verify link is built on the server's own address, under /auth/verify with a token
        // query.
        assertTrue(registered.verifyUrl.startsWith(server.url() + "/auth/verify?token="));
    }

    @Test
    public void loginIsRefusedWhileLoggedInAndChecksThePassword() {
        account.register("ann@mail.test", "Ann", "password1");
        // A second login on a live session is refused even when the password is right.
        assertFailure("ALREADY_LOGGED_IN", R.string.account_already_logged_in,
                account.login("ann@mail.test", "password1"));
        assertTrue(account.logout().ok);
        assertFailure("INVALID_CREDENTIALS", R.string.account_api_error_invalid_credentials,
                account.login("ann@mail.test", "password2"));
        AccountResult login = account.login("ann@mail.test", "password1");
        assertTrue(login.ok);
        assertEquals(text(R.string.account_login_success_default), login.message);
        assertEquals("Ann", account.snapshot().displayName);
    }

    @Test
    public void passwordResetAnswersWithALink() {
        account.register("ann@mail.test", "Ann", "password1");
        account.logout();
        AccountResult reset = account.passwordReset("ann@mail.test");
        assertTrue(reset.ok);
        assertTrue(reset.resetUrl, reset.resetUrl.startsWith(server.url() + "/"));
    }

    @Test
    public void refreshReadsTheServersStateAndAnUnknownTokenIsAnExpiredSession() throws IOException {
        assertFailure("NOT_LOGGED_IN", R.string.account_sign_in_first, account.refresh());
        AccountResult registered = account.register("ann@mail.test", "Ann", "password1");
        // Opening the link marks the email verified on the server only; the snapshot stays false
        // until refresh reads the new state back.
        AccountBrowser.open(registered.verifyUrl, null);
        assertFalse(account.snapshot().emailVerified);
        AccountResult refresh = account.refresh();
        assertTrue(refresh.ok);
        assertEquals(Boolean.TRUE, refresh.emailVerified);
        assertTrue(account.snapshot().emailVerified);
        // A server that never issued this token refuses it.
        AccountServer other = new AccountServer(0);
        other.start();
        try {
            // The stored token came from the first server. The second server never issued it, so
            // it answers INVALID_TOKEN, which is shown as an expired session.
            account.setApiUrl(other.url());
            assertFailure("INVALID_TOKEN", R.string.account_api_error_session_expired, account.refresh());
        } finally {
            other.stop();
        }
    }

    @Test
    public void nickSetKeepsDisplayNamesUnique() throws IOException {
        account.register("ann@mail.test", "Ann", "password1");
        account.logout();
        account.register("bob@mail.test", "Bob", "password1");
        assertFailure("INVALID_ARGUMENTS", R.string.account_nick_missing, account.setNick(" "));
        // Display names clash regardless of case, so ANN is refused because Ann took that name
        // above.
        assertFailure("DISPLAY_NAME_TAKEN", R.string.account_api_error_display_name_taken,
                account.setNick("ANN"));
        AccountResult nick = account.setNick(" Bobby ");
        assertTrue(nick.ok);
        assertEquals(text(R.string.account_nick_saved_default), nick.message);
        assertEquals("Bobby", account.snapshot().displayName);
        account.logout();
        assertFailure("NOT_LOGGED_IN", R.string.account_sign_in_first, account.setNick("Bob"));

        // A logout while the change is on its way stays a logout.
        account.login("bob@mail.test", "password1");
        // This server's handler logs out before it answers, so a successful reply arrives for a
        // session that no longer exists.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            account.logout();
            byte[] body = "{\"email\":\"bob@mail.test\",\"display_name\":\"Rob\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        slow.start();
        try {
            account.setApiUrl("http://127.0.0.1:" + slow.getAddress().getPort());
            assertFailure("SESSION_CHANGED", R.string.account_session_changed, account.setNick("Rob"));
            // The name Rob from the reply is not stored; the snapshot keeps the empty name that
            // the logout left.
            assertEquals("", account.snapshot().displayName);
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void resendVerificationGivesALinkUntilTheEmailIsVerified() throws IOException {
        assertFailure("NOT_LOGGED_IN", R.string.account_sign_in_first, account.resendVerification());
        account.register("ann@mail.test", "Ann", "password1");
        AccountResult resend = account.resendVerification();
        assertTrue(resend.ok);
        assertEquals(Boolean.FALSE, resend.emailVerified);
        assertTrue(AccountBrowser.open(resend.verifyUrl, null).contains("verified"));
        AccountResult again = account.resendVerification();
        // Once the email is verified, resending gives an empty link instead of a new one, and the
        // call also sets the snapshot's verified flag.
        assertEquals("", again.verifyUrl);
        assertTrue(account.snapshot().emailVerified);
    }

    @Test
    public void logoutIsLocalAndWorksWithoutAServer() {
        account.register("ann@mail.test", "Ann", "password1");
        // Stopping the server before the logout shows that logout sends no request that must
        // succeed.
        server.stop();
        AccountResult logout = account.logout();
        assertTrue(logout.ok);
        assertEquals(text(R.string.account_logout_local), logout.message);
        AccountSessionStore.Snapshot status = account.snapshot();
        assertFalse(status.loggedIn());
        assertEquals("", status.email);
        assertEquals("", status.displayName);
        // With the server gone, a request ends in the network error.
        AccountResult login = account.login("ann@mail.test", "password1");
        assertEquals("REQUEST_FAILED", login.code);
        // The message is the network error text placed into the account_error_prefix format.
        assertEquals(app.getString(R.string.account_error_prefix, text(R.string.account_network_error)),
                login.message);
    }

    @Test
    public void anEmptyApiReturnsToTheDefault() {
        // A blank address is accepted and resets the address to DEFAULT_API_URL rather than being
        // refused.
        AccountResult empty = account.setApiUrl(" ");
        assertTrue(empty.ok);
        assertEquals(text(R.string.account_api_saved), empty.message);
        assertEquals(AccountSessionStore.DEFAULT_API_URL, account.snapshot().apiUrl);
    }
}
