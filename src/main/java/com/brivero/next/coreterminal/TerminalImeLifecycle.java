/*
 * Coordinates soft-keyboard work with view attachment, view focus and window focus. Every state
 * change cancels the one reconnect runnable and posts it again when all three hold, so a burst of
 * changes leads to a single reconnect. reconnect restarts input if the session or
 * hardware-keyboard state changed since the last connection. It shows the keyboard only when a
 * show was requested, a session exists and no hardware keyboard is present.
 */
package com.brivero.next.coreterminal;

final class TerminalImeLifecycle {
    private final Host host;
    private boolean attached;
    private boolean focused;
    private boolean windowFocused;
    private boolean session;
    private boolean hardware;
    /**
     * Starts true, so the first reconnect restarts input.
     */
    private boolean restartPending = true;
    private boolean showPending;
    /**
     * One shared instance, so cancel removes the same runnable that post queued.
     */
    private final Runnable reconnect = this::reconnect;

    TerminalImeLifecycle(Host host) {
        this.host = host;
    }

    void attached(boolean value) {
        attached = value;
        schedule();
    }

    void focused(boolean value) {
        focused = value;
        schedule();
    }

    void windowFocused(boolean value) {
        windowFocused = value;
        schedule();
    }

    void sessionChanged(boolean value) {
        session = value;
        restartPending = true;
        schedule();
    }

    void hardwareChanged(boolean value) {
        hardware = value;
        restartPending = true;
        // A hardware keyboard hides the soft keyboard at once and drops any show still waiting.
        if (value) {
            showPending = false;
            host.hideInput();
        }
        schedule();
    }

    void connectionCreated() {
        // Clears the restart flag, so the next reconnect skips restartInput.
        restartPending = false;
    }

    void showKeyboard() {
        showPending = true;
        schedule();
    }

    void hideKeyboard() {
        showPending = false;
        host.hideInput();
    }

    private void schedule() {
        host.cancel(reconnect);
        if (attached && focused && windowFocused) host.post(reconnect);
    }

    private void reconnect() {
        // The conditions are checked again when the posted runnable actually runs.
        if (!attached || !focused || !windowFocused) return;
        if (restartPending) host.restartInput();
        if (showPending && session && !hardware) {
            showPending = false;
            host.showInput();
        }
    }

    interface Host {
        void cancel(Runnable action);
        void post(Runnable action);
        void hideInput();
        void restartInput();
        void showInput();
    }
}
