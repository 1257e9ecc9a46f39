/*
 * Immutable outcome of an account operation for display, holding success, a code, a message,
 * optional verify and reset URLs, and an optional email-verified flag.
 */
package com.brivero.next.account;

/** Presentation-safe result that carries no authentication token. */
public final class AccountResult {
    public final boolean ok;
    public final String code;
    public final String message;
    public final String verifyUrl;
    public final String resetUrl;
    public final Boolean emailVerified;

    /**
     * Null URLs become empty strings, but code and message are kept as given. A null emailVerified
     * means unknown, which success and failure always use.
     */
    public AccountResult(boolean ok, String code, String message, String verifyUrl,
                         String resetUrl, Boolean emailVerified) {
        this.ok = ok;
        this.code = code;
        this.message = message;
        this.verifyUrl = verifyUrl == null ? "" : verifyUrl;
        this.resetUrl = resetUrl == null ? "" : resetUrl;
        this.emailVerified = emailVerified;
    }

    public static AccountResult success(String code, String message) {
        return new AccountResult(true, code, message, "", "", null);
    }

    public static AccountResult failure(String code, String message) {
        return new AccountResult(false, code, message, "", "", null);
    }
}
