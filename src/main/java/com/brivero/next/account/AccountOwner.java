/*
 * Declares the account operations that other screens call. Most return an AccountResult, snapshot
 * returns the stored session state, and the two Google login methods return strings.
 */
package com.brivero.next.account;

/** Account operations offered to the rest of the app. */
public interface AccountOwner {
    AccountSessionStore.Snapshot snapshot();
    AccountResult setApiUrl(String apiUrl);
    AccountResult setNick(String nick);
    AccountResult refresh();
    AccountResult register(String email, String nick, String password);
    AccountResult login(String email, String password);
    String startGoogleLogin();
    String googleLoginUrl();
    AccountResult logout();
    AccountResult passwordReset(String email);
    AccountResult resendVerification();
}
