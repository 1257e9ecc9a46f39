/*
 * Base activity that keeps a subclass's screen hidden behind an unlock curtain until the shared
 * AppLock reports unlocked. onCreate, onStart, onStop, onBackPressed and the result callbacks are
 * final and go through refreshProtection or whenUnlocked, so the subclass is created, started and
 * stopped through its onProtected hooks only while the activity is unlocked and started. Work that
 * arrives while the activity is locked is queued in deferred and runs, in order, once it is
 * unlocked and started. The curtain checks a typed PIN or password on lock.worker and applies the
 * result through lock.main; a biometric prompt can also unlock it through
 * AppLockStore.biometricProof.
 */
package com.brivero.next.applock;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivero.next.settingsui.SettingsUi;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class ProtectedActivity extends Activity {
    private AppLock lock;
    private FrameLayout root;
    private View content;
    private View curtain;
    /**
     * The saved-state bundle is held here until the subclass is created, because onProtectedCreate
     * waits for the first unlock.
     */
    private Bundle initial;
    private final ArrayList<Runnable> deferred = new ArrayList<>();
    private final AppBiometric biometric = new AppBiometric();
    /**
     * A single fixed Runnable, so unlisten in onDestroy removes the same object that listen
     * registered.
     */
    private final Runnable changed = this::refreshProtection;
    /**
     * created means onProtectedCreate has run; running means onProtectedStart ran without a
     * matching stop; promptShown means the automatic biometric prompt was already offered since
     * the last start; checking means a typed credential is being verified.
     */
    private boolean created;
    private boolean started;
    private boolean running;
    private boolean promptShown;
    private boolean checking;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initial = savedInstanceState;
        lock = AppLock.get(this);
        // The listener is added before root is set; refreshProtection ignores calls until then.
        lock.listen(changed);
        root = new FrameLayout(this);
        root.setBackgroundColor(-15723496);
        // The window shows only root; subclass views are placed inside it through
        // setProtectedContentView.
        super.setContentView(root);
        refreshProtection();
    }

    protected abstract void onProtectedCreate(Bundle savedInstanceState);
    protected void onProtectedStart() {}
    protected void onProtectedStop() {}
    protected void onProtectedIntent(Intent intent) {}
    protected void onProtectedActivityResult(int requestCode, int resultCode, Intent data) {}
    protected void onProtectedPermissionResult(int requestCode, String[] permissions, int[] grantResults) {}
    protected void onProtectedBackPressed() { super.onBackPressed(); }

    @Override
    public final void onBackPressed() {
        // While locked, Back sends the task to the background instead of reaching the subclass or
        // finishing the activity.
        if (!protectedVisible()) { moveTaskToBack(true); return; }
        onProtectedBackPressed();
    }

    protected final void setProtectedContentView(View view) {
        if (content != null) root.removeView(content);
        content = view;
        // Index 0 keeps the content beneath the curtain, which is added on top later.
        root.addView(view, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    protected final void setSettingsContentView(View body, int title) {
        setProtectedContentView(SettingsUi.panel(this, body, title));
    }

    protected final boolean protectedVisible() { return started && lock.unlocked(); }

    protected final void whenUnlocked(Runnable action) {
        // After destruction, actions are dropped; otherwise an action runs now only if the
        // subclass exists and is visible, and waits in deferred if not.
        if (isDestroyed()) return;
        if (protectedVisible() && created) action.run();
        else deferred.add(action);
    }

    @Override
    protected final void onStart() {
        super.onStart();
        started = true;
        lock.started(this);
        // If unlocked, this starts the subclass right away; if locked, it shows the curtain and
        // may offer the biometric prompt.
        refreshProtection();
    }

    @Override
    protected final void onStop() {
        started = false;
        // Cleared so the automatic biometric prompt can be offered again on the next start.
        promptShown = false;
        biometric.cancel();
        // The subclass is stopped before the curtain is discarded; the next locked refresh builds
        // a new curtain from the current kind and biometric setting.
        if (running) { running = false; onProtectedStop(); }
        if (curtain != null) { root.removeView(curtain); curtain = null; }
        lock.stopped(this);
        refreshProtection();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        biometric.cancel();
        // Queued callbacks are dropped, so they never run after destruction.
        deferred.clear();
        lock.unlisten(changed);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If the subclass was never created, its original saved state is passed on, so a
        // recreation while locked does not lose it.
        if (!created && initial != null) outState.putAll(initial);
    }

    @Override
    protected final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first, so a subclass created later reads the new intent through
        // getIntent; only an already created subclass also receives onProtectedIntent.
        setIntent(intent);
        if (created) whenUnlocked(() -> onProtectedIntent(intent));
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results wait in the queue while locked, so the subclass never handles them behind the
        // curtain.
        whenUnlocked(() -> onProtectedActivityResult(requestCode, resultCode, data));
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        whenUnlocked(() -> onProtectedPermissionResult(requestCode, permissions, grantResults));
    }

    private void refreshProtection() {
        // Guards against calls from the listener before onCreate has set root, and after the
        // activity is destroyed.
        if (root == null || isDestroyed()) return;
        // Screenshots and insecure displays are blocked whenever a lock exists; the settings
        // activity keeps the flag even when the lock is off.
        if (lock.enabled()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else if (!(this instanceof AppLockSettingsActivity))
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (lock.unlocked()) {
            root.setBackgroundColor(Color.TRANSPARENT);
            if (curtain != null) { root.removeView(curtain); curtain = null; }
            // Order matters: the subclass is created once, then its view is shown, then it is
            // started, then queued actions run, so queued work always sees a created and started
            // subclass.
            if (!created) {
                created = true;
                onProtectedCreate(initial);
                initial = null;
            }
            if (content != null) content.setVisibility(View.VISIBLE);
            if (started && !running) { running = true; onProtectedStart(); }
            if (started) {
                // The queue is copied and cleared before running, so an action that queues more
                // work or triggers another refresh does not change the list being iterated.
                ArrayList<Runnable> pending = new ArrayList<>(deferred);
                deferred.clear();
                for (Runnable action : pending) action.run();
            }
            return;
        }
        root.setBackgroundColor(-15723496);
        // Locking stops a running subclass and hides its view before the curtain covers it.
        if (running) { running = false; onProtectedStop(); }
        if (content != null) content.setVisibility(View.GONE);
        if (curtain == null) buildCurtain();
        // The automatic prompt appears at most once per start; the curtain's biometric button can
        // ask again.
        if (started && !promptShown && lock.biometric()
                && AppBiometric.available(this)) {
            promptShown = true;
            biometricUnlock();
        }
    }

    /**
     * Builds a ScrollView curtain holding a title, a status line, a secret field with an unlock
     * button and an optional biometric button, and a leave button; when lock.store is null, only
     * the error text and the leave button appear.
     */
    private void buildCurtain() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(-15723496);
        // Converts 24 dp to pixels.
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(this);
        title.setText(R.string.app_lock_title);
        title.setTextSize(24);
        title.setTextColor(-1118482);
        layout.addView(title);
        TextView status = new TextView(this);
        status.setText(lock.store == null
                ? R.string.app_lock_storage_error : R.string.app_lock_enter);
        status.setTextColor(-1118482);
        layout.addView(status);
        if (lock.store != null) {
            EditText secret = secretField(this, lock.store.kind());
            layout.addView(secret, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            Button unlock = new Button(this);
            unlock.setText(R.string.app_lock_unlock);
            layout.addView(unlock);
            unlock.setOnClickListener(view -> {
                // Ignores taps while a check is pending, so one attempt cannot be submitted twice.
                if (checking) return;
                biometric.cancel();
                checking = true;
                unlock.setEnabled(false);
                // The text is copied into a char array and the field cleared at once, so the
                // secret is held only in an array that is zeroed after the check.
                char[] credential = chars(secret);
                secret.getText().clear();
                // The generation captured here lets the result be discarded if the lock changed
                // while the check ran.
                long generation = lock.generation();
                // verify is handed to lock.worker because it derives a 210,000-iteration PBKDF2
                // hash and writes the file.
                lock.worker.execute(() -> {
                    AppLockStore.Proof proof = null;
                    try {
                        proof = lock.store.verify(credential, System.currentTimeMillis());
                    } catch (Exception ignored) {
                        // A failed check is reported like a wrong credential.
                    } finally {
                        Arrays.fill(credential, '\0');
                    }
                    AppLockStore.Proof accepted = proof;
                    lock.main.post(() -> {
                        // Reset before the staleness checks, so a curtain built later is not left
                        // blocked by this flag.
                        checking = false;
                        unlock.setEnabled(true);
                        // The result is dropped if the activity stopped, the lock generation moved
                        // on, or this layout is no longer inside the current curtain.
                        if (!started || generation != lock.generation()
                                || layout.getParent() != curtain) return;
                        if (accepted != null) {
                            try {
                                // If unlock rejects the proof with a SecurityException, the
                                // curtain stays up and shows a retry message.
                                lock.unlock(accepted, generation);
                                refreshProtection();
                            } catch (SecurityException stale) {
                                status.setText(R.string.app_lock_retry);
                            }
                        } else {
                            // A failure that started a backoff shows the wait in seconds;
                            // otherwise a plain wrong-credential message appears.
                            long wait = lock.store.retrySeconds(System.currentTimeMillis());
                            status.setText(wait > 0L
                                    ? getString(R.string.app_lock_wait, wait)
                                    : getString(R.string.app_lock_wrong));
                        }
                    });
                });
            });
            // The biometric button is added only when biometric unlock is on and the device
            // supports it.
            if (lock.biometric() && AppBiometric.available(this)) {
                Button fingerprint = new Button(this);
                fingerprint.setText(R.string.app_lock_biometric);
                fingerprint.setOnClickListener(view -> biometricUnlock());
                layout.addView(fingerprint);
            }
        }
        Button leave = new Button(this);
        leave.setText(R.string.app_lock_leave);
        // Sends the task to the background instead of finishing the activity, the same as Back
        // does while locked.
        leave.setOnClickListener(view -> moveTaskToBack(true));
        layout.addView(leave);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(layout);
        curtain = scroll;
        root.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        layout.requestFocus();
    }

    private void biometricUnlock() {
        // No prompt is shown once the activity has stopped, is already unlocked, or has biometric
        // unlock off.
        if (!started || lock.unlocked() || !lock.biometric()) return;
        long generation = lock.generation();
        biometric.authenticate(this, ok -> {
            // A failed prompt, a stopped activity or a changed generation leaves the lock as it
            // is.
            if (!ok || !started || generation != lock.generation()) return;
            try {
                lock.unlock(lock.store.biometricProof(), generation);
                refreshProtection();
            } catch (SecurityException stale) {
                // A rejected proof leaves the activity locked.
            }
        });
    }

    static EditText secretField(Activity activity, AppLockStore.Kind kind) {
        EditText field = new EditText(activity);
        field.setSingleLine(true);
        // With saving disabled, the typed secret is not kept in the instance-state bundle;
        // autofill is excluded as well.
        field.setSaveEnabled(false);
        field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        field.setInputType(kind == AppLockStore.Kind.PIN
                ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The caps match the maximum lengths that validate accepts: 12 digits for a PIN and 128
        // characters for a password.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                kind == AppLockStore.Kind.PIN ? 12 : 128)});
        field.setHint(kind == AppLockStore.Kind.PIN
                ? R.string.app_lock_pin : R.string.app_lock_password);
        return field;
    }

    static char[] chars(EditText field) {
        // Copies the text straight into a char array without creating a String, so the caller can
        // wipe it afterwards.
        char[] output = new char[field.length()];
        field.getText().getChars(0, field.length(), output, 0);
        return output;
    }
}
