/*
 * Lock state queries and commands a host can use without touching credentials.
 */
package com.brivero.next.applock;

/** Secret-free host contract. */
public interface AppLockControl {
    boolean enabled();
    boolean unlocked();
    boolean biometric();
    String credentialKind();
    String error();
    void lock();
    void request(String action);
}
