/*
 * Turns terminal argument lists that begin with "account" into results: execute picks a branch
 * from the second argument, requires an exact argument count, and then calls the account owner,
 * runs a local action, or returns bad(). After each owner call, result reads a fresh session
 * snapshot and builds two outputs from the returned AccountResult and that state: a JSON object
 * and a key=value text block. isNetwork lets callers classify a command before running it. The
 * help checks and help output share the USAGE string with bad().
 */
package com.brivero.next.coreterminal;

import com.brivero.next.account.AccountOwner;
import com.brivero.next.account.AccountResult;
import com.brivero.next.account.AccountSessionStore;

import java.util.List;
import java.util.function.Predicate;

final class AccountCommands {
    /**
     * Appears only in the success data of the Google login; it is never passed to the owner.
     */
    static final String GOOGLE_REDIRECT = "brivero://auth/google";
    static final String USAGE = "gxm account status|open|login <email> <password>|login google|register " +
            "<email> <nick> <password>\n" +
            "gxm account password-reset <email>|refresh|nick set <nick>|resend-verification|logout|api set <url> [--json]";

    private final AccountOwner account;
    private final TerminalControl.Messages messages;
    private final Runnable openPanel;
    /**
     * A false return means the URL could not be opened, and google() then reports
     * BROWSER_UNAVAILABLE with that URL as the hint.
     */
    private final Predicate<String> openBrowser;

    AccountCommands(AccountOwner account, TerminalControl.Messages messages, Runnable openPanel,
                    Predicate<String> openBrowser) {
        this.account = account;
        this.messages = messages;
        this.openPanel = openPanel;
        this.openBrowser = openBrowser;
    }

    /**
     * Matches only the exact two-word forms "help account" and "account --help"; any extra
     * argument makes this false.
     */
    boolean isHelp(List<String> args) {
        return args.size() == 2 && (args.get(0).equals("help") && args.get(1).equals("account")
                || args.get(0).equals("account") && args.get(1).equals("--help"));
    }

    /**
     * Starts with a comma so it can be appended after an earlier JSON element; the caller supplies
     * the enclosing brackets.
     */
    String helpData() {
        return ",{\"name\":\"account\",\"summary\":" + TerminalControl.quote(messages.accountTitle()) +
                ",\"description\":" + TerminalControl.quote(messages.accountDescription()) +
                ",\"usage\":" + TerminalControl.quote(USAGE) +
                ",\"default_api\":" + TerminalControl.quote("https://account-api.example") + "}";
    }

    String helpText() {
        return "\n" + messages.accountTitle() + "\n" + messages.accountDescription() +
                "\n" + USAGE + "\n";
    }

    static boolean isNetwork(List<String> args) {
        if (args.size() < 2 || !args.get(0).equals("account")) return false;
        String verb = args.get(1);
        // A "login" with any argument count counts here, except the exact three-word "login
        // google". For example ["account","login","a"] gives true even though execute will reject
        // it. The status, open, logout and api verbs give false.
        return verb.equals("login") && (args.size() != 3 || !args.get(2).equals("google"))
                || verb.equals("register") || verb.equals("password-reset") ||
                verb.equals("refresh") || verb.equals("nick") || verb.equals("resend-verification");
    }

    TerminalControl.Result execute(List<String> args, long start) {
        // Null means the arguments are not an account command at all, so the caller can try
        // something else. A malformed account command instead gets bad()'s error result.
        if (args.size() < 2 || !args.get(0).equals("account")) return null;
        String verb = args.get(1);
        int count = args.size();
        switch (verb) {
            case "status":
                return count == 2 ? status(start) : bad();
            case "open":
                if (count != 2) return bad();
                openPanel.run();
                return TerminalControl.success("account.open", "{\"opened\":true}",
                        "account_dialog=open\n", start);
            case "login":
                // The Google form is checked first because it has three arguments, and any other
                // three-argument login falls through to bad().
                if (count == 3 && args.get(2).equals("google")) return google(start);
                return count == 4 ? result("account.login", account.login(args.get(2), args.get(3)), start) : bad();
            case "register":
                return count == 5
                        ? result("account.register", account.register(args.get(2), args.get(3), args.get(4)), start)
                        : bad();
            case "password-reset":
                return count == 3
                        ? result("account.password-reset", account.passwordReset(args.get(2)), start)
                        : bad();
            case "refresh":
                return count == 2 ? result("account.refresh", account.refresh(), start) : bad();
            case "nick":
                return count == 4 && args.get(2).equals("set")
                        ? result("account.nick", account.setNick(args.get(3)), start)
                        : bad();
            case "resend-verification":
                return count == 2
                        ? result("account.resend-verification", account.resendVerification(), start)
                        : bad();
            case "logout":
                return count == 2 ? result("account.logout", account.logout(), start) : bad();
            case "api":
                return count == 4 && args.get(2).equals("set")
                        ? result("account.api", account.setApiUrl(args.get(3)), start)
                        : bad();
            default:
                return bad();
        }
    }

