/*
 * Handles one control request already split into arguments. It checks the argument count for each
 * verb and looks the session ID up in TerminalRegistry. It then performs the action and returns a
 * TerminalControl result carrying both JSON data and plain text. Bad arguments exit with 2,
 * session errors with 3, and a failed start with 1. The caller session is threaded through so list
 * and json can mark it and end and close can refuse it.
 */
package com.brivero.next.coreterminal;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Implements `gxm session`: the sessions panel's actions (list, new, open, rename, preview, hide,
 * end, close) over the registry. execute returns null for anything else.
 */
final class SessionCommands {
    /**
     * Shared by the help output and by every error's hint, so it must list each verb execute
     * accepts.
     */
    static final String USAGE = "gxm session list|new [--json]\n"
            + "gxm session open|preview|hide|end|close ID [--json]\n"
            + "gxm session rename ID NAME [--json]";

    private final TerminalRegistry registry;
    private final TerminalControl.Messages messages;

    SessionCommands(TerminalRegistry registry, TerminalControl.Messages messages) {
        this.registry = registry;
        this.messages = messages;
    }

    /** starting, running, exited, failed or closed; each has a terminal_session_ string. */
    static String phase(TerminalRegistry.Entry entry) {
        // Locale.ROOT keeps the lowercased name the same on every device locale.
        return entry.session.phase().name().toLowerCase(Locale.ROOT);
    }

    /**
     * The used rows of the session's latest screen as text, trailing blanks dropped; empty before
     * the first frame.
     */
    static String preview(TerminalSession session) {
        TerminalSession.Frame frame = session.latestFrame();
        // A session with no frame yet, or a frame without cells, previews as an empty string.
        if (frame == null || frame.cells == null) return "";
        // Only usedRows are copied, so a 24-row screen with 3 rows in use yields 3 lines.
        VTermCells[] lines = new VTermCells[frame.cells.usedRows()];
        for (int row = 0; row < lines.length; row++) lines[row] = frame.cells.row(row);
        TerminalText text = new TerminalText(lines, false);
        return text.copy(0, text.text.length());
    }

    /** Begins with a comma so it can be appended after another help entry. */
    String helpData() {
        return ",{\"name\":\"session\",\"summary\":" + q(messages.sessionsTitle()) + ",\"usage\":" + q(USAGE)
                + ",\"verbs\":[\"list\",\"new\",\"open\",\"rename\",\"preview\",\"hide\",\"end\",\"close\"]}";
    }

    String helpText() { return "\n" + messages.sessionsTitle() + "\n" + USAGE + "\n"; }

    /** caller is the session whose control folder the request came through, or null for the root. */
    TerminalControl.Result execute(List<String> args, TerminalSession caller, long started) {
        // Help matches only these two exact lists; "session help" falls through to the verb switch
        // and is reported as bad arguments.
        if (args.equals(Arrays.asList("help", "session")) || args.equals(Arrays.asList("session", "--help")))
            // helpData starts with a comma, and substring(1) drops it for this one-entry list.
            return TerminalControl.success("help", "{\"commands\":[" + helpData().substring(1) + "]}",
                    helpText(), started);
        // Null tells the caller that this request is not a session command, so another handler can
        // take it.
        if (args.isEmpty() || !args.get(0).equals("session")) return null;
        if (args.size() < 2) return bad("session");
        String verb = args.get(1);
        String cmd = "session." + verb;
        switch (verb) {
            // list and new take no ID, so any extra argument counts as BAD_ARGUMENTS under that
            // verb's cmd name.
            case "list": return args.size() == 2 ? list(caller, started) : bad(cmd);
            case "new": return args.size() == 2 ? create(caller, started) : bad(cmd);
            case "rename": if (args.size() != 4) return bad(cmd); break;
            case "open": case "preview": case "hide": case "end": case "close":
                if (args.size() != 3) return bad(cmd);
                break;
            // An unknown verb is reported under plain "session", not under "session.<verb>".
            default: return bad("session");
        }
        // Verbs that reach this point were checked to have at least three arguments, so index 2
        // exists.
        String id = args.get(2);
        TerminalRegistry.Entry entry = registry.get(id);
        if (entry == null) return error(cmd, "SESSION_NOT_FOUND");
        switch (verb) {
            case "open":
                // The entry was found above, but it may be gone by the time of select, rename or
                // detach, so each of these calls reports SESSION_NOT_FOUND again on false.
                if (!registry.select(id)) return error(cmd, "SESSION_NOT_FOUND");
                break;
            case "rename":
                try {
                    if (!registry.rename(id, args.get(3))) return error(cmd, "SESSION_NOT_FOUND");
                } catch (IllegalArgumentException invalid) { return bad(cmd); }
                break;
            case "preview":
                // Preview changes no state and returns at once, so it skips the final lookup.
                String text = preview(entry.session);
                return TerminalControl.success(cmd, "{\"id\":" + q(id) + ",\"text\":" + q(text) + "}",
                        text + "\n", started);
            case "hide":
                if (!registry.detach(id)) return error(cmd, "SESSION_NOT_FOUND");
                break;
            case "end":
            case "close":
                // A session may not end or close itself: its own request would die with it.
                if (caller != null && caller.id().equals(id)) return error(cmd, "CANNOT_STOP_CALLER");
                // end only closes the session and keeps its entry, so the final lookup still finds
                // it and reports its phase. close removes the entry, and the reply becomes
                // closed:true.
                if (verb.equals("end")) entry.session.close();
                // remove refuses the last entry; a session that is gone by now is not found.
                else if (!registry.remove(id)) return registry.get(id) == null
                        ? error(cmd, "SESSION_NOT_FOUND") : TerminalControl.error(cmd, 3,
                        "LAST_SESSION", messages.sessionError("LAST_SESSION"), USAGE, false);
                break;
        }
        // The entry is read again after the action so the reply shows the state the action
        // produced.
        TerminalRegistry.Entry now = registry.get(id);
        return TerminalControl.success(cmd, now == null ? "{\"id\":" + q(id) + ",\"closed\":true}"
                : json(now, caller), verb + "=" + id + "\n", started);
    }

