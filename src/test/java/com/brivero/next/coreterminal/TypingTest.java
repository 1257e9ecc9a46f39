/*
 * Types into a running shell three ways and reads the results off the screen: through an
 * InputConnection from TerminalView for the soft keyboard, through key events dispatched to the
 * top activity for a hardware keyboard, and through touches on ExtraKeysView's buttons. Each step
 * ends with expect, which waits for the command's output on a line of its own. The touch helper
 * idles the main looper after every event so that posted work, such as key repeats, runs before
 * the next step.
 */
package com.brivero.next.coreterminal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import com.brivero.next.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Job 2: typing into the shell by soft keyboard, hardware keys and the extra-keys bar. */
@RunWith(RobolectricTestRunner.class)
public class TypingTest {
    private AppHost host;
    /**
     * Found once in the test and searched by key for buttons by their label.
     */
    private ExtraKeysView keys;

    @Test
    public void keyboardImeAndExtraKeysReachTheShell() {
        host = new AppHost();
        host.startShell();
        Activity activity = host.top();
        TerminalView terminal = AppHost.find(activity.getWindow().getDecorView(), TerminalView.class);
        keys = AppHost.find(activity.getWindow().getDecorView(), ExtraKeysView.class);

        // Soft keyboard: committed text, a composition finished by the IME, a backspace as the
        // IME sends it with nothing held, and Enter.
        InputConnection ime = terminal.onCreateInputConnection(new EditorInfo());
        ime.commitText("echo ", 1);
        // The two composing updates replace each other and finishComposingText commits the last
        // one, so only "imeword" reaches the shell.
        ime.setComposingText("ime", 1);
        ime.setComposingText("imeword", 1);
        ime.finishComposingText();
        ime.commitText("x", 1);
        // Removes the committed "x", the one character before the cursor.
        ime.deleteSurroundingText(1, 0);
        enter(ime);
        // The command line ends up as "echo imeword", so its output is "imeword"; the newlines on
        // both sides require it on a line of its own.
        expect("\nimeword\n");

        // Hardware keys, with shift and a ctrl shortcut (Ctrl+U drops the typed line).
        hardware(0, KeyEvent.KEYCODE_G, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_E);
        // Ctrl+U drops "gone" before "echo HW-ok" is typed; if it didn't, the line would read
        // "goneecho HW-ok", which the check below rules out.
        hardware(KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON, KeyEvent.KEYCODE_U);
        hardware(0, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_O,
                KeyEvent.KEYCODE_SPACE);
        // With shift held both letters arrive upper-case, giving "HW".
        hardware(KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON, KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_W);
        hardware(0, KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_ENTER);
        expect("\nHW-ok\n");
        assertFalse(screen().contains("goneecho"));

        // The extra keys, read back by cat -vT; sticky modifiers are lit while armed.
        host.type("cat -vT");
        // Each of these keys reaches cat -vT as a control character or escape sequence, which cat
        // shows in caret form.
        for (String label : new String[] {"ESC", "TAB", "↑", "↓", "←", "→", "PgUp", "PgDn", "DEL"}) tap(label);
        tap("CTRL");
        // A sticky modifier is lit while armed and goes out once it has changed the one key that
        // follows.
        assertTrue(key("CTRL").isSelected());
        ime.commitText("a", 1);
        assertFalse(key("CTRL").isSelected());
        tap("ALT");
        assertTrue(key("ALT").isSelected());
        ime.commitText("b", 1);
        tap("SHIFT");
        assertTrue(key("SHIFT").isSelected());
        ime.commitText("q", 1);
        assertFalse(key("SHIFT").isSelected() || key("ALT").isSelected());
        tap("↵");
        // In order: ESC ^[, TAB ^I, the arrows ^[[A ^[[B ^[[D ^[[C, PgUp ^[[5~, PgDn ^[[6~, DEL
        // ^[[3~, then Ctrl+a as ^A, Alt+b as ^[b and Shift+q as Q.
        expect("\n^[^I^[[A^[[B^[[D^[[C^[[5~^[[6~^[[3~^A^[bQ\n");
        // ^D on the empty line ends cat; ^C interrupts a command.
        tap("^D");
        host.type("sleep 30");
        tap("^C");
        host.type("echo after-int");
        expect("\nafter-int\n");

        // ⌫ tapped once, then held: the first repeat after 400 ms, then one each 80 ms (medium),
        // so 750 ms of holding deletes five more; the release after repeats sends nothing.
        ime.commitText("echo abcdefghijk", 1);
        tap("⌫");
        TextView backspace = key("⌫");
        touch(backspace, MotionEvent.ACTION_DOWN);
        // idleFor moves the main looper's clock on and runs the repeats it has scheduled, at 400,
        // 480, 560, 640 and 720 ms, five within 750.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        touch(backspace, MotionEvent.ACTION_UP);
        tap("↵");
        // Eleven letters, less one for the tap and five for the hold, leave "abcde".
        expect("\nabcde\n");

        // Paste sends the clipboard's text.
        host.app.getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("text", "echo pasted-ok"));
        tap("Paste");
        tap("↵");
        expect("\npasted-ok\n");
    }

    private String screen() {
        return HostTerminal.screen(host.session());
    }

    private void expect(String text) {
        // Polls for up to 10 s and on failure puts the wanted text and the whole screen in the
        // error.
        if (!host.until(() -> screen().contains(text), 10_000)) throw new AssertionError(text + " not in\n" + screen());
    }

    private static void enter(InputConnection ime) {
        long now = SystemClock.uptimeMillis();
        // The IME's Enter comes through sendKeyEvent as a down and an up with no meta state.
        ime.sendKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
        ime.sendKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));
    }

    /** Presses and releases each key on the hardware keyboard, with that meta state held. */
    private void hardware(int meta, int... codes) {
        for (int code : codes) {
            long now = SystemClock.uptimeMillis();
            // The meta state is on both the down and the up, as if the modifier were held across
            // the key.
            host.top().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, meta));
            host.top().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, meta));
        }
        // pump lets the shell echo the keys before the next group is sent.
        host.pump(30);
    }

    private TextView key(String label) {
        // Returns the first TextView in the bar whose text equals the label; a missing label fails
        // the test at once.
        for (TextView view : AppHost.texts(keys)) if (label.contentEquals(view.getText())) return view;
        throw new AssertionError("no key " + label);
    }

    /** A finger's tap on the key. */
    private void tap(String label) {
        TextView view = key(label);
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
        host.pump(30);
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // The event lands at the view's centre so it falls inside the key, and it is recycled once
        // dispatched because MotionEvent objects are pooled.
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Runs whatever the touch posted to the main looper before the next event.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
