/*
 * Drives the account dialogs of the terminal: a menu built from the current session snapshot,
 * forms for login, registration, password reset and public name, and result and link dialogs. Each
 * dialog goes through open(), which dismisses the previous one and tracks the new one in `dialog`.
 * Account calls that may block run through request() on a background thread and report back on the
 * main looper, where most success handlers return to show() so the menu reflects the new state. A
 * one-time login proposal, browser sign-in and the returning auth URI also lead back into the same
 * menu.
 */
package com.brivero.next.coreterminal;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivero.next.account.AccountResult;
import com.brivero.next.account.AccountSessionStore;
import com.brivero.next.account.BriveroAccount;
import com.brivero.next.account.R;

final class AccountPanel
{
    private final Activity activity;

    private final TerminalDialogs dialogs;

    private final BriveroAccount account;

    /**
     * Handler on the main looper; request() posts background results through it so toasts and
     * dialogs are built on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Dialog currently owned by the panel, or null; set only by open() and cleared by that
     * dialog's own dismiss listener.
     */
    private AlertDialog dialog;

    AccountPanel(Activity activity, TerminalDialogs dialogs)
    {
        this.activity = activity;
        this.dialogs = dialogs;
        // The account is looked up once per panel; each dialog reads a fresh snapshot from it
        // instead of caching session state here.
        account = BriveroAccount.get(activity);
    }

    void stop()
    {
        // Dismissing fires the listener installed by open(), which clears `dialog`.
        if (dialog != null) dialog.dismiss();
    }

    void proposeOnce()
    {
        // Separate private preferences file, so the flag survives restarts and the proposal is
        // offered once for the app's stored data.
        SharedPreferences prefs = activity.getSharedPreferences(
                "brivero.introduction", Context.MODE_PRIVATE);
        // These early exits leave the flag unset, so a later call can still propose.
        if (prefs.getBoolean("login_proposed", false)
                || activity.isFinishing()
                || dialog != null) return;
        // The flag is written before the login check, so a user already signed in at this point is
        // not proposed to later either.
        prefs.edit().putBoolean("login_proposed", true).apply();
        if (account.snapshot().loggedIn()) return;
        // Login opens the full menu through show(); skip only dismisses, and the flag stays set.
        AlertDialog proposal = new AlertDialog.Builder(activity)
                .setTitle(R.string.account_propose_title)
                .setMessage(R.string.account_propose_message)
                .setPositiveButton(R.string.account_propose_login,
                        (d, w) -> show())
                .setNegativeButton(R.string.account_propose_skip, null)
                .create();
        open(proposal);
    }

    private void open(AlertDialog next)
    {
        if (dialog != null) dialog.dismiss();
        dialog = next;
        // Dismissing the previous dialog may deliver its listener after `dialog` already points to
        // the next one; the identity check stops an old dialog from clearing the new reference.
        next.setOnDismissListener(d -> {
            if (dialog == next) dialog = null;
        });
        dialogs.show(next);
    }

    private String s(int id, Object... args)
    {
        return activity.getString(id, args);
    }

