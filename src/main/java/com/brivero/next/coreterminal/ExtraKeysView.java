/*
 * Builds a scrolling row of terminal key buttons and forwards taps to the TerminalView as key
 * codes, Ctrl-letter text or modifier toggles. Arrow, page and delete keys also get a touch
 * listener that auto-repeats through KeyRepeat, whose timer runs on this view's message queue. The
 * held, heldX/heldY and heldModifiers fields track the one key being repeated. cancelRepeat clears
 * them on detach, hiding, focus loss, a speed change or a scroll. A listener set on the terminal
 * keeps the SHIFT, CTRL and ALT buttons' selected state matched to its modifier bits.
 */
package com.brivero.next.coreterminal;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Horizontally scrolling strip of extra terminal keys. */
public final class ExtraKeysView extends HorizontalScrollView {
    private final TerminalView terminal;
    private final LinearLayout keys;
    private TextView shift;
    private TextView ctrl;
    private TextView alt;
    private TextView interrupt;
    private TextView eof;
    /**
     * Touch slop in pixels, used both to stop a repeat when the finger drifts off a key and to
     * decide when a drag becomes a scroll.
     */
    private final int slop;
    private float downX;
    private float downY;
    private TerminalRepeat.Speed repeatSpeed = TerminalRepeat.Speed.MEDIUM;
    /**
     * Repeat timing is backed by this view's postDelayed and removeCallbacks, so repeat actions
     * run on the UI thread and a cancel removes any pending one.
     */
    private final KeyRepeat repeat = new KeyRepeat(new KeyRepeat.Clock() {
        public void schedule(Runnable action, long delayMs) { postDelayed(action, delayMs); }
        public void remove(Runnable action) { removeCallbacks(action); }
    });
    /**
     * Key whose repeat is running, or null; each repeat tick checks it still points at its own
     * view, so a tick left from an earlier key stops itself.
     */
    private TextView held;
    private float heldX;
    private float heldY;
    /**
     * Modifier bits captured at press, so every repeat of one hold sends the same modifiers even
     * if they change meanwhile.
     */
    private int heldModifiers;

    public ExtraKeysView(Context context, TerminalView terminal) {
        super(context);
        this.terminal = terminal;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        setHorizontalScrollBarEnabled(false);
        setBackgroundColor(0xff000000);
        setFocusable(false);
        keys = new LinearLayout(context);
        keys.setOrientation(LinearLayout.HORIZONTAL);
        keys.setPadding(dp(4), 0, dp(4), 0);
        addView(keys, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        key("ESC", VTermBridge.Key.ESCAPE);
        key("TAB", VTermBridge.Key.TAB);
        // Modifier bits: 1 = shift, 2 = alt, 4 = ctrl.
        shift = button("SHIFT", () -> terminal.toggleModifier(1));
        ctrl = button("CTRL", () -> terminal.toggleModifier(4));
        alt = button("ALT", () -> terminal.toggleModifier(2));
        interrupt = button("^C", () -> terminal.sendTerminalText("c", 4));
        interrupt.setTextColor(0xffff6666);
        eof = button("^D", () -> terminal.sendTerminalText("d", 4));
        eof.setTextColor(0xffff9944);
        key("↑", VTermBridge.Key.UP); key("↓", VTermBridge.Key.DOWN);
        key("←", VTermBridge.Key.LEFT); key("→", VTermBridge.Key.RIGHT);
        key("↵", VTermBridge.Key.ENTER); key("HOME", VTermBridge.Key.HOME);
        key("END", VTermBridge.Key.END); key("PgUp", VTermBridge.Key.PAGE_UP);
        key("PgDn", VTermBridge.Key.PAGE_DOWN); key("⌫", VTermBridge.Key.BACKSPACE);
        key("DEL", VTermBridge.Key.DELETE);
        button(context.getString(R.string.terminal_paste), terminal::pasteClipboard);
        terminal.setModifierListener(() -> {
            highlight(shift, 1);
            highlight(ctrl, 4);
            highlight(alt, 2);
        });
        setAppearance(TerminalAppearance.DEFAULT);
        // Start scrolled so that CTRL is the leftmost visible key.
        post(() -> scrollTo(ctrl.getLeft(), 0));
    }

    private void key(String label, VTermBridge.Key keyCode) {
        // Every key sends with no modifiers on click; for repeating keys a short tap reaches this
        // action through performClick on ACTION_UP.
        TextView view = button(label, () -> terminal.sendTerminalKey(keyCode, 0));
        boolean repeating = keyCode == VTermBridge.Key.UP || keyCode == VTermBridge.Key.DOWN
                || keyCode == VTermBridge.Key.LEFT || keyCode == VTermBridge.Key.RIGHT
                || keyCode == VTermBridge.Key.BACKSPACE || keyCode == VTermBridge.Key.DELETE
                || keyCode == VTermBridge.Key.PAGE_UP || keyCode == VTermBridge.Key.PAGE_DOWN;
        if (!repeating) return;
        view.setOnTouchListener((target, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN -> {
                    // Clears a repeat still running from another key before this one takes over
                    // held.
                    cancelRepeat();
                    held = view;
                    heldX = event.getX();
                    heldY = event.getY();
                    view.setPressed(true);
                    heldModifiers = terminal.modifiers();
                    repeat.down(repeatSpeed.interval, () -> {
                        // Each tick ends the repeat once another key is held, the strip is hidden
                        // or unfocused, or the terminal reports the key was not sent.
                        if (held != view || !isShown() || !hasWindowFocus()
                                || !terminal.sendTerminalKey(keyCode, heldModifiers)) cancelRepeat();
                    });
                    return true;
                }
                case MotionEvent.ACTION_MOVE -> {
                    // Checked per axis from the down point; a drift beyond slop in either
                    // direction ends the repeat but the gesture is still consumed.
                    if (Math.abs(event.getX() - heldX) > slop || Math.abs(event.getY() - heldY) > slop) cancelRepeat();
                    return true;
                }
                case MotionEvent.ACTION_UP -> {
                    // Whether to click is read before cancelRepeat, which clears held; the click
                    // also needs repeat.up() to return true.
                    boolean click = held == view && repeat.up();
                    cancelRepeat();
                    if (click) view.performClick();
                    return true;
                }
                // A cancel or a second finger stops the repeat without a click.
                case MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> {
                    cancelRepeat();
                    return true;
                }
            }
            return true;
        });
    }

