/*
 * Exercises the AccountPanel dialogs against a local AccountServer: registering, logging in,
 * resending verification, Google sign-in and the one-time login proposal. Setup clears
 * BriveroAccount's static instance by reflection, so each test gets an account bound to its own
 * activity and pointed at the fresh server. Helpers walk the latest AlertDialog's view tree to
 * find buttons and text fields, fill forms in field order and press the positive button, idling
 * the main looper after each step. Server calls finish later, so await polls a condition every 10
 * ms while idling the looper, and fails after ten seconds.
 */
package com.brivero.next.coreterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivero.next.account.BriveroAccount;
import com.brivero.next.account.R;
import com.brivero.next.host.account.AccountBrowser;
import com.brivero.next.host.account.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AccountPanelTest {
    private AccountServer server;
    private Activity activity;
    private BriveroAccount account;
    private AccountPanel panel;

    @Before
    public void openPanel() throws Exception {
        // The account is one per process; each test starts from its own application.
        Field instance = BriveroAccount.class.getDeclaredField("instance");
        // setAccessible is needed because the field is not public. Setting a static field on null
        // clears it for every caller, so the next BriveroAccount.get builds a new account.
        instance.setAccessible(true);
        instance.set(null, null);
        server = new AccountServer(0);
        server.start();
        // setup() takes the activity through create, start and resume, so dialogs can be shown on
        // it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        account = BriveroAccount.get(activity);
        account.setApiUrl(server.url());
        // The dialogs take the fixed default appearance from the supplier.
        panel = new AccountPanel(activity, new TerminalDialogs(() -> TerminalAppearance.DEFAULT));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String text(int id) {
        return activity.getString(id);
    }

    private static AlertDialog dialog() {
        // This is always the most recently shown dialog, so after a click replaces a dialog the
        // helpers follow the new one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        // The walk is depth first with the parent before its children, so fields come back in
        // layout order, which submit relies on.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private static List<String> actions() {
        List<String> titles = new ArrayList<>();
        for (Button button : views(dialog().getWindow().getDecorView(), Button.class, new ArrayList<>())) {
            // Only buttons that are shown count, so hidden dialog buttons are left out of the
            // list.
            if (button.isShown()) titles.add(button.getText().toString());
        }
        return titles;
    }

    private void click(int title) {
        for (Button button : views(dialog().getWindow().getDecorView(), Button.class, new ArrayList<>())) {
            if (button.getText().toString().equals(text(title))) {
                button.performClick();
                // Idling runs the work the click handler posted, such as opening the next dialog,
                // before the caller looks at it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The failure names the missing title and lists the visible actions, to show what was
        // offered instead.
        throw new AssertionError("no button " + text(title) + " in " + actions());
    }

    /** Types into the open form's fields in order, then presses its positive button. */
    private void submit(String... values) {
        // The looper is idled first so a form opened by the previous click is on screen before its
        // fields are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        List<EditText> fields = views(dialog().getWindow().getDecorView(), EditText.class, new ArrayList<>());
        // Fields beyond the given values keep their text. More values than fields throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            // The check runs before sleeping, so a condition that is already true returns without
            // waiting. Otherwise the loop fails once 10_000 ms have passed.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            // The looper is idled on each turn so that results posted back to the main thread
            // reach the dialogs and toasts.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void awaitToast(int id) throws InterruptedException {
        await(() -> text(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registerFormChecksTheRepeatThenOpensTheVerifyLink() throws Exception {
        panel.show();
        click(R.string.account_action_register);
        submit("ann@mail.test", "Ann", "password1", "password2");
        // The mismatch toast is read at once with no await, so the repeat check happens before any
        // server call.
        assertEquals(text(R.string.account_error_passwords_different), ShadowToast.getTextOfLatestToast());
        submit("ann@mail.test", "Ann", "password1", "password1");
        // The verify dialog appears only after the registration request completes, so its title is
        // polled.
        await(() -> shadowOf(dialog()).getTitle().toString().equals(text(R.string.account_dev_verify_title)));
        click(R.string.account_common_open_link);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Opening the link verifies the account on the server, and the account then reports it is
        // logged in.
        assertTrue(AccountBrowser.open(browser.getDataString(), null).contains("is verified"));
        assertTrue(account.snapshot().loggedIn());
    }

    @Test
    public void loginFormShowsTheWrongPasswordInItsLocalizedText() throws Exception {
        // Registering and logging out through the account directly leaves a known user for the
        // login form.
        account.register("ann@mail.test", "Ann", "password1");
        account.logout();
        panel.show();
        click(R.string.account_action_login);
        submit("ann@mail.test", "password2");
        awaitToast(R.string.account_api_error_invalid_credentials);
        assertFalse(account.snapshot().loggedIn());
        // The form is submitted again on the same open dialog, because a failed login leaves the
        // form up.
        submit("ann@mail.test", "password1");
        awaitToast(R.string.account_login_success_default);
        List<String> shown = new ArrayList<>();
        for (TextView view : views(dialog().getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            shown.add(view.getText().toString());
        }
        // The signed-in line is formatted with the email, so the test formats the same string to
        // compare.
        assertTrue(shown.contains(activity.getString(R.string.account_status_signed_in, "ann@mail.test")));
        assertTrue(actions().contains(text(R.string.account_action_logout)));
    }

    @Test
    public void resendVerificationIsOfferedOnlyWhileUnverified() throws Exception {
        String verify = account.register("ann@mail.test", "Ann", "password1").verifyUrl;
        panel.show();
        assertTrue(actions().contains(text(R.string.account_action_resend_verification)));
        // Verification happens outside the panel. Only the refresh button makes the panel reload
        // and drop the resend action.
        AccountBrowser.open(verify, null);
        click(R.string.account_action_refresh);
        // The test waits both for the verified flag and for the refreshed dialog to be showing
        // before it reads the dialog's actions.
        await(() -> account.snapshot().emailVerified && dialog().isShowing());
        assertFalse(actions().contains(text(R.string.account_action_resend_verification)));
    }

    @Test
    public void googleSignInOpensTheServerAndTheCallbackAsksForATakenNickAgain() throws Exception {
        account.register("ann@mail.test", "Ann", "password1");
        account.logout();
        panel.show();
        click(R.string.account_action_google);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith(server.url() + "/auth/google/start?"));
        // Without an email parameter, the start page is a form with an email field.
        assertTrue(AccountBrowser.open(browser.getDataString(), null).contains("name=\"email\""));
        Uri callback = Uri.parse(AccountBrowser.open(browser.getDataString() + "&email=gail%40mail.test", null));
        // oauth returns true when it accepts the URI as the Google callback.
        assertTrue(panel.oauth(callback));
        assertEquals(text(R.string.account_google_signed_in), ShadowToast.getTextOfLatestToast());
        assertTrue(account.snapshot().loggedIn());
        // The name is not confirmed yet, so the required-nick form opens.
        assertEquals(text(R.string.account_nick_required_title), shadowOf(dialog()).getTitle().toString());
        // "ann" is refused as taken because of the earlier registration as Ann. The form stays
        // open for the second attempt.
        submit("ann");
        awaitToast(R.string.account_api_error_display_name_taken);
        submit("Gail");
        awaitToast(R.string.account_nick_saved_default);
        assertEquals("Gail", account.snapshot().displayName);
    }

    @Test
    public void loginIsProposedOnceAndLeadsToTheMenu() {
        // The proposal dialog's positive button leads to the account menu, which offers login.
        panel.proposeOnce();
        assertEquals(text(R.string.account_propose_title), shadowOf(dialog()).getTitle().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(actions().contains(text(R.string.account_action_login)));
        dialog().dismiss();
        AlertDialog last = dialog();
        // A second call shows nothing: the latest dialog is still the same instance, and no
        // browser activity was started.
        panel.proposeOnce();
        assertEquals(last, dialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