    void show()
    {
        // A closing activity can no longer host a dialog, so the menu is not rebuilt.
        if (activity.isFinishing()) return;
        // The snapshot is read fresh on every call; actions re-enter show() when they finish, so
        // the menu shows the updated session.
        AccountSessionStore.Snapshot state = account.snapshot();
        boolean logged = state.loggedIn();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(TerminalWidgets.dp(root, 16), TerminalWidgets.dp(root, 4),
                TerminalWidgets.dp(root, 16), TerminalWidgets.dp(root, 8));
        TextView status = new TextView(activity);
        status.setTextSize(18);
        // The signed-in heading names the email, falling back to the display name when the email
        // is empty.
        status.setText(logged
                ? s(R.string.account_status_signed_in,
                state.email.isEmpty() ? state.displayName : state.email)
                : s(R.string.account_status_guest));
        status.setPadding(0, TerminalWidgets.dp(status, 8), 0, TerminalWidgets.dp(status, 4));
        root.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView detail = new TextView(activity);
        detail.setTextSize(14);
        // Combines an optional author line and an optional unverified-email line, with a newline
        // only when both are present; e.g. name "Ann" with an unverified email gives two lines, an
        // empty name with a verified email gives an empty string.
        detail.setText(logged ? (state.displayName.isEmpty()
                ? ""
                : s(R.string.account_status_author_line, state.displayName))
                + (state.emailVerified
                ? ""
                : (state.displayName.isEmpty() ? "" : "\n")
                + s(R.string.account_status_unverified_line)) : s(R.string.account_status_signed_out));
        detail.setPadding(0, 0, 0, TerminalWidgets.dp(detail, 12));
        root.addView(detail, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The content is wrapped in a scroll view so the action buttons stay reachable on short
        // screens.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);
        AlertDialog menu = new AlertDialog.Builder(activity)
                .setTitle(R.string.account_dialog_title)
                .setView(scroll)
                .setNegativeButton(R.string.account_common_close, null)
                .create();
        // Signed-in and signed-out users get different action sets; password reset appears in
        // both.
        if (logged)
        {
            // Refresh reopens the menu only on success; a failure becomes a toast and leaves no
            // panel dialog open, because the menu was already dismissed by the row tap.
            action(root, menu, s(R.string.account_action_refresh), () -> request(
                    s(R.string.account_request_refresh), account::refresh, r -> show()));
            // Both the label and the required flag follow displayNameConfirmed: an unconfirmed
            // name opens the name form in required mode.
            action(root, menu, s(state.displayNameConfirmed ?
                            R.string.account_action_change_nick : R.string.account_action_set_nick),
                    () -> showNick(!state.displayNameConfirmed));
            if (!state.emailVerified)
                action(root, menu, s(R.string.account_action_resend_verification), this::resendVerification);
            action(root, menu, s(R.string.account_action_reset_password), this::showReset);
            action(root, menu, s(R.string.account_action_logout), () -> {
                // Logout runs directly on the main thread, without the background request path,
                // and the menu is then rebuilt from the new snapshot.
                account.logout();
                toast(s(R.string.account_logout_local));
                show();
            });
        }
        else
        {
            action(root, menu, s(R.string.account_action_google), this::openGoogle);
            action(root, menu, s(R.string.account_action_login), this::showLogin);
            action(root, menu, s(R.string.account_action_register), this::showRegister);
            action(root, menu, s(R.string.account_action_reset_password), this::showReset);
            action(root, menu, s(R.string.account_action_website),
                    () -> openUrl(Uri.parse(s(R.string.account_website_url))));
        }
        open(menu);
    }

    /**
     * Adds one full-width menu row; tapping dismisses the menu before running the action, so the
     * action's own dialog or toast takes its place.
     */
    private Button action(LinearLayout root, AlertDialog menu, String title, Runnable run)
    {
        Button row = new Button(activity);
        row.setText(title);
        row.setAllCaps(false);
        // A 48dp minimum height gives each row a standard touch target.
        row.setMinHeight(TerminalWidgets.dp(row, 48));
        row.setOnClickListener(v -> {
            menu.dismiss();
            run.run();
        });
        root.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return row;
    }

    private EditText field(int hint, String value, int inputType)
    {
        EditText field = new EditText(activity);
        field.setHint(hint);
        // A null prefill becomes an empty field.
        field.setText(value == null ? "" : value);
        field.setSingleLine(true);
        field.setInputType(inputType);
        return field;
    }

    private LinearLayout form(EditText... fields)
    {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = TerminalWidgets.dp(root, 20);
        root.setPadding(padding, padding / 2, padding, 0);
        for (EditText field : fields)
            root.addView(field, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return root;
    }

    private void toast(String text)
    {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows a short busy toast, runs `call` on a new named thread, then posts the result to the
     * main looper: ok results go to `success`, failures only toast the result message.
     */
    private void request(String busy, Call call, Success success)
    {
        Toast.makeText(activity, busy, Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            AccountResult result = call.run();
            main.post(() -> {
                // Checked on the main thread after the call, because the activity may have begun
                // closing while the request ran.
                if (activity.isFinishing()) return;
                if (result.ok) success.done(result);
                else toast(result.message);
            });
        }, "Brivero-account").start();
    }

    /**
     * Prefilled with the stored email; the password field always starts empty.
     */
    private void showLogin()
    {
        EditText mail = field(R.string.account_hint_email, account.store().email(),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = field(R.string.account_hint_password, "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The positive button gets a null listener here and its real handler from the show
        // listener, because AlertDialog closes on a builder-listener click and getButton has no
        // button before the dialog is shown; this keeps the form open when validation fails.
        AlertDialog form = new AlertDialog.Builder(activity)
                .setTitle(R.string.account_login_title)
                .setView(form(mail, password))
                .setPositiveButton(R.string.account_login_button, null)
                .setNegativeButton(R.string.account_common_cancel, (d, w) -> show())
                .create();
        form.setOnShowListener(d -> form.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    // The email is trimmed but the password is taken as typed, so surrounding
                    // spaces count.
                    String mailValue = mail.getText().toString().trim();
                    String passwordValue = password.getText().toString();
                    if (!BriveroAccount.looksLikeEmail(mailValue) || passwordValue.isEmpty())
                    {
                        toast(s(R.string.account_error_email_password_required));
                        return;
                    }
                    // On success the server message is toasted and the menu replaces the form; on
                    // failure the form stays open for correction.
                    request(s(R.string.account_request_login),
                            () -> account.login(mailValue, passwordValue),
                            r -> {
                                toast(r.message);
                                show();
                            });
                }));
        open(form);
    }

    private void showRegister()
    {
        // Same prefilled email and show-listener validation as the login form.
        EditText mail = field(R.string.account_hint_email, account.store().email(),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText nick = field(R.string.account_hint_author_public_name, "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        EditText password = field(R.string.account_hint_password, "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText repeat = field(R.string.account_hint_repeat_password, "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog form = new AlertDialog.Builder(activity)
                .setTitle(R.string.account_register_title)
                .setMessage(R.string.account_register_message)
                .setView(form(mail, nick, password, repeat))
                .setPositiveButton(R.string.account_common_create, null)
                .setNegativeButton(R.string.account_common_cancel, (d, w) -> show())
                .create();
        form.setOnShowListener(d -> form.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    String mailValue = mail.getText().toString().trim();
                    String nickValue = nick.getText().toString().trim();
                    String passwordValue = password.getText().toString();
                    // Checks run in order and stop at the first failure: valid email, non-empty
                    // trimmed name, at least 8 password characters, then an identical repeat; e.g.
                    // "abc1234" has 7 characters and is rejected before the repeat is compared.
                    if (!BriveroAccount.looksLikeEmail(mailValue))
                    {
                        toast(s(R.string.account_error_invalid_email));
                        return;
                    }
                    if (nickValue.isEmpty())
                    {
                        toast(s(R.string.account_error_missing_author));
                        return;
                    }
                    if (passwordValue.length() < 8)
                    {
                        toast(s(R.string.account_error_password_too_short));
                        return;
                    }
                    // The repeat is compared untrimmed, matching how the password itself is read.
                    if (!passwordValue.equals(repeat.getText().toString()))
                    {
                        toast(s(R.string.account_error_passwords_different));
                        return;
                    }
                    request(s(R.string.account_request_register),
                            () -> account.register(mailValue, nickValue, passwordValue),
                            r -> {
                                // A non-empty verifyUrl is shown as an openable and copyable link;
                                // otherwise the server message is shown, with OK returning to the
                                // menu.
                                if (!r.verifyUrl.isEmpty())
                                    showLink(R.string.account_dev_verify_title,
                                            R.string.account_dev_verify_message,
                                            r.verifyUrl);
                                else
                                    message(s(R.string.account_register_success_title),
                                            r.message);
                            });
                }));
        open(form);
    }

    private void showReset()
    {
        // Reset is offered signed in or not and only needs a valid email.
        EditText mail = field(R.string.account_hint_email, account.store().email(),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        AlertDialog form = new AlertDialog.Builder(activity)
                .setTitle(R.string.account_reset_title)
                .setMessage(R.string.account_reset_message)
                .setView(form(mail))
                .setPositiveButton(R.string.account_reset_send_link, null)
                .setNegativeButton(R.string.account_common_cancel, (d, w) -> show())
                .create();
        form.setOnShowListener(d -> form.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    String mailValue = mail.getText().toString().trim();
                    if (!BriveroAccount.looksLikeEmail(mailValue))
                    {
                        toast(s(R.string.account_error_invalid_email));
                        return;
                    }
                    request(s(R.string.account_request_reset),
                            () -> account.passwordReset(mailValue),
                            r -> {
                                // A returned reset URL goes to a link dialog; without one the
                                // message is toasted and the menu reopens.
                                if (!r.resetUrl.isEmpty())
                                    showLink(R.string.account_dev_reset_title,
                                            R.string.account_dev_reset_message,
                                            r.resetUrl);
                                else
                                {
                                    toast(r.message);
                                    show();
                                }
                            });
                }));
        open(form);
    }

    /**
     * `required` only changes the title and the cancel label; the form can still be left with the
     * negative button.
     */
    void showNick(boolean required)
    {
        AccountSessionStore.Snapshot state = account.snapshot();
        // Without a session the name cannot be saved, so the user is sent back to the menu with a
        // hint.
        if (!state.loggedIn())
        {
            toast(s(R.string.account_sign_in_first));
            show();
            return;
        }
        // Prefilled with the current display name so an existing name can be edited.
        EditText nick = field(R.string.account_nick_hint, state.displayName,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        AlertDialog form = new AlertDialog.Builder(activity)
                .setTitle(required ? R.string.account_nick_required_title
                        : R.string.account_nick_change_title)
                .setMessage(R.string.account_nick_message)
                .setView(form(nick))
                .setPositiveButton(R.string.account_common_save, null)
                .setNegativeButton(required ? R.string.account_common_later
                        : R.string.account_common_cancel, (d, w) -> show())
                .create();
        form.setOnShowListener(d -> form.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    String value = nick.getText().toString().trim();
                    // Blank or whitespace-only names are rejected locally and the form stays open.
                    if (value.isEmpty())
                    {
                        toast(s(R.string.account_nick_missing));
                        return;
                    }
                    request(s(R.string.account_request_nick_save),
                            () -> account.setNick(value), r -> {
                                toast(r.message);
                                show();
                            });
                }));
        open(form);
    }

    /**
     * Same link-or-message handling as after registration, using the verification URL from the
     * result.
     */
    private void resendVerification()
    {
        request(s(R.string.account_request_resend_verification),
                account::resendVerification,
                r -> {
                    if (!r.verifyUrl.isEmpty())
                        showLink(R.string.account_dev_verify_title,
                                R.string.account_dev_verify_message,
                                r.verifyUrl);
                    else
                        message(s(R.string.account_verification_link_title),
                                r.message);
                });
    }

    /**
     * A null or empty server text falls back to a generic done message; OK returns to the menu.
     */
    private void message(String title, String text)
    {
        open(new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text == null || text.isEmpty() ? s(R.string.account_message_done) : text)
                .setPositiveButton(R.string.account_common_ok, (d, w) -> show())
                .create());
    }