    void setRepeatSpeed(TerminalRepeat.Speed speed) {
        // An unchanged speed leaves a running repeat alone; a new speed cancels it so the old
        // interval does not carry on.
        if (repeatSpeed == speed) return;
        cancelRepeat();
        repeatSpeed = speed;
    }

    void cancelRepeat() {
        repeat.cancel();
        if (held != null) held.setPressed(false);
        held = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelRepeat();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // repeat is set by a field initializer, which runs only after the superclass constructor,
        // so the null check covers a call made before it is assigned.
        if (visibility != VISIBLE && repeat != null) cancelRepeat();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) cancelRepeat();
    }

    private TextView button(String label, Runnable action) {
        TextView view = new TextView(getContext());
        view.setText(label);
        view.setTextColor(0xffdddddd);
        view.setTextSize(13);
        view.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        view.setGravity(Gravity.CENTER);
        view.setFocusable(false);
        view.setMinWidth(dp(48));
        view.setPadding(dp(8), 0, dp(8), 0);
        view.setOnClickListener(v -> action.run());
        keys.addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return view;
    }

    private void highlight(TextView key, int modifier) {
        // Selected when the modifier's bit is set; with modifiers 5, SHIFT and CTRL show selected
        // and ALT does not.
        key.setSelected((terminal.modifiers() & modifier) != 0);
    }

    public void setAppearance(TerminalAppearance.State appearance) {
        TerminalChrome colors = TerminalChrome.of(appearance);
        setBackgroundColor(colors.bar);
        for (int index = 0; index < keys.getChildCount(); index++) {
            TextView key = (TextView) keys.getChildAt(index);
            // Every child comes from button(), so the cast holds; ^C and ^D keep their own text
            // colors and the rest share one.
            TerminalWidgets.key(key, colors, key == interrupt ? 0xffff8888
                    : key == eof ? 0xffffb16e : 0xffeeeeee);
        }
        highlight(shift, 1); highlight(ctrl, 4);
        highlight(alt, 2);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted = super.onInterceptTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        }
        // Steals the gesture once a move runs farther than slop horizontally and more horizontally
        // than vertically; with slop 8, dx 12 and dy 5 is intercepted, dx 12 and dy 15 is not.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - downX) > slop
                && Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY)) return true;
        // When the scroll view itself intercepts, any running repeat is stopped.
        if (intercepted) cancelRepeat();
        return intercepted;
    }
    /**
     * Converts dp to pixels by screen density; at density 2.75, dp(48) gives 132.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
