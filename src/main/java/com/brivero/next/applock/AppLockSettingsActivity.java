/*
 * Shows the lock settings screen: enabling with a new PIN or password, changing or disabling it,
 * switching biometric unlock on or off, and locking at once. Changes that need the current
 * credential go through authorize, whose dialog verifies the typed secret on the owner's worker
 * thread or runs a biometric prompt, then hands a store proof to the action. Store changes run in
 * mutate on the worker thread, then return to the main thread, call owner.configured with the
 * generation captured beforehand, and redraw the home view. busy keeps one verification or change
 * in flight, and the owner's generation is rechecked before any result is used.
 */
package com.brivero.next.applock;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brivero.next.settingsui.SettingsPalette;
import com.brivero.next.settingsui.SettingsUi;

import java.util.ArrayList;
import java.util.Arrays;

/** Setup, credential change/disable, and biometric configuration. */
public final class AppLockSettingsActivity extends ProtectedActivity {
    private interface Change { void run() throws Exception; }
    private final AppBiometric biometric = new AppBiometric();
    private final ArrayList<EditText> secrets = new ArrayList<>();
    private LinearLayout body; private TextView message; private AlertDialog auth;
    /**
     * requestedHandled makes the "off" intent action open its dialog once per activity instance,
     * not on every restart.
     */
    private AppLock owner; private boolean busy, requestedHandled;

    @Override protected void onProtectedCreate(Bundle saved) {
        owner = AppLock.get(this);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels; for example a density of 2.0 gives 40 px of padding.
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        body.setPadding(pad, pad, pad, pad); setSettingsContentView(body, R.string.app_lock_title); home();
    }
    @Override protected void onProtectedStart() {
        home();
        if (!requestedHandled) {
            requestedHandled = true;
            if ("off".equals(getIntent().getStringExtra("action")) && owner.enabled())
                body.post(() -> authorize(this::disable));
        }
    }
    @Override protected void onProtectedStop() {
        // Leaving the screen cancels any biometric prompt, closes the dialog, wipes every tracked
        // secret field and clears busy.
        biometric.cancel(); if (auth != null) auth.dismiss(); auth = null;
        for (EditText secret : secrets) secret.getText().clear(); busy = false;
    }

    private void home() {
        secrets.clear(); body.removeAllViews(); text(R.string.app_lock_explain);
        message = text(owner.enabled() ? R.string.app_lock_enabled : R.string.app_lock_disabled);
        if (owner.enabled()) {
            button(R.string.app_lock_change, () -> setup(true));
            Button mode = button(owner.biometric() ? R.string.app_lock_biometric_disable : R.string.app_lock_biometric_enable,
                    () -> authorize(proof -> {
                        if (owner.biometric()) setBiometric(false, proof);
                        else {
                            // The generation is captured before the prompt, so if the app relocks
                            // while the prompt is showing, the result is dropped instead of
                            // enabling biometrics.
                            long generation = owner.generation();
                            biometric.authenticate(this, ok -> {
                                if (!protectedVisible() || generation != owner.generation()) return;
                                if (ok) setBiometric(true, proof);
                                else message.setText(R.string.app_lock_biometric_unavailable);
                            });
                        }
                    }));
            // The toggle stays usable for turning biometrics off even when the hardware is no
            // longer available.
            mode.setEnabled(owner.biometric() || AppBiometric.available(this));
            if (!AppBiometric.available(this)) text(R.string.app_lock_biometric_unavailable);
            button(R.string.app_lock_disable, () -> authorize(this::disable));
            button(R.string.app_lock_now, owner::lock);
        } else button(R.string.app_lock_enable, () -> setup(false));
    }

