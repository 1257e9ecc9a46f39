package com.brivero.next.coreterminal;

import com.brivero.next.usbwriter.UsbWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Types the guided USB install command into a shell that waits at the
 * Brivero $ prompt: the last wizard shell if it is idle, else the newest
 * shell if it is still blank, else a newly created one. It knows nothing
 * of Android; the host supplies the service, geometry, selection and
 * notices.
 */
final class UsbPromptLauncher {

    /**
     * Rows or columns below 1 mean the geometry is not known yet; notify is never called with 0.
     */
    interface Host {
        TerminalService service();
        int rows();
        int columns();
        void select(String sessionId);
        void notify(int resId);
    }

    /**
     * The pick timeout runs from the request until a shell is chosen. The prompt timeout runs from
     * choosing a shell until typing.
     */
    private static final long PICK_TIMEOUT_MS = 90_000;
    private static final long PROMPT_TIMEOUT_MS = 20_000;

    private final Host host;

    // null when no particular device is targeted
    private Integer deviceId;
    private boolean automatic;
    /**
     * Zero means no request is pending.
     */
    private long requested;
    private String targetId;
    private long targeted;

    UsbPromptLauncher(Host host) {
        this.host = host;
    }

    void request(Integer deviceId, boolean automatic) {
        this.deviceId = deviceId;
        this.automatic = automatic;
        requested = System.currentTimeMillis();
        // A new request always picks its shell again.
        targetId = null;
    }

    boolean pending() {
        return requested != 0;
    }

    void clear() {
        requested = 0;
        targetId = null;
    }

    /**
     * Called repeatedly. Each call advances the pending request by at most one step and returns at
     * once when none is pending.
     */
    void tick() {
        TerminalService terminalService = host.service();
        TerminalRegistry registry = terminalService == null
                ? null : terminalService.registry();
        if (requested == 0) {
            return;
        }
        long now = System.currentTimeMillis();
        UsbWriter usb = terminalService == null ? null : terminalService.usb();
        // Wait for the service and the host geometry; give up after the
        // pick timeout.
        if (registry == null || usb == null || host.rows() < 1 || host.columns() < 1) {
            if (now - requested > PICK_TIMEOUT_MS) {
                drop(R.string.terminal_usb_prompt_failed);
            }
            return;
        }
        if (targetId == null) {
            // never type while a wizard run is active
            if (usb.wizardActive()) {
                // An automatic request is dropped silently; a manual one tells the user the wizard
                // is busy.
                drop(automatic ? 0 : R.string.terminal_usb_wizard_busy);
                return;
            }
            // re-read the setting: disabling it stops an automatic prompt
            // before any text is typed
            if (automatic && !usb.autoPrompt()) {
                clear();
                return;
            }
            // An automatic request for a device that is no longer connected ends without a notice.
            if (automatic && deviceId != null && !usb.deviceConnected(deviceId)) {
                clear();
                return;
            }
            // prefer the last wizard shell if idle at the prompt, then the
            // newest shell if reusable, else open a new one
            List<TerminalRegistry.Entry> entries = registry.entries();
            TerminalRegistry.Entry active = entries.isEmpty() ? null
                    : entries.get(entries.size() - 1);
            TerminalRegistry.Entry wizardHome = usb.lastWizardSession() == null
                    ? null : registry.get(usb.lastWizardSession());
            if (wizardHome != null && idleAtPrompt(wizardHome.session)) {
                targetId = wizardHome.id;
            } else if (active != null && reusable(active.session)) {
                targetId = active.id;
            } else {
                try {
                    terminalService.addSession(host.rows(), host.columns());
                } catch (IOException | RuntimeException launchFailure) {
                    drop(R.string.terminal_usb_prompt_failed);
                    return;
                }
                // The newly added session is taken to be the registry's active entry.
                active = registry.active();
                if (active == null) {
                    drop(R.string.terminal_usb_prompt_failed);
                    return;
                }
                targetId = active.id;
            }
            targeted = now;
            host.select(targetId);
        }
        TerminalRegistry.Entry target = registry.get(targetId);
        if (target == null || TerminalService.isFinished(target.session)) {
            drop(R.string.terminal_usb_prompt_failed);
            return;
        }
        TerminalSession.Frame frame = target.session.latestFrame();
        // type only into an untouched shell showing just the prompt, or into
        // the last wizard shell once it is back at the prompt
        boolean wizardHomeReady = frame != null
                && targetId.equals(usb.lastWizardSession())
                && promptIdle(frame);
        // The wizard shell may still show earlier output, so for it the last row being the prompt
        // is enough. Any other shell must show nothing but the prompt, and typed input blocks
        // both.
        if (frame == null || target.session.hasUserInput()
                || (!freshPrompt(frame) && !wizardHomeReady)) {
            // give up if the shell never reaches the prompt
            if (now - targeted > PROMPT_TIMEOUT_MS) {
                drop(R.string.terminal_usb_prompt_failed);
            }
            return;
        }
        // either outcome ends this request
        if (!target.session.inject(command(deviceId, automatic))) {
            drop(R.string.terminal_usb_prompt_failed);
        } else {
            clear();
        }
    }

