/*
 * Runs account actions for the app. Each public action checks its input locally, then goes through
 * run, which checks that an API URL is set, sends one HTTP request through AccountApiClient,
 * stores the returned session fields in AccountSessionStore and turns the response into an
 * AccountResult. One process-wide instance comes from get and is backed by a private
 * SharedPreferences file. Refresh, setNick and resendVerification take a snapshot before their
 * request and save only through saveRefreshIfCurrent, so a session that changed in the meantime
 * yields SESSION_CHANGED. Google sign-in takes two steps: startGoogleLogin records a start time,
 * and oauthCallback must find that pending mark before it accepts the redirected token.
 */
package com.brivero.next.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class BriveroAccount implements AccountOwner {
    /**
     * Sent as redirect_uri by googleLoginUri; oauthCallback accepts only URIs whose scheme is
     * brivero and whose host is auth, which matches this value, and it ignores the path.
     */
    public static final String GOOGLE_REDIRECT = "brivero://auth/google";
    /**
     * Passed to every AccountApiClient.request call, both through request and through the direct
     * call in refresh.
     */
    public static final int HTTP_TIMEOUT_MS = 30000;

    /**
     * Created lazily by get and only read or written inside that synchronized method.
     */
    private static BriveroAccount instance;

    private final Context context;
    private final AccountSessionStore store;
    private final AccountApiClient.Texts texts;

    /**
     * Only the first call's context is used, converted to the application context; later calls
     * ignore their argument and return the same instance.
     */
    public static synchronized BriveroAccount get(Context context) {
        if (instance == null) {
            instance = new BriveroAccount(context.getApplicationContext(), preferences(context));
        }
        return instance;
    }

    /**
     * Wraps the "brivero_account" preferences file for AccountSessionStore; apply() writes to disk
     * asynchronously.
     */
    static AccountSessionStore preferences(Context context) {
        final SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("brivero_account", Context.MODE_PRIVATE);
        return new AccountSessionStore(new AccountSessionStore.Storage() {
            @Override public String get(String key, String defaultValue) {
                return prefs.getString(key, defaultValue);
            }

            @Override public long getLong(String key, long defaultValue) {
                return prefs.getLong(key, defaultValue);
            }

            @Override public boolean getBoolean(String key, boolean defaultValue) {
                return prefs.getBoolean(key, defaultValue);
            }

            @Override public AccountSessionStore.Editor edit() {
                // Each edit() call wraps a fresh SharedPreferences.Editor, so puts made on one
                // returned Editor take effect only when that same Editor's apply() runs.
                final SharedPreferences.Editor editor = prefs.edit();
                return new AccountSessionStore.Editor() {
                    @Override public AccountSessionStore.Editor put(String key, String value) {
                        editor.putString(key, value);
                        return this;
                    }

                    @Override public AccountSessionStore.Editor put(String key, long value) {
                        editor.putLong(key, value);
                        return this;
                    }

                    @Override public AccountSessionStore.Editor put(String key, boolean value) {
                        editor.putBoolean(key, value);
                        return this;
                    }

                    @Override public AccountSessionStore.Editor remove(String key) {
                        editor.remove(key);
                        return this;
                    }

                    @Override public void apply() {
                        editor.apply();
                    }
                };
            }
        });
    }

    /**
     * Accepts any AccountSessionStore; texts adapts string resources so AccountApiClient can build
     * localized error messages without holding resource IDs itself.
     */
    BriveroAccount(Context context, AccountSessionStore store) {
        this.context = context;
        this.store = store;
        this.texts = new AccountApiClient.Texts() {
            @Override public String serverError(String errorCode) {
                return AccountMessages.serverError(context, errorCode);
            }

            @Override public String httpError(int httpCode) {
                return AccountMessages.httpError(context, httpCode);
            }

            @Override public String notConfigured() {
                return context.getString(R.string.account_api_error_not_configured);
            }
        };
    }

    public AccountSessionStore store() {
        return store;
    }

    @Override
    public AccountSessionStore.Snapshot snapshot() {
        return store.snapshot();
    }

    public static boolean looksLikeEmail(String value) {
        return value != null && value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    @Override
    public String googleLoginUrl() {
        return googleLoginUri().toString();
    }

    /**
     * oauthCallback returns NOT_STARTED unless this has recorded a start time first, so callers
     * should open the URL this returns rather than googleLoginUrl.
     */
    @Override
    public String startGoogleLogin() {
        store.markGoogleLoginStarted(System.currentTimeMillis());
        return googleLoginUrl();
    }

    /**
     * Built from the current stored API URL with /auth/google/start appended; appendQueryParameter
     * percent-encodes the redirect value.
     */
    public Uri googleLoginUri() {
        return Uri.parse(store.apiUrl() + "/auth/google/start")
                .buildUpon()
                .appendQueryParameter("client", "android")
                .appendQueryParameter("redirect_uri", GOOGLE_REDIRECT)
                .build();
    }

    @Override
    public AccountResult setApiUrl(String raw) {
        String url = AccountSessionStore.normalizeApiUrl(raw);
        if (!url.isEmpty() && !url.startsWith("https://") && !url.startsWith("http://")) {
            return AccountResult.failure("INVALID_API_URL", context.getString(R.string.account_api_invalid));
        }
        store.saveApiUrl(url);
        return AccountResult.success("OK", context.getString(R.string.account_api_saved));
    }

    @Override
    public AccountResult login(String email, String password) {
        // A second login is refused until logout clears the session.
        if (snapshot().loggedIn()) {
            return AccountResult.failure("ALREADY_LOGGED_IN", context.getString(R.string.account_already_logged_in));
        }
        if (!looksLikeEmail(email) || password == null || password.isEmpty()) {
            return AccountResult.failure("INVALID_ARGUMENTS", context.getString(R.string.account_error_email_password_required));
        }
        return run("login", () -> {
            AccountApiClient.Response resp = request("POST", "/auth/login", json("email", email, "password", password), null);
            // A success without a token is reported as MISSING_TOKEN and nothing is saved.
            if (resp.ok && resp.token.isEmpty()) {
                return AccountResult.failure("MISSING_TOKEN", context.getString(R.string.account_error_missing_session_token));
            }
            if (resp.ok) {
                store.saveResponse(resp.token, resp.email, resp.displayName, resp.emailVerified, resp.displayNameConfirmed, email, "");
            }
            return from(resp, context.getString(R.string.account_login_success_default));
        });
    }

    @Override
    public AccountResult register(String email, String displayName, String password) {
        if (!looksLikeEmail(email)) {
            return AccountResult.failure("INVALID_ARGUMENTS", context.getString(R.string.account_error_invalid_email));
        }
        if (displayName == null || displayName.trim().isEmpty()) {
            return AccountResult.failure("INVALID_ARGUMENTS", context.getString(R.string.account_error_missing_author));
        }
        // The eight-character minimum applies only here; login just requires a non-empty password.
        if (password == null || password.length() < 8) {
            return AccountResult.failure("INVALID_ARGUMENTS", context.getString(R.string.account_error_password_too_short));
        }
        // The trimmed name is the one sent to the server and saved.
        String nick = displayName.trim();
        return run("register", () -> {
            AccountApiClient.Response resp = request("POST", "/auth/register",
                    json("email", email, "password", password, "display_name", nick), null);
            if (resp.ok) {
                store.saveResponse(resp.token, resp.email, resp.displayName, resp.emailVerified, resp.displayNameConfirmed, email, nick);
            }
            return from(resp, context.getString(R.string.account_register_success_default));
        });
    }

    @Override
    public AccountResult passwordReset(String email) {
        if (!looksLikeEmail(email)) {
            return AccountResult.failure("INVALID_ARGUMENTS", context.getString(R.string.account_error_invalid_email));
        }
        return run("password_reset", () -> {
            AccountApiClient.Response resp = request("POST", "/auth/password-reset", json("email", email), null);
            if (resp.ok) {
                // Success stores only the email; the session is left unchanged.
                store.saveEmail(email);
            }
            return from(resp, context.getString(R.string.account_reset_sent_default));
        });
    }

    @Override
    public AccountResult refresh() {
        AccountSessionStore.Snapshot session = snapshot();
        if (!session.loggedIn()) {
            return AccountResult.failure("NOT_LOGGED_IN", context.getString(R.string.account_sign_in_first));
        }
        return run("refresh", () -> {
            // The URL and token come from the snapshot taken before run, so the request uses them
            // even if setApiUrl or a new login changes the store in the meantime.
            AccountApiClient.Response resp = AccountApiClient.request(texts, session.apiUrl, "GET", "/auth/me",
                    null, session.token, HTTP_TIMEOUT_MS);
            if (resp.ok) {
                // A false return discards the server's data and reports SESSION_CHANGED instead of
                // the server's message.
                if (!store.saveRefreshIfCurrent(session, resp.token, resp.email, resp.displayName,
                        resp.emailVerified, resp.displayNameConfirmed)) {
                    return AccountResult.failure("SESSION_CHANGED", context.getString(R.string.account_session_changed));
                }
            }
            return from(resp, context.getString(R.string.account_refresh_success_default));
        });
    }

    @Override
    public AccountResult setNick(String value) {
        AccountSessionStore.Snapshot session = snapshot();
        if (!session.loggedIn()) {
            return AccountResult.failure("NOT_LOGGED_IN", context.getString(R.string.account_sign_in_first));
        }
        if (value == null || value.trim().isEmpty()) {
            return AccountResult.failure("INVALID_ARGUMENTS", context.getString(R.string.account_nick_missing));
        }
        String nick = value.trim();
        return run("profile", () -> {
            AccountApiClient.Response resp = request("POST", "/auth/profile", json("display_name", nick), session.token);
            // As in refresh, a logout or new login during the request is not overwritten.
            if (resp.ok && !store.saveRefreshIfCurrent(session, resp.token, resp.email,
                    resp.displayName.isEmpty() ? nick : resp.displayName, resp.emailVerified, resp.displayNameConfirmed)) {
                return AccountResult.failure("SESSION_CHANGED", context.getString(R.string.account_session_changed));
            }
            return from(resp, context.getString(R.string.account_nick_saved_default));
        });
    }

    @Override
    public AccountResult resendVerification() {
        AccountSessionStore.Snapshot session = snapshot();
        if (!session.loggedIn()) {
            return AccountResult.failure("NOT_LOGGED_IN", context.getString(R.string.account_sign_in_first));
        }
        return run("resend_verification", () -> {
            // The endpoint gets an empty JSON object as its body; only the session token
            // identifies the account.
            AccountApiClient.Response resp = request("POST", "/auth/resend-verification", new JSONObject(), session.token);
            if (resp.ok && !store.saveRefreshIfCurrent(session, resp.token, resp.email, resp.displayName,
                    resp.emailVerified, resp.displayNameConfirmed)) {
                return AccountResult.failure("SESSION_CHANGED", context.getString(R.string.account_session_changed));
            }
            return from(resp, context.getString(R.string.account_verification_link_sent_default));
        });
    }

    @Override
    public AccountResult logout() {
        // Purely local: no request is sent, so this also works when no API URL is set.
        store.clearSession();
        return AccountResult.success("OK", context.getString(R.string.account_logout_local));
    }

    public AccountResult oauthCallback(Uri uri) {
        // Rejected URIs get an empty message, unlike the other failures.
        if (uri == null || !"brivero".equals(uri.getScheme()) || !"auth".equals(uri.getHost())) {
            return AccountResult.failure("INVALID_ARGUMENTS", "");
        }
        // Checked with the current time and before the token is read, so a callback without a
        // token still goes through this check.
        if (!store.takeGoogleLoginPending(System.currentTimeMillis())) {
            return AccountResult.failure("NOT_STARTED", context.getString(R.string.account_google_not_started));
        }
        String token = uri.getQueryParameter("token");
        if (token != null && !token.isEmpty()) {
            Boolean displayConfirmed = flag(uri.getQueryParameter("display_name_confirmed"));
            Boolean emailVerified = flag(uri.getQueryParameter("email_verified"));
            String email = uri.getQueryParameter("email");
            String displayName = uri.getQueryParameter("display_name");
            store.saveResponse(token, email, displayName, emailVerified, displayConfirmed, email, displayName);
            // NICK_REQUIRED only when display_name_confirmed is present and false; when it is
            // absent the code is OK.
            return AccountResult.success(displayConfirmed != null && !displayConfirmed ? "NICK_REQUIRED" : "OK",
                    context.getString(R.string.account_google_signed_in));
        }
        return AccountResult.failure("MISSING_TOKEN", context.getString(R.string.account_google_no_token));
    }

    /**
     * Three-valued: "TRUE", "yes" and "1" give true, any other non-empty text such as "0" or "no"
     * gives false, and a missing or empty value gives null.
     */
    private static Boolean flag(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * Every network action goes through here, so none is sent without an API URL. IOException and
     * RuntimeException, including the IllegalStateException from json, become REQUEST_FAILED;
     * unknown host, timeout and refused connection get the localized network text, and any other
     * exception shows its simple class name, e.g. "SSLHandshakeException", inside the error prefix
     * string.
     */
    private AccountResult run(String type, Call call) {
        if (!store.hasApiUrl()) {
            return AccountResult.failure("API_NOT_CONFIGURED", context.getString(R.string.account_api_error_not_configured));
        }
        try {
            return call.run();
        } catch (IOException | RuntimeException err) {
            String reason = err instanceof UnknownHostException || err instanceof SocketTimeoutException || err instanceof ConnectException
                    ? context.getString(R.string.account_network_error) : err.getClass().getSimpleName();
            return AccountResult.failure("REQUEST_FAILED", context.getString(R.string.account_error_prefix, reason));
        }
    }

    /**
     * Uses the store's current API URL, unlike refresh, which uses its snapshot's URL.
     */
    private AccountApiClient.Response request(String method, String path, JSONObject body, String token) throws IOException {
        return AccountApiClient.request(texts, store.apiUrl(), method, path, body, token, HTTP_TIMEOUT_MS);
    }

    /**
     * On success the code is always OK and the dev verify and reset URLs are passed through. On
     * failure an empty or null errorCode becomes the HTTP status, e.g. 401 gives code "HTTP_401"
     * with fallback text "HTTP 401"; otherwise the code is upper-cased with Locale.ROOT, so
     * "invalid_credentials" becomes "INVALID_CREDENTIALS" on any device locale.
     */
    private static AccountResult from(AccountApiClient.Response response, String fallback) {
        if (response.ok) {
            return new AccountResult(true, "OK", response.messageOr(fallback),
                    response.devVerifyUrl, response.devResetUrl, response.emailVerified);
        }
        String code = response.errorCode == null || response.errorCode.isEmpty()
                ? "HTTP_" + response.httpCode
                : response.errorCode.toUpperCase(Locale.ROOT);
        return new AccountResult(false, code, response.messageOr("HTTP " + response.httpCode), "", "", response.emailVerified);
    }

    /**
     * Arguments are key/value pairs: json("email", e) gives {"email": e}, and a trailing unpaired
     * argument is dropped by the loop bound.
     */
    private static JSONObject json(String... values) {
        JSONObject obj = new JSONObject();
        try {
            for (int i = 0; i + 1 < values.length; i += 2) {
                obj.put(values[i], values[i + 1]);
            }
        } catch (JSONException e) {
            // Wrapped as unchecked so callers need no JSONException handling; inside run it is
            // reported as REQUEST_FAILED.
            throw new IllegalStateException(e);
        }
        return obj;
    }

    /**
     * Unlike Callable, it declares only IOException, so the lambdas can call request directly and
     * run catches just IOException and RuntimeException.
     */
    private interface Call {
        AccountResult run() throws IOException;
    }
}