    /**
     * Offers three choices for the URL shown in the message: open it externally, copy it, or
     * return to the menu with Later; open and copy close the dialog without reopening the menu.
     */
    private void showLink(int title, int message, String url)
    {
        open(new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(s(message, url))
                .setPositiveButton(R.string.account_common_open_link,
                        (d, w) -> openUrl(Uri.parse(url)))
                .setNeutralButton(R.string.account_common_copy,
                        (d, w) -> {
                            ClipboardManager clip = activity.getSystemService(ClipboardManager.class);
                            // The clipboard service may be unavailable; then copying does nothing.
                            if (clip != null)
                            {
                                clip.setPrimaryClip(ClipData.newPlainText("Brivero account link", url));
                                toast(s(R.string.account_link_copied));
                            }
                        })
                .setNegativeButton(R.string.account_common_later, (d, w) -> show())
                .create());
    }
    /**
     * Refuses when already signed in and returns to the menu; otherwise asks the account for a
     * sign-in URL and opens it externally.
     */
    private void openGoogle()
    {
        if (account.snapshot().loggedIn())
        {
            toast(s(R.string.account_already_logged_in));
            show();
            return;
        }

        Uri uri = Uri.parse(account.startGoogleLogin());

        // The opening toast appears only if a viewer was launched; on failure openUrl has already
        // shown its error toast.
        if (openUrl(uri))
        {
            Toast.makeText(activity, R.string.account_google_opening, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns whether an external activity accepted the URL; a missing handler or a security
     * refusal becomes a toast and false instead of an exception.
     */
    private boolean openUrl(Uri uri)
    {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException | SecurityException error) {
            toast(s(R.string.account_google_browser_error));
            return false;
        }
    }

    boolean oauth(Uri uri)
    {
        // Only URIs with the expected custom scheme and host are consumed; false for anything
        // else, including null, tells the caller the URI was not handled here.
        if (uri == null || !"brivero".equals(uri.getScheme()) || !"auth".equals(uri.getHost()))
        {
            return false;
        }

        // The callback result is processed on the calling thread, and its message is toasted
        // whether or not it succeeded.
        AccountResult result = account.oauthCallback(uri);
        toast(result.message);

        // A successful callback reporting NICK_REQUIRED goes straight to the required name form;
        // every other outcome, failures included, opens the menu.
        if (result.ok && "NICK_REQUIRED".equals(result.code))
        {
            showNick(true);
        }
        else
        {
            show();
        }

        // true means the URI belonged to this panel, even when sign-in failed.
        return true;
    }
    /**
     * Work run on the background thread by request(), so it must not touch views.
     */
    private interface Call { AccountResult run(); }
    /**
     * Called on the main thread, and only for results with ok set.
     */
    private interface Success { void done(AccountResult result); }
}
