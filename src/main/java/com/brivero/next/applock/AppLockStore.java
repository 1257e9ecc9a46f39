/*
 * Keeps the app-lock settings in a small properties file: a PBKDF2 hash and salt of a PIN or
 * password, a biometric flag, and a failure counter with a retry time. The constructor loads and
 * checks the file. verify derives a hash from a typed credential and then either resets the
 * counters and issues a Proof, or records a failure and a backoff. configure (when a lock exists),
 * disable, setBiometric and accept each require a Proof that is unused, was issued at the current
 * revision and is less than sixty seconds old. Every change goes through save, which replaces the
 * file atomically before swapping the in-memory state.
 */
package com.brivero.next.applock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class AppLockStore {
    public enum Kind { PIN, PASSWORD }
    /**
     * Token handed out after a successful check; only the enclosing class can create one, and
     * require checks its owner, its use flag, the revision it was issued at and its deadline.
     */
    public static final class Proof {
        private final AppLockStore owner;
        private final long revision;
        private final long expires;
        private boolean used;
        private Proof(AppLockStore owner) {
            this.owner = owner;
            revision = owner.revision;
            // nanoTime is monotonic, so changing the wall clock cannot stretch or shorten the
            // sixty-second lifetime.
            expires = System.nanoTime() + 60_000_000_000L;
        }
    }

    static final int ITERATIONS = 210_000;
    private final File file;
    private volatile Properties state;
    /**
     * Raised by every change of credential, biometric flag or enabled state, so proofs issued
     * before that change stop being accepted.
     */
    private long revision;

    public AppLockStore(File file) throws IOException {
        this.file = file;
        state = new Properties();
        // A missing file leaves the state empty, which enabled reports as false.
        if (!file.exists()) return;
        if (!file.isFile() || file.length() > 4096L) throw new IOException("invalid app lock state");
        try (InputStream input = new FileInputStream(file)) {
            state.load(input);
        } catch (IllegalArgumentException rejected) {
            throw new IOException("invalid app lock state", rejected);
        }
        // A missing key (null from getProperty), bad Base64 or a non-numeric counter raises a
        // runtime exception here, and the catch below turns each of them into the same
        // IOException, so a damaged file is refused as a whole.
        try {
            if (!state.getProperty("version", "").equals("1")) throw new IllegalArgumentException();
            if (!Arrays.asList("true", "false").contains(state.getProperty("enabled"))) throw new IllegalArgumentException();
            if (enabled()) {
                Kind.valueOf(state.getProperty("kind"));
                // Both values must be exactly 32 bytes, matching the 32 random salt bytes from
                // configure and the 256-bit key from derive; a file with another iteration count
                // is refused.
                if (decode("salt").length != 32 || decode("hash").length != 32 ||
                        !state.getProperty("iterations").equals(Integer.toString(ITERATIONS))) {
                    throw new IllegalArgumentException();
                }
                // failures must stay within 0..30, the same cap that verify applies.
                if (!Arrays.asList("true", "false").contains(state.getProperty("biometric")) ||
                        Integer.parseInt(state.getProperty("failures")) < 0 ||
                        Integer.parseInt(state.getProperty("failures")) > 30 ||
                        Long.parseLong(state.getProperty("next_attempt")) < 0L) {
                    throw new IllegalArgumentException();
                }
            } else if (!state.getProperty("enabled", "").equals("false")) {
                throw new IllegalArgumentException();
            }
        } catch (RuntimeException rejected) {
            throw new IOException("invalid app lock state", rejected);
        }
    }

    public boolean enabled() {
        // Reads the volatile field once, so both checks see the same map even if save replaces it
        // in between.
        Properties current = state;
        return !current.isEmpty() && !"false".equals(current.getProperty("enabled"));
    }

    public boolean biometric() {
        return "true".equals(state.getProperty("biometric"));
    }

    public Kind kind() {
        return Kind.valueOf(state.getProperty("kind", Kind.PIN.name()));
    }

    public long retrySeconds(long now) {
        // Rounds the remaining milliseconds up to whole seconds: 1 ms or 1000 ms left gives 1,
        // 1001 ms gives 2, and a retry time already passed gives 0.
        return Math.max(0L, (Long.parseLong(state.getProperty("next_attempt", "0")) - now + 999L) / 1000L);
    }

    /**
     * A PIN must be 6 to 12 ASCII digits; a password must be 8 to 128 characters with no control
     * characters.
     */
    public static void validate(Kind kind, char[] credential) {
        if (credential == null) throw new IllegalArgumentException("credential");
        if (kind == Kind.PIN) {
            if (credential.length < 6 || credential.length > 12) throw new IllegalArgumentException("PIN");
            for (char item : credential) if (item < '0' || item > '9') throw new IllegalArgumentException("PIN");
            return;
        }
        if (credential.length < 8 || credential.length > 128) throw new IllegalArgumentException("password");
        for (char item : credential) if (Character.isISOControl(item)) throw new IllegalArgumentException("password");
    }

    public synchronized void configure(Kind kind, char[] credential, Proof previous) throws IOException {
        validate(kind, credential);
        // Replacing an existing lock needs a fresh proof; the first setup, or a setup after
        // disable, needs none.
        if (enabled()) require(previous);
        Properties next = new Properties();
        byte[] salt = new byte[32];
        // A new salt on every configure means that setting the same credential again still stores
        // a different hash.
        new SecureRandom().nextBytes(salt);
        next.setProperty("version", "1");
        next.setProperty("enabled", "true");
        next.setProperty("kind", kind.name());
        next.setProperty("salt", Base64.getEncoder().encodeToString(salt));
        next.setProperty("hash", Base64.getEncoder().encodeToString(derive(credential, salt)));
        next.setProperty("iterations", Integer.toString(ITERATIONS));
        // A new credential always starts with biometric unlock off and a clean failure count.
        next.setProperty("biometric", "false");
        next.setProperty("failures", "0");
        next.setProperty("next_attempt", "0");
        save(next);
        // Raised only after the file is written, so a failed save throws before this point and
        // earlier proofs stay usable.
        revision++;
        if (previous != null) previous.used = true;
    }

    public synchronized Proof verify(char[] credential, long now) throws IOException {
        // During a backoff the attempt is refused without deriving a hash or counting another
        // failure.
        if (!enabled() || retrySeconds(now) > 0L) return null;
        boolean accepted = false;
        // A null or over-long credential skips derivation and is counted as a failure.
        if (credential != null && credential.length <= 128) {
            byte[] candidate = derive(credential, decode("salt"));
            // Compared in constant time, and the derived bytes are wiped right after.
            accepted = MessageDigest.isEqual(candidate, decode("hash"));
            Arrays.fill(candidate, (byte) 0);
        }
        Properties next = copy();
        if (accepted) {
            next.setProperty("failures", "0");
            next.setProperty("next_attempt", "0");
            save(next);
            return new Proof(this);
        }
        // Based on the stored count, so it rises by one per wrong attempt and stops at 30.
        int failures = Math.min(30, Integer.parseInt(state.getProperty("failures", "0")) + 1);
        // Doubling delay from the fifth failure on, capped at five minutes.
        long delay = failures < 5 ? 0L : Math.min(300_000L, 30_000L << Math.min(4, failures - 5));
        // Example: the fifth failure waits 30 s, the sixth 60 s, the seventh 120 s and the eighth
        // 240 s; from the ninth on, the 480 s result is held at 300 s.
        next.setProperty("failures", Integer.toString(failures));
        // The retry time uses the same millisecond clock that the caller passes as now.
        next.setProperty("next_attempt", Long.toString(now + delay));
        save(next);
        return null;
    }

    synchronized Proof biometricProof() {
        // Issues a proof with no credential check whenever biometric unlock is on; the activity
        // calls it only after the biometric prompt reports success.
        return biometric() ? new Proof(this) : null;
    }

    public synchronized void accept(Proof proof) {
        require(proof);
        // Marking the proof used consumes it without changing stored state, so it cannot be used
        // again.
        proof.used = true;
    }

    public synchronized void disable(Proof proof) throws IOException {
        require(proof);
        // Only version and enabled are written, so the salt, hash, flag and counters are all
        // dropped together.
        Properties next = new Properties();
        next.setProperty("version", "1");
        next.setProperty("enabled", "false");
        save(next);
        proof.used = true;
        revision++;
    }

    public synchronized void setBiometric(boolean value, Proof proof) throws IOException {
        require(proof);
        // Works on a copy, so the live map stays unchanged until save succeeds.
        Properties next = copy();
        next.setProperty("biometric", Boolean.toString(value));
        save(next);
        proof.used = true;
        // Also voids every other outstanding proof, as any change to the protected settings does.
        revision++;
    }

    private void require(Proof proof) {
        // Throws if any one check fails: a null proof, a proof from another store, one already
        // consumed, one issued before the last change, or one past its deadline.
        if (proof == null || proof.owner != this || proof.used || proof.revision != revision ||
                System.nanoTime() >= proof.expires) {
            throw new SecurityException("fresh authentication required");
        }
    }

    private byte[] decode(String name) {
        // Called only while the lock is enabled, where the loaded or configured state holds valid
        // salt and hash values.
        return Base64.getDecoder().decode(state.getProperty(name));
    }

    private Properties copy() {
        Properties next = new Properties();
        next.putAll(state);
        return next;
    }

    private static byte[] derive(char[] credential, byte[] salt) throws IOException {
        // A 256-bit key length yields the 32 bytes that the constructor expects.
        PBEKeySpec spec = new PBEKeySpec(credential, salt, ITERATIONS, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException failure) {
            throw new IOException("credential derivation unavailable", failure);
        } finally {
            // Wipes the spec's copy of the credential even when derivation fails; the caller's
            // array is left as it is.
            spec.clearPassword();
        }
    }

    private void save(Properties next) throws IOException {
        File directory = file.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("lock directory");
        // The temporary file sits beside the target, so the move stays within one directory and
        // can be atomic.
        File temporary = new File(directory, file.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            next.store(output, "Brivero app lock");
            // Forces the bytes to disk before the rename, so the renamed file is complete.
            output.getFD().sync();
        }
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        // The in-memory state changes only after the move succeeds; a failed write throws and
        // keeps the old state.
        state = next;
    }
}
