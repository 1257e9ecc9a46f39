/*
 * Tests the app lock through AppLockSettingsActivity and MainActivity under Robolectric. Views are
 * found by their shown text, secrets are typed into EditText fields, and the main looper runs
 * until the lock's checks finish. freshProcess clears AppLock's static instance around every test,
 * so each AppLock.get builds the lock anew from its files. pin() writes a PIN through AppLockStore
 * before the lock is first loaded, so the app starts locked.
 */
package com.brivero.next.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brivero.next.MainActivity;
import com.brivero.next.coreterminal.HostTerminal;
import com.brivero.next.coreterminal.TerminalScreen;
import com.brivero.next.coreterminal.TerminalView;
import com.brivero.next.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void freshProcess() throws Exception {
        // AppLock is one per process; each test is a fresh process with its own files, and so are
        // the tests after these.
        Field instance = AppLock.class.getDeclaredField("instance");
        // The singleton sits in a private static field named instance; setting it to null makes
        // the next AppLock.get build a new one.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void setupTakesAPinTypedTwiceAndRefusesShortOrDifferentOnes() {
        AppLockSettingsActivity activity = open();
        click(activity, R.string.app_lock_enable);
        // Five digits are refused and the rules text shows. Index 1 requires a second shown view
        // carrying that text, so one copy is not enough.
        type(activity, "12345", "12345");
        click(activity, R.string.app_lock_enable);
        assertNotNull(text(activity, R.string.app_lock_rules, 1));
        type(activity, "123456", "123457");
        click(activity, R.string.app_lock_enable);
        assertNotNull(text(activity, R.string.app_lock_mismatch, 0));
        type(activity, "123456", "123456");
        click(activity, R.string.app_lock_enable);
        AppLock lock = AppLock.get(app);
        // Enabling is not finished when the click returns, so the state is polled while the looper
        // runs.
        waitFor(lock::enabled);
        waitFor(() -> text(activity, R.string.app_lock_enabled, 0) != null);
        assertEquals("pin", lock.credentialKind());
        // A freshly set PIN leaves the lock open, with the PIN recorded as its kind.
        assertTrue(lock.unlocked());
    }

    @Test
    public void curtainUnlocksWithTheSecretLocksAgainAndWaitsLongerAfterFailures() throws Exception {
        AppLock lock = pin();
        AppLockSettingsActivity activity = open();
        // Before unlocking, the curtain covers the settings, so their explanation text is not
        // shown.
        assertNull(text(activity, R.string.app_lock_explain, 0));
        unlock(activity, "000000");
        assertNotNull(text(activity, R.string.app_lock_wrong, 0));
        unlock(activity, "123456");
        assertTrue(lock.unlocked());
        assertNotNull(text(activity, R.string.app_lock_explain, 0));

        click(activity, R.string.app_lock_now);
        assertFalse(lock.unlocked());
        assertNull(text(activity, R.string.app_lock_explain, 0));
        unlock(activity, "123456");
        assertTrue(lock.unlocked());
        // Turning the screen off locks again once the broadcast has been handled on the looper.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        frames();
        assertFalse(lock.unlocked());
        assertNull(text(activity, R.string.app_lock_explain, 0));

        // Four more wrong secrets still show only the wrong text; the next one switches the
        // curtain to a 30 second wait.
        for (int i = 0; i < 4; i++) unlock(activity, "000000");
        assertNotNull(text(activity, R.string.app_lock_wrong, 0));
        long now = System.currentTimeMillis();
        unlock(activity, "000000");
        View decor = activity.getWindow().getDecorView();
        assertNotNull(text(decor, activity.getString(R.string.app_lock_wait, 30L), 0));
        // Even the right secret waits; the next failure after the wait doubles it.
        unlock(activity, "123456");
        assertFalse(lock.unlocked());
        // 32 seconds after the last failure the 30 second wait has passed, so verify checks the
        // secret and gives null for the wrong one; the next wait then doubles to 60.
        long later = now + 32_000;
        assertNull(lock.store.verify("000000".toCharArray(), later));
        assertEquals(60, lock.store.retrySeconds(later));
    }

    @Test
    public void unreadableLockFileOffersOnlyLeave() throws Exception {
        File file = new File(app.getFilesDir(), "app-lock/credentials.properties");
        file.getParentFile().mkdirs();
        // A file holding only version=2 gives the storage error: no entry fields, the lock stays
        // closed, and leave is the only way out.
        Files.writeString(file.toPath(), "version=2\n");
        AppLockSettingsActivity activity = open();
        assertNotNull(text(activity, R.string.app_lock_storage_error, 0));
        assertTrue(views(activity.getWindow().getDecorView(), EditText.class).isEmpty());
        assertFalse(AppLock.get(app).unlocked());
        click(activity, R.string.app_lock_leave);
        // Leave moves the task to the back instead of finishing the activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void changeAndDisableNeedAProofOfTheCurrentSecret() throws Exception {
        AppLock lock = pin();
        AppLockSettingsActivity activity = open();
        unlock(activity, "123456");
        click(activity, R.string.app_lock_change);
        click(activity, R.string.app_lock_password);
        type(activity, "correct horse", "correct horse");
        click(activity, R.string.app_lock_change);
        // A wrong proof keeps the dialog open with the wrong text and keeps the PIN; the right one
        // then stores the password.
        AlertDialog dialog = prove("654321");
        assertNotNull(text(dialog.getWindow().getDecorView(), activity.getString(R.string.app_lock_wrong), 0));
        assertEquals("pin", lock.credentialKind());
        prove("123456");
        waitFor(() -> lock.credentialKind().equals("password"));

        click(activity, R.string.app_lock_disable);
        prove("correct horse");
        waitFor(() -> !lock.enabled());
        waitFor(() -> text(activity, R.string.app_lock_disabled, 0) != null);
    }

    @Test
    public void biometricTurnsOnAfterABiometricAnswerUnlocksTheCurtainAndTurnsOff() throws Exception {
        ShadowBiometricManager hardware = Shadow.extract(app.getSystemService(BiometricManager.class));
        // Robolectric's biometric shadow is told biometrics can authenticate before the lock and
        // the screen are created.
        hardware.setCanAuthenticate(true);
        AppLock lock = pin();
        AppLockSettingsActivity activity = open();
        unlock(activity, "123456");
        click(activity, R.string.app_lock_biometric_enable);
        // Turning biometrics on asks for the secret first, then opens a biometric prompt whose
        // success stores the setting.
        prove("123456");
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitFor(lock::biometric);
        waitFor(() -> text(activity, R.string.app_lock_biometric_disable, 0) != null);

        click(activity, R.string.app_lock_now);
        assertFalse(lock.unlocked());
        // With biometrics on, locking opens a prompt straight away, and a successful answer
        // unlocks with no secret typed.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        frames();
        assertTrue(lock.unlocked());
        assertNotNull(text(activity, R.string.app_lock_explain, 0));

        click(activity, R.string.app_lock_biometric_disable);
        prove("123456");
        waitFor(() -> !lock.biometric());
    }

    @Test
    public void gxmAppLockLocksTheTerminalAndAsksForTheProofToTurnOff() throws Exception {
        pin();
        AppHost host = new AppHost();
        MainActivity main = host.launch();
        AppLock lock = AppLock.get(app);
        String curtain = app.getString(R.string.app_lock_enter);
        assertTrue(host.describe().contains(curtain));
        // While locked, no TerminalScreen is in the window at all, so the terminal is not merely
        // covered.
        assertNull(AppHost.find(main.getWindow().getDecorView(), TerminalScreen.class));
        unlock(main, "123456");
        assertTrue(host.press(app.getString(com.brivero.next.coreterminal.R.string.terminal_about_start)));
        // The first shell prompt can take a while to appear, hence the longer 30 second limit.
        assertTrue(host.until(() -> HostTerminal.screen(host.session()).contains("Brivero $"), 30_000));

        host.type("gxm app-lock status");
        assertTrue(host.until(() -> HostTerminal.screen(host.session()).contains("unlocked=true"), 10_000));
        host.type("gxm app-lock lock");
        assertTrue(host.until(() -> host.describe().contains(curtain), 10_000));
        assertFalse(lock.unlocked());
        unlock(main, "123456");
        // The keyboard types again once the terminal is back and takes text.
        assertTrue(host.until(() -> {
            TerminalView view = AppHost.find(main.getWindow().getDecorView(), TerminalView.class);
            return view != null && view.onCheckIsTextEditor();
        }, 10_000));
        host.type("gxm app-lock off; echo exit=$?");
        // Authentication is required; the terminal's frame loop opens the settings screen, which
        // asks for the proof.
        assertTrue(host.until(() -> HostTerminal.screen(host.session()).contains("exit=3"), 10_000));
        // The proof is answered only once the settings screen is on top and its dialog is showing.
        assertTrue(host.until(() -> host.top() instanceof AppLockSettingsActivity
                && ShadowDialog.getLatestDialog().isShowing(), 10_000));
        prove("123456");
        waitFor(() -> !lock.enabled());
    }

    private AppLock pin() throws Exception {
        // A PIN set before this start of the app.
        new AppLockStore(new File(app.getFilesDir(), "app-lock/credentials.properties"))
                .configure(AppLockStore.Kind.PIN, "123456".toCharArray(), null);
        // The lock is loaded after the file is written, so the new instance starts with the PIN
        // and locked.
        return AppLock.get(app);
    }

    private static AppLockSettingsActivity open() {
        // setup() takes the activity through create, start and resume; frames() then runs the work
        // those steps posted.
        AppLockSettingsActivity activity = Robolectric.buildActivity(AppLockSettingsActivity.class).setup().get();
        frames();
        return activity;
    }

    /** Types into the curtain and waits for the check to finish. */
    private static void unlock(Activity activity, String secret) {
        // The curtain's field is the first shown EditText, since views() skips hidden ones.
        views(activity.getWindow().getDecorView(), EditText.class).get(0).setText(secret);
        TextView button = text(activity, R.string.app_lock_unlock, 0);
        button.performClick();
        // The button is disabled while the check runs, so its being enabled again marks the end of
        // that check.
        waitFor(button::isEnabled);
    }

    private static void type(Activity activity, String first, String second) {
        List<EditText> fields = views(activity.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(first);
        fields.get(1).setText(second);
    }

    /** Answers the latest proof dialog and waits for the check to finish. */
    private static AlertDialog prove(String secret) {
        frames();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(secret);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String wrong = RuntimeEnvironment.getApplication().getString(R.string.app_lock_wrong);
        // The check ends either with the dialog closed on success or with the wrong text shown
        // inside it.
        waitFor(() -> !dialog.isShowing() || text(dialog.getWindow().getDecorView(), wrong, 0) != null);
        return dialog;
    }

    private static void click(Activity activity, int label) {
        text(activity, label, 0).performClick();
        frames();
    }

    private static TextView text(Activity activity, int label, int index) {
        return text(activity.getWindow().getDecorView(), activity.getString(label), index);
    }

    private static TextView text(View root, String label, int index) {
        List<TextView> found = new ArrayList<>();
        for (TextView view : views(root, TextView.class))
            if (view.getText().toString().equals(label)) found.add(view);
        // Matches the whole text exactly and gives the index-th match in drawing order, or null,
        // so tests can assert that a text is absent.
        return found.size() > index ? found.get(index) : null;
    }

    /** The views of a type that are shown, in drawing order. */
    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // A view that is not VISIBLE is skipped along with its children, so text hidden behind the
        // curtain never matches.
        if (view.getVisibility() != View.VISIBLE) return found;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), type));
        return found;
    }

    /** Runs the main looper for a few frames: a view change holds posted work until a frame. */
    private static void frames() {
        // 50 milliseconds of looper time covers a few 16 millisecond frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper, frames included, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // 30_000_000_000 nanoseconds is 30 seconds, after which the wait fails with "timed out".
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.nanoTime() < deadline);
            // The real 10 millisecond sleep gives work on other threads time to finish between
            // looper turns.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
