/*
 * Keeps the account session in a caller-supplied key-value Storage: API address, token, email,
 * display name, two status flags, a session revision counter and a Google login start time. The
 * revision grows whenever a token is saved, the API address changes or the session is cleared.
 * That lets saveRefreshIfCurrent reject a reply tied to a snapshot taken before such a change.
 * Writes and snapshot are synchronized on the store, while the single-field getters read storage
 * directly.
 */
package com.brivero.next.account;

import java.util.Objects;

/** Account session model without Android dependencies. */
public final class AccountSessionStore {
    public static final String DEFAULT_API_URL =
            "https://account-api.example";
    /**
     * Fifteen minutes, 900,000 ms, allowed between markGoogleLoginStarted and
     * takeGoogleLoginPending.
     */
    public static final long GOOGLE_LOGIN_WINDOW_MS = 15 * 60 * 1000L;

    private static final String PREFS = "brivero_account";
    private static final String KEY_API_URL = "account_api_url";
    private static final String KEY_TOKEN = "account_token";
    private static final String KEY_EMAIL = "account_email";
    private static final String KEY_DISPLAY_NAME = "account_display_name";
    private static final String KEY_EMAIL_VERIFIED = "account_email_verified";
    private static final String KEY_DISPLAY_NAME_CONFIRMED = "account_display_name_confirmed";
    private static final String KEY_REVISION = "account_session_revision";
    private static final String KEY_GOOGLE_STARTED = "account_google_login_started";

    public interface Editor {
        Editor put(String key, String value);
        Editor put(String key, boolean value);
        Editor put(String key, long value);
        Editor remove(String key);
        void apply();
    }

    /**
     * Minimal key-value contract so the store runs without Android; edits are batched and written
     * together by apply.
     */
    public interface Storage {
        String get(String key, String fallback);
        boolean getBoolean(String key, boolean fallback);
        long getLong(String key, long fallback);
        Editor edit();
    }

    public static final class Snapshot {
        public final String apiUrl;
        public final String token;
        public final String email;
        public final String displayName;
        public final boolean emailVerified;
        public final boolean displayNameConfirmed;
        public final long sessionRevision;

        Snapshot(String apiUrl, String token, String email, String displayName,
                 boolean emailVerified, boolean displayNameConfirmed, long sessionRevision) {
            this.apiUrl = apiUrl;
            this.token = token;
            this.email = email;
            this.displayName = displayName;
            this.emailVerified = emailVerified;
            this.displayNameConfirmed = displayNameConfirmed;
            this.sessionRevision = sessionRevision;
        }

        /**
         * Any non-empty token counts as logged in; the token is not checked with the server here.
         */
        public boolean loggedIn() {
            return token != null && !token.isEmpty();
        }

        /**
         * Falls back to the email when no display name is stored; both may be empty.
         */
        public String label() {
            return displayName.isEmpty() ? email : displayName;
        }
    }

    private final Storage storage;

    public AccountSessionStore(Storage storage) {
        this.storage = Objects.requireNonNull(storage);
    }

    /**
     * Missing flags default to email not verified and display name confirmed, the same defaults
     * the getters use.
     */
    public synchronized Snapshot snapshot() {
        return new Snapshot(apiUrl(), token(), email(), displayName(),
                storage.getBoolean(KEY_EMAIL_VERIFIED, false),
                storage.getBoolean(KEY_DISPLAY_NAME_CONFIRMED, true),
                storage.getLong(KEY_REVISION, 0));
    }

    public String apiUrl() {
        // Empty and placeholder addresses fall back to the default.
        String configured = normalizeApiUrl(storage.get(KEY_API_URL, DEFAULT_API_URL));
        return configured.isEmpty() || configured.equals("https://example.com")
                || configured.equals("http://example.com") ? DEFAULT_API_URL : configured;
    }

    public static String normalizeApiUrl(String stored) {
        if (stored == null) return "";
        String trimmed = stored.trim();
        while (trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1);
        return trimmed;
    }

    public boolean hasApiUrl() {
        String url = apiUrl();
        return url.startsWith("https://") || url.startsWith("http://");
    }
    public String token() { return storage.get(KEY_TOKEN, ""); }
    public String email() { return storage.get(KEY_EMAIL, ""); }
    public String displayName() { return storage.get(KEY_DISPLAY_NAME, ""); }
    public boolean displayNameConfirmed() { return storage.getBoolean(KEY_DISPLAY_NAME_CONFIRMED, true); }

