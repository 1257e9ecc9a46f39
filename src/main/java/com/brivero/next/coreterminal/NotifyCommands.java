/*
 * Parses and runs the notify command. It resolves a notification kind or alias, collects an
 * optional title and text, and hands them to an injected Notifier. It can also report whether
 * notifications are enabled, along with each kind's sound. execute returns null for commands it
 * does not own, so another handler can try them. Results, errors and help are built as both JSON
 * and plain text through TerminalControl.
 */
package com.brivero.next.coreterminal;

import java.util.ArrayList;
import java.util.List;

final class NotifyCommands {
    interface Notifier {
        boolean enabled(); boolean notify(String kind, String title, String body);
    }

    static final String[] KINDS = {"decision_needed", "done", "error", "attention"};
    private final Notifier notifier; private final TerminalControl.Messages messages;

    NotifyCommands(Notifier notifier, TerminalControl.Messages messages) {
        this.notifier = notifier; this.messages = messages;
    }

    /** Maps a kind or its alias to the canonical kind, or null when unknown. */
    static String kind(String value) {
        switch (value) {
            case "decision_needed": case "done": case "error": case "attention": return value;
            // The aliases alert, warn and ok stand for decision_needed, error and attention.
            case "alert": return "decision_needed"; case "warn": return "error"; case "ok": return "attention";
            default: return null;
        }
    }

    static String sound(String value) {
        switch (value) {
            case "decision_needed": return "brivero_ai_alert";
            // Any kind other than the first three, attention included, gets the ok sound.
            case "done": return "brivero_ai_done"; case "error": return "brivero_ai_warn"; default: return "brivero_ai_ok";
        }
    }

    static final String USAGE = "gxm notify decision_needed|done|error|attention [--title TITLE] [TEXT…] [--json]\n"
            + "gxm notify status|sounds [--json]";

    /**
     * Only the exact forms "help notify" and "notify --help" count as help.
     */
    boolean isHelp(List<String> args) { return args.size() == 2 && (args.get(0).equals("help") && args.get(1).equals("notify") || args.get(0).equals("notify") && args.get(1).equals("--help")); }

    /**
     * The leading comma lets this entry be appended after another one inside a JSON array.
     */
    String helpData() { return ",{\"name\":\"notify\",\"summary\":" + TerminalControl.quote(messages.notifyTitle()) + ",\"description\":" + TerminalControl.quote(messages.notifyDescription()) + ",\"usage\":" + TerminalControl.quote(USAGE) + ",\"kinds\":" + kindsJson() + "}"; }

    String helpText() { return "\n" + messages.notifyTitle() + "\n" + messages.notifyDescription() + "\n" + USAGE + "\n"; }

    private String kindsJson() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < KINDS.length; i++) out.append(i > 0 ? "," : "").append("{\"kind\":").append(TerminalControl.quote(KINDS[i])).append(",\"sound\":").append(TerminalControl.quote(sound(KINDS[i]))).append(",\"description\":").append(TerminalControl.quote(messages.notifyKind(KINDS[i]))).append('}');
        return out.append(']').toString();
    }

    TerminalControl.Result execute(List<String> args, long started) {
        if (args.isEmpty() || !args.get(0).equals("notify")) return null;
        if (args.size() < 2) return bad(); String verb = args.get(1);
        if (verb.equals("status") || verb.equals("sounds")) {
            // status and sounds take no further arguments and report the same data.
            if (args.size() != 2) return bad();
            boolean enabled = notifier.enabled(); return TerminalControl.success("notify." + verb, "{\"enabled\":" + enabled + ",\"kinds\":" + kindsJson() + "}", "enabled=" + (enabled ? "yes" : "no") + "\n" + kindsText(), started);
        }
        String kind = kind(verb); if (kind == null) return bad();
        String title = null; List<String> words = new ArrayList<>();
        for (int i = 2; i < args.size(); i++) {
            // --title consumes the next argument, and the last one wins. A trailing --title with
            // no value, or any other -- option, fails as bad arguments. Everything else joins the
            // text with single spaces.
            if (args.get(i).equals("--title") && i + 1 < args.size()) title = args.get(++i);
            else if (args.get(i).startsWith("--")) return bad();
            else words.add(args.get(i));
        }
        String text = String.join(" ", words);
        // An absent or empty title falls back to the localized description of the kind.
        if (title == null || title.isEmpty()) title = messages.notifyKind(kind);
        // Arguments are checked before the enabled state, so bad input gets status 2 even when
        // notifications are off (status 3). Only a failed delivery (status 1) is marked retryable.
        if (!notifier.enabled()) return error(3, "NOTIFICATIONS_DISABLED", messages.notifyDisabled(), false);
        if (!notifier.notify(kind, title, text)) return error(1, "NOTIFY_FAILED", messages.saveFailed(), true);
        return TerminalControl.success("notify", "{\"kind\":" + q(kind) + ",\"sound\":" + q(sound(kind)) + ",\"title\":" + q(title) + ",\"text\":" + q(text) + "}", "notified=" + kind + "\nsound=" + sound(kind) + "\n", started);
    }

    private String kindsText() {
        StringBuilder out = new StringBuilder();
        for (String kind : KINDS) out.append(kind).append(" — ").append(messages.notifyKind(kind)).append(" (").append(sound(kind)).append(")\n");
        return out.toString();
    }

    private TerminalControl.Result bad() { return error(2, "BAD_ARGUMENTS", messages.invalidArguments(), false); }
    private TerminalControl.Result error(int status, String code, String message, boolean retryable) { return TerminalControl.error("notify", status, code, message, USAGE, retryable); }
    private static String q(String value) { return TerminalControl.quote(value); }
}