    private TerminalControl.Result google(long start) {
        // Logging in again is refused with exit code 1 and a hint to check status, before any
        // login URL is started.
        if (account.snapshot().loggedIn()) {
            return TerminalControl.error("account.login", 1, "ALREADY_LOGGED_IN",
                    messages.accountAlreadyLoggedIn(), "gxm account status", false);
        }
        // The URL is obtained before trying the browser, so a failed open can still hand the URL
        // back as the hint for the user to open by hand.
        String url = account.startGoogleLogin();
        if (!openBrowser.test(url)) {
            return TerminalControl.error("account.login", 3, "BROWSER_UNAVAILABLE",
                    messages.accountBrowserUnavailable(), url, false);
        }
        return TerminalControl.success("account.login",
                "{\"google\":true,\"url\":" + TerminalControl.quote(url) +
                        ",\"redirect\":" + TerminalControl.quote(GOOGLE_REDIRECT) + "}",
                "google_login=opened\nurl=" + url + "\n" + messages.accountGoogleOpening() + "\n", start);
    }

    private TerminalControl.Result status(long start) {
        AccountSessionStore.Snapshot s = account.snapshot();
        String data = "{\"api\":" + TerminalControl.quote(s.apiUrl) +
                ",\"logged_in\":" + s.loggedIn() +
                ",\"email\":" + TerminalControl.quote(s.email) +
                ",\"author\":" + TerminalControl.quote(s.displayName) +
                ",\"email_verified\":" + s.emailVerified +
                ",\"author_confirmed\":" + s.displayNameConfirmed +
                ",\"google_login_url\":" + TerminalControl.quote(account.googleLoginUrl()) + "}";
        // Empty email or author values print as "-", and line() flattens newlines so that each
        // value stays on one key=value line. The trailing next= hint depends on state: when logged
        // out it lists the login options; when logged in with a nick that is unconfirmed or empty
        // it suggests "nick set"; otherwise no next line is printed.
        String text = "api=" + s.apiUrl + "\n" +
                "logged_in=" + (s.loggedIn() ? "yes" : "no") + "\n" +
                "email=" + (s.email.isEmpty() ? "-" : line(s.email)) + "\n" +
                "author=" + (s.displayName.isEmpty() ? "-" : line(s.displayName)) + "\n" +
                "email_verified=" + (s.emailVerified ? "yes" : "no") + "\n" +
                (!s.loggedIn()
                        ? "next=gxm account login <email> <password> | gxm account login google | gxm account open\n"
                        : s.displayNameConfirmed && !s.displayName.isEmpty()
                        ? "" : "next=gxm account nick set <nick>\n");
        return TerminalControl.success("account.status", data, text, start);
    }

    private TerminalControl.Result result(String cmd, AccountResult result, long start) {
        if (!result.ok) {
            // Maps owner error codes to exit codes. INVALID_ARGUMENTS gives 2; NOT_LOGGED_IN and
            // API_NOT_CONFIGURED give 3; REQUEST_FAILED gives 5; any other code gives 1. The final
            // flag is true only for exit code 5.
            int exit = result.code.equals("INVALID_ARGUMENTS") ? 2
                    : result.code.equals("NOT_LOGGED_IN") || result.code.equals("API_NOT_CONFIGURED")
                    ? 3 : result.code.equals("REQUEST_FAILED") ? 5 : 1;
            return TerminalControl.error(cmd, exit, result.code, result.message,
                    "gxm account status", exit == 5);
        }
        // The snapshot is read after the owner call, so the output reflects any change it made,
        // such as logged_in after a login or logout.
        AccountSessionStore.Snapshot s = account.snapshot();
        StringBuilder data = new StringBuilder("{\"message\":").append(TerminalControl.quote(result.message))
                .append(",\"logged_in\":").append(s.loggedIn())
                .append(",\"email\":").append(TerminalControl.quote(s.email))
                .append(",\"author\":").append(TerminalControl.quote(s.displayName));
        // Strips the fixed "account." prefix that every cmd passed here carries, so "account.nick"
        // prints as "ok=nick".
        StringBuilder text = new StringBuilder("ok=").append(cmd.substring(8))
                .append("\nmessage=").append(line(result.message))
                .append("\nlogged_in=").append(s.loggedIn() ? "yes" : "no");
        if (!s.email.isEmpty()) text.append("\nemail=").append(line(s.email));
        if (!s.displayName.isEmpty()) text.append("\nauthor=").append(line(s.displayName));
        // Verify and reset URLs are added only when non-empty. Email verification status is added
        // only when the result carries one, and then only to the JSON.
        if (!result.verifyUrl.isEmpty()) {
            data.append(",\"verify_url\":").append(TerminalControl.quote(result.verifyUrl));
            text.append("\nverify_url=").append(result.verifyUrl);
        }
        if (!result.resetUrl.isEmpty()) {
            data.append(",\"reset_url\":").append(TerminalControl.quote(result.resetUrl));
            text.append("\nreset_url=").append(result.resetUrl);
        }
        if (result.emailVerified != null) data.append(",\"email_verified\":").append(result.emailVerified);
        return TerminalControl.success(cmd, data.append('}').toString(), text.append('\n').toString(), start);
    }

    /**
     * Reports with the bare command name "account" and exit code 2, the same exit code as an
     * owner-side INVALID_ARGUMENTS, but under its own BAD_ARGUMENTS code.
     */
    private TerminalControl.Result bad() {
        return TerminalControl.error("account", 2, "BAD_ARGUMENTS", messages.invalidArguments(),
                USAGE, false);
    }

    /**
     * A null value becomes empty, and each CR or LF becomes a space, so a value cannot start a new
     * key=value line.
     */
    private static String line(String value) {
        return value == null ? "" : value.replace('\n', ' ').replace('\r', ' ');
    }
}