    private void setup(boolean replacing) {
        secrets.clear(); body.removeAllViews(); text(R.string.app_lock_setup); text(R.string.app_lock_rules);
        RadioGroup kinds = new RadioGroup(this);
        RadioButton pin = new RadioButton(this); pin.setId(View.generateViewId()); pin.setText(R.string.app_lock_pin);
        RadioButton password = new RadioButton(this); password.setId(View.generateViewId()); password.setText(R.string.app_lock_password);
        kinds.addView(pin); kinds.addView(password); kinds.check(pin.getId()); body.addView(kinds);
        EditText first = secretField(this, AppLockStore.Kind.PIN);
        // secrets tracks the fields so onProtectedStop can clear them; home and setup empty the
        // list whenever they rebuild the view.
        EditText second = secretField(this, AppLockStore.Kind.PIN); secrets.add(first); secrets.add(second);
        second.setHint(R.string.app_lock_repeat_secret); body.addView(first); body.addView(second);
        // Switching kind clears both fields and copies the input type and filters from a throwaway
        // field built for the new kind, so both entries follow the same rules.
        kinds.setOnCheckedChangeListener((group, id) -> {
            first.getText().clear(); second.getText().clear();
            EditText fresh = secretField(this,
                    id == pin.getId() ? AppLockStore.Kind.PIN : AppLockStore.Kind.PASSWORD);
            first.setInputType(fresh.getInputType()); second.setInputType(fresh.getInputType());
            first.setFilters(fresh.getFilters()); second.setFilters(fresh.getFilters());
            first.setHint(fresh.getHint());
        });
        message = text(R.string.app_lock_setup_hint);
        button(replacing ? R.string.app_lock_change : R.string.app_lock_enable, () -> {
            if (busy) return; AppLockStore.Kind selected = pin.isChecked() ? AppLockStore.Kind.PIN : AppLockStore.Kind.PASSWORD;
            // Both copies are compared before any wiping; repeat is zeroed right away, and value
            // is zeroed on every exit path: failed validation, mismatch, cancelled authorization,
            // or after configure.
            char[] value = chars(first), repeat = chars(second); boolean same = Arrays.equals(value, repeat);
            Arrays.fill(repeat, '\0');
            try { AppLockStore.validate(selected, value); } catch (IllegalArgumentException e) {
                Arrays.fill(value, '\0'); message.setText(R.string.app_lock_rules); return;
            }
            if (!same) { Arrays.fill(value, '\0'); message.setText(R.string.app_lock_mismatch); return; }
            first.getText().clear(); second.getText().clear();
            // When replacing, the current credential must be proven first; the fallback wipes
            // value if the dialog closes without a proof or cannot open.
            if (replacing) authorize(proof -> configure(selected, value, proof), () -> Arrays.fill(value, '\0'));
            else configure(selected, value, null);
        });
        button(android.R.string.cancel, this::home);
    }

    private void configure(AppLockStore.Kind kind, char[] secret, AppLockStore.Proof proof) {
        // The finally block zeroes the secret even when configure throws.
        mutate(() -> { try { owner.store.configure(kind, secret, proof); } finally { Arrays.fill(secret, '\0'); } });
    }
    private void disable(AppLockStore.Proof proof) { mutate(() -> owner.store.disable(proof)); }
    private void setBiometric(boolean enabled, AppLockStore.Proof proof) {
        mutate(() -> owner.store.setBiometric(enabled, proof));
    }
    private void mutate(Change change) {
        // The generation is taken before the worker runs and passed to configured, so the policy
        // keeps authorization only if no relock happened meanwhile.
        if (busy) return; busy = true; long generation = owner.generation();
        owner.worker.execute(() -> {
            boolean ok = false; try { change.run(); ok = true; } catch (Exception ignored) {}
            boolean success = ok;
            owner.main.post(() -> {
                // configured runs even when the screen is hidden, so the lock state follows the
                // stored credential; only the UI update is skipped.
                busy = false; if (success) owner.configured(generation); if (!protectedVisible()) return;
                if (success) home(); else message.setText(R.string.app_lock_save_error);
            });
        });
    }

