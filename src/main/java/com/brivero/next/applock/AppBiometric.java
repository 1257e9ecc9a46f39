/*
 * Wraps the platform biometric APIs so callers can check whether strong biometric unlock is
 * possible and run one prompt at a time that reports a single true or false. available uses
 * BiometricManager on API 29 and later, limited to strong authenticators from API 30, and
 * FingerprintManager below that. authenticate first cancels any earlier prompt, then stores a
 * fresh CancellationSignal in signal. A result reaches the completion only while that signal is
 * still current, so a cancelled or superseded prompt stays silent.
 */
package com.brivero.next.applock;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import java.util.function.Consumer;

final class AppBiometric {
    private CancellationSignal signal;
    /**
     * Returns false instead of throwing when a service is missing or the query fails, so callers
     * can use it directly to decide whether to offer biometric controls.
     */
    static boolean available(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                return context.getSystemService(BiometricManager.class).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
            }
            if (Build.VERSION.SDK_INT >= 29) return context.getSystemService(BiometricManager.class).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
            FingerprintManager fingerprints = context.getSystemService(FingerprintManager.class);
            return fingerprints != null && fingerprints.isHardwareDetected() && fingerprints.hasEnrolledFingerprints();
        } catch (RuntimeException ignored) { return false; }
    }
    void cancel() {
        // The field is cleared before cancelling so that the pending finish callback sees a
        // different signal and does not report.
        CancellationSignal old = signal; signal = null;
        if (old != null) old.cancel();
    }
    void authenticate(Activity activity, Consumer<Boolean> completion) {
        cancel();
        if (!available(activity)) { completion.accept(false); return; }
        CancellationSignal current = new CancellationSignal(); signal = current;
        // Example: prompt A starts, then authenticate is called again for prompt B; A's late error
        // finds signal holding B's signal, not A's, and returns. Because signal is cleared before
        // completion runs, completion fires at most once per prompt.
        Consumer<Boolean> finish = ok -> { if (signal != current) return; signal = null; completion.accept(ok); };
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                // The negative button reports false through finish, the same path as an error, and
                // every callback runs on the UI thread through runOnUiThread as the executor.
                BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity)
                        .setTitle(activity.getString(R.string.app_lock_title))
                        .setSubtitle(activity.getString(R.string.app_lock_biometric_subtitle))
                        .setNegativeButton(activity.getString(R.string.app_lock_use_secret), activity::runOnUiThread,
                                (d, which) -> finish.accept(false));
                if (Build.VERSION.SDK_INT >= 30) builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
                builder.build().authenticate(current, activity::runOnUiThread, new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) { finish.accept(true); }
                    @Override public void onAuthenticationError(int error, CharSequence reason) { finish.accept(false); }
                });
            } else {
                FingerprintManager fingerprints = activity.getSystemService(FingerprintManager.class);
                // Path for API levels below 28, with no crypto object and no handler; available
                // returned true only when this service was non-null with hardware and enrolled
                // fingerprints.
                fingerprints.authenticate(null, current, 0, new FingerprintManager.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) { finish.accept(true); }
                    @Override public void onAuthenticationError(int error, CharSequence reason) { finish.accept(false); }
                }, null);
            }
        } catch (RuntimeException e) { finish.accept(false); }
    }
}