    private TerminalControl.Result list(TerminalSession caller, long started) {
        StringBuilder data = new StringBuilder("{\"sessions\":["), text = new StringBuilder();
        for (TerminalRegistry.Entry entry : registry.entries()) {
            // Every text line ends with a newline, so a non-empty text means an entry has already
            // been written and a comma is needed.
            if (text.length() > 0) data.append(',');
            data.append(json(entry, caller));
            // Produces lines such as "2 ID running active caller NAME", where each marker appears
            // only when it applies.
            text.append(registry.number(entry.id)).append(' ').append(entry.id).append(' ')
                    .append(phase(entry)).append(entry.attached ? "" : " hidden")
                    .append(entry == registry.active() ? " active" : "")
                    .append(entry.session == caller ? " caller" : "")
                    .append(entry.customName.isEmpty() ? "" : " " + entry.customName).append('\n');
        }
        return TerminalControl.success("session.list", data.append("]}").toString(), text.toString(), started);
    }

    /**
     * The new session takes the size of the caller's screen, else of the active one's, and becomes
     * the active session as in the tab strip.
     */
    private TerminalControl.Result create(TerminalSession caller, long started) {
        TerminalSession.Frame frame = caller != null ? caller.latestFrame()
                : registry.active() != null ? registry.active().session.latestFrame() : null;
        // When no frame is found, the size falls back to 24 rows by 80 columns.
        int rows = frame == null || frame.cells == null ? 24 : frame.cells.rows;
        int columns = frame == null || frame.cells == null ? 80 : frame.cells.columns;
        try {
            TerminalRegistry.Entry entry = registry.add(rows, columns);
            return TerminalControl.success("session.new", json(entry, caller), "new=" + entry.id + "\n", started);
        } catch (IOException | RuntimeException failure) {
            return TerminalControl.error("session.new", 1, "SESSION_START_FAILED",
                    messages.sessionError("SESSION_START_FAILED"), USAGE, true);
        }
    }

    private String json(TerminalRegistry.Entry entry, TerminalSession caller) {
        return "{\"id\":" + q(entry.id) + ",\"number\":" + registry.number(entry.id) + ",\"name\":"
                + q(entry.customName) + ",\"phase\":" + q(phase(entry)) + ",\"attached\":" + entry.attached
                + ",\"active\":" + (entry == registry.active()) + ",\"caller\":" + (entry.session == caller) + "}";
    }

    private TerminalControl.Result error(String cmd, String code) {
        // Session errors point the user to "gxm session list" to find a valid ID.
        return TerminalControl.error(cmd, 3, code, messages.sessionError(code), "gxm session list", false);
    }

    private TerminalControl.Result bad(String cmd) {
        return TerminalControl.error(cmd, 2, "BAD_ARGUMENTS", messages.invalidArguments(), USAGE, false);
    }

    private static String q(String value) { return TerminalControl.quote(value); }
}