    /**
     * Ends the request; a message of 0 means no notice.
     */
    private void drop(int message) {
        clear();
        if (message != 0) {
            host.notify(message);
        }
    }

    /** A shell may be reused only if it is live, nobody typed into it and
     *  its normal screen is blank or shows just the prompt. */
    static boolean reusable(TerminalSession session) {
        if (session == null || TerminalService.isFinished(session) || session.hasUserInput()) {
            return false;
        }
        TerminalSession.Frame frame = session.latestFrame();
        // A blank screen counts as reusable, but tick still waits for the prompt before typing.
        return frame != null
                && frame.cells != null
                && frame.terminal != null
                && !frame.terminal.alternateScreen
                && (frame.cells.usedRows() == 0 || freshPrompt(frame));
    }

    /** True when the only non-blank row on the normal screen is the
     *  Brivero $ prompt. */
    static boolean freshPrompt(TerminalSession.Frame frame) {
        if (frame.cells == null || frame.terminal == null
                || frame.terminal.alternateScreen) {
            return false;
        }
        ArrayList<String> rows = new ArrayList<>(frame.cells.usedRows());
        for (int y = 0; y < frame.cells.usedRows(); y++) {
            rows.add(HistoryExport.text(frame.cells, y));
        }
        return freshPromptRows(rows, false);
    }

    /**
     * Null rows count as blank. Example: ["", "Brivero $ ", ""] gives true, while ["Brivero $",
     * "Brivero $"] or an empty list gives false.
     */
    static boolean freshPromptRows(List<String> logicalRows,
                                   boolean alternateScreen) {
        if (alternateScreen) {
            return false;
        }
        String meaningful = null;
        for (String text : logicalRows) {
            if (text == null || text.trim().isEmpty()) {
                continue;
            }
            if (meaningful != null) {
                return false;
            }
            meaningful = text;
        }
        return meaningful != null && meaningful.trim().equals("Brivero $");
    }

    /** True when the shell is live, untouched and its last non-blank row is
     *  the prompt. */
    static boolean idleAtPrompt(TerminalSession session) {
        if (session == null || TerminalService.isFinished(session)
                || session.hasUserInput()) {
            return false;
        }
        TerminalSession.Frame frame = session.latestFrame();
        return frame != null && promptIdle(frame);
    }

    /** True when the last non-blank row of the normal screen is the prompt. */
    static boolean promptIdle(TerminalSession.Frame frame) {
        if (frame.cells == null || frame.terminal == null
                || frame.terminal.alternateScreen) {
            return false;
        }
        ArrayList<String> rows = new ArrayList<>(frame.cells.usedRows());
        for (int y = 0; y < frame.cells.usedRows(); y++) {
            rows.add(HistoryExport.text(frame.cells, y));
        }
        return promptIdleRows(rows);
    }

    /**
     * Decides on the first non-blank row from the bottom. Example: ["ls", "out", "Brivero $"] gives
     * true, and an empty list gives false.
     */
    static boolean promptIdleRows(List<String> logicalRows) {
        for (int index = logicalRows.size() - 1; index >= 0; index--) {
            String row = logicalRows.get(index);
            if (row == null || row.trim().isEmpty()) {
                continue;
            }
            return row.trim().equals("Brivero $");
        }
        return false;
    }

    /** The line typed into the shell. */
    static String command(Integer deviceId, boolean automatic) {
        // Example: device 3 with automatic gives "brivero-usb-install --auto --device 3" plus the
        // newline that submits it. A negative device is left out.
        StringBuilder tokens = new StringBuilder(64)
                .append("brivero-usb-install");
        if (automatic) {
            tokens.append(" --auto");
        }
        if (deviceId != null && deviceId >= 0) {
            tokens.append(" --device ").append(deviceId);
        }
        return tokens.append('\n').toString();
    }
}