    public synchronized void saveApiUrl(String apiUrl) {
        // Changing the address bumps the revision, so a refresh started against the old address is
        // not saved.
        storage.edit().put(KEY_API_URL, normalizeApiUrl(apiUrl))
                .put(KEY_REVISION, storage.getLong(KEY_REVISION, 0) + 1).apply();
    }

    public synchronized void saveEmail(String email) {
        storage.edit().put(KEY_EMAIL, email == null ? "" : email).apply();
    }

    public synchronized void saveResponse(String token, String email, String displayName,
            Boolean emailVerified, Boolean displayNameConfirmed,
            String fallbackEmail, String fallbackDisplayName) {
        saveLocked(token, email, displayName, emailVerified, displayNameConfirmed,
                fallbackEmail, fallbackDisplayName);
    }

    /** Saves only if no logout or API-URL change happened while the request was in flight. */
    public synchronized boolean saveRefreshIfCurrent(Snapshot expected, String token, String email,
            String displayName, Boolean emailVerified, Boolean displayNameConfirmed) {
        long revision = storage.getLong(KEY_REVISION, 0);
        // For example, a snapshot taken at revision 3, followed by a logout that makes it 4, fails
        // here and nothing is written. A changed token or address also fails.
        if (expected == null || !expected.loggedIn() || expected.sessionRevision != revision
                || !expected.token.equals(token()) || !expected.apiUrl.equals(apiUrl())) {
            return false;
        }
        // With empty fallbacks, blank fields in the refresh reply leave the stored values
        // untouched.
        saveLocked(token, email, displayName, emailVerified, displayNameConfirmed, "", "");
        return true;
    }

    private void saveLocked(String token, String email, String displayName,
            Boolean emailVerified, Boolean displayNameConfirmed, String fallbackEmail,
            String fallbackDisplayName) {
        Editor editor = storage.edit();
        // A new token bumps the revision; an empty or null token keeps both the stored token and
        // the revision.
        if (token != null && !token.isEmpty()) {
            editor.put(KEY_TOKEN, token).put(KEY_REVISION,
                    storage.getLong(KEY_REVISION, 0) + 1);
        }
        // Reply values win over fallbacks, and a blank result never erases a stored field.
        String resolvedEmail = email != null && !email.isEmpty() ? email : fallbackEmail;
        if (resolvedEmail != null && !resolvedEmail.isEmpty()) {
            editor.put(KEY_EMAIL, resolvedEmail);
        }
        String resolvedName = displayName != null && !displayName.isEmpty()
                ? displayName : fallbackDisplayName;
        if (resolvedName != null && !resolvedName.isEmpty()) {
            editor.put(KEY_DISPLAY_NAME, resolvedName);
        }
        // A null flag means the reply did not say, so the stored value stays.
        if (emailVerified != null) editor.put(KEY_EMAIL_VERIFIED, emailVerified);
        if (displayNameConfirmed != null) {
            editor.put(KEY_DISPLAY_NAME_CONFIRMED, displayNameConfirmed);
        }
        editor.apply();
    }

    public synchronized void markGoogleLoginStarted(long nowMs) {
        storage.edit().put(KEY_GOOGLE_STARTED, nowMs).apply();
    }

    /** Consumes the pending marker; true only while still inside the login window. */
    public synchronized boolean takeGoogleLoginPending(long nowMs) {
        long startedAt = storage.getLong(KEY_GOOGLE_STARTED, 0);
        // Zero means no login was started.
        if (startedAt == 0) return false;
        // The marker is removed even when the window has passed, so a later call returns false.
        storage.edit().remove(KEY_GOOGLE_STARTED).apply();
        // For example, a login started at 1,000,000 and checked at 1,900,000 is 900,000 ms apart,
        // inside the window; a check at a time before the start fails.
        return nowMs >= startedAt && nowMs - startedAt <= GOOGLE_LOGIN_WINDOW_MS;
    }

    /** Clears the local session and bumps the session revision. */
    public synchronized void clearSession() {
        // Unlike the snapshot defaults, display name confirmed is written as false here. The
        // revision bump makes any pending refresh save fail.
        storage.edit().put(KEY_REVISION, storage.getLong(KEY_REVISION, 0) + 1)
                .remove(KEY_TOKEN).remove(KEY_EMAIL).remove(KEY_DISPLAY_NAME)
                .put(KEY_EMAIL_VERIFIED, false).put(KEY_DISPLAY_NAME_CONFIRMED, false).apply();
    }
}