    private void authorize(java.util.function.Consumer<AppLockStore.Proof> action) {
        authorize(action, () -> {});
    }
    private void authorize(java.util.function.Consumer<AppLockStore.Proof> action,
            Runnable whenUnavailable) {
        // Opens no second dialog, and none while a change is running or the screen is hidden, but
        // runs the fallback so the caller can wipe its data.
        if (busy || auth != null || !protectedVisible()) { whenUnavailable.run(); return; }
        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
        EditText secret = secretField(this, owner.store.kind()); secrets.add(secret); panel.addView(secret);
        TextView error = new TextView(this); error.setText(R.string.app_lock_confirm_change); panel.addView(error);
        // delivered records that a proof reached the action, so dismissing afterwards neither
        // cancels the prompt nor runs whenUnavailable.
        boolean[] delivered = {false};
        long authorizationGeneration = owner.generation();
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.app_lock_title).setView(panel)
                .setPositiveButton(R.string.app_lock_unlock, null).setNegativeButton(android.R.string.cancel, null).create();
        auth = dialog;
        java.util.function.Consumer<AppLockStore.Proof> deliver = proof -> {
            // A proof is dropped when the screen is hidden, the app relocked after the dialog
            // opened, or this dialog is no longer the current one.
            if (proof == null || !protectedVisible()
                    || authorizationGeneration != owner.generation() || auth != dialog) return;
            delivered[0] = true;
            dialog.dismiss();
            action.accept(proof);
        };
        if (owner.biometric() && AppBiometric.available(this)) {
            Button bio = new Button(this); bio.setText(R.string.app_lock_biometric); panel.addView(bio);
            bio.setOnClickListener(view -> { if (!busy) biometric.authenticate(this, ok -> {
                    if (ok) deliver.accept(owner.store.biometricProof()); }); });
        }
        dialog.setOnDismissListener(source -> { if (!delivered[0]) biometric.cancel(); secret.getText().clear();
            if (auth == dialog) auth = null; if (!delivered[0]) whenUnavailable.run(); });
        // Setting the positive button's listener after show replaces the default one, so a tap
        // does not close the dialog and a wrong-secret message can be shown in place.
        dialog.setOnShowListener(source -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (busy) return; biometric.cancel();
            // typed is taken from the field, which is cleared at once, and the finally block
            // zeroes it after verify on the worker.
            char[] typed = chars(secret); secret.getText().clear(); busy = true;
            owner.worker.execute(() -> {
                AppLockStore.Proof proof = null; try {
                    proof = owner.store.verify(typed, System.currentTimeMillis()); } catch (Exception ignored) {}
                finally { Arrays.fill(typed, '\0'); }
                AppLockStore.Proof checked = proof;
                owner.main.post(() -> {
                    busy = false; if (auth != dialog || !protectedVisible()
                            || authorizationGeneration != owner.generation()) return;
                    if (checked != null) deliver.accept(checked);
                    else {
                        // After a failed check, a positive retrySeconds shows the wait message;
                        // otherwise the wrong-secret message appears.
                        long wait = owner.store.retrySeconds(System.currentTimeMillis());
                        error.setText(wait > 0 ? getString(R.string.app_lock_wait, wait)
                                : getString(R.string.app_lock_wrong));
                    }
                });
            });
        }));
        dialog.show();
        // FLAG_SECURE blocks screenshots of the dialog window, as it does for the settings screen.
        dialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        SettingsPalette palette = SettingsUi.palette(this);
        SettingsUi.dialog(dialog.getWindow(), palette);
        SettingsUi.styleTree(dialog.getWindow().getDecorView(), palette);
    }

    private TextView text(int resource) {
        TextView view = new TextView(this); view.setText(resource); view.setPadding(0, 12, 0, 12);
        body.addView(view); return view;
    }
    private Button button(int resource, Runnable action) {
        Button button = new Button(this); button.setText(resource);
        button.setOnClickListener(view -> action.run()); body.addView(button); return button;
    }
}
