/*
 * Parses and runs the "advanced", "term landscape" and "hdmi" subcommands, and renders their help
 * as JSON fragments and as plain text. execute checks the three command families in turn and
 * returns a TerminalControl.Result for a match, or null so the caller can try other handlers. The
 * advanced-unlock flag read through landscape.modes() and changed by the "advanced" command
 * decides whether help offers the landscape "on" value and the advanced entry. Each result carries
 * a JSON data string, a text string and the start time passed in.
 */
package com.brivero.next.coreterminal;

import java.io.IOException;
import java.util.List;

final class DisplayCommands {
    private final TerminalLandscape landscape;
    private final HdmiSettings hdmi;
    private final TerminalControl.Messages messages;

    DisplayCommands(TerminalLandscape landscape, HdmiSettings hdmi, TerminalControl.Messages messages) {
        this.landscape = landscape;
        this.hdmi = hdmi;
        this.messages = messages;
    }

    /**
     * Matches only these two- and three-token forms: "help hdmi", "help landscape", "hdmi --help",
     * "help term landscape" and "term landscape --help". Because && binds tighter than ||, each
     * size check guards only its own group of alternatives.
     */
    boolean isHelp(List<String> args) {
        return args.size() == 2 && (args.get(0).equals("help")
                && (args.get(1).equals("hdmi") || args.get(1).equals("landscape"))
                || args.get(0).equals("hdmi") && args.get(1).equals("--help"))
                || args.size() == 3 && (args.get(0).equals("help") && args.get(1).equals("term") && args.get(2).equals("landscape")
                || args.get(0).equals("term") && args.get(1).equals("landscape") && args.get(2).equals("--help"));
    }

    /**
     * Matches exactly "help advanced" or "advanced --help"; any other length or order is not
     * advanced help.
     */
    boolean isAdvancedHelp(List<String> args) {
        return args.size() == 2 && (args.get(0).equals("help") && args.get(1).equals("advanced")
                || args.get(0).equals("advanced") && args.get(1).equals("--help"));
    }

    /**
     * The leading comma lets the caller append this object straight after an earlier element of a
     * JSON array. The listed values mirror the three words accepted by execute.
     */
    String advancedHelpData() {
        return ",{\"name\":\"advanced\",\"key\":" + TerminalControl.quote("application.advanced")
                + ",\"summary\":" + TerminalControl.quote(messages.advancedTitle())
                + ",\"description\":" + TerminalControl.quote(messages.advancedDescription())
                + ",\"usage\":" + TerminalControl.quote("gxm advanced unlock|lock|status [--json]")
                + ",\"default\":false,\"values\":[\"unlock\",\"lock\",\"status\"]}";
    }

    /**
     * Also prints the landscape usage that includes "on", which the basic helpText leaves out, so
     * the full landscape usage appears only when advanced help is shown.
     */
    String advancedHelpText() {
        return "\n" + messages.advancedTitle() + "\n" + messages.advancedDescription() + "\n"
                + "gxm advanced unlock|lock|status [--json]\n"
                + messages.landscapeOverrideDescription() + "\n"
                + "gxm term landscape auto|on|off|status [--json]\n";
    }

    /**
     * Passes false, so the advanced parts appear only if the stored unlock flag is already set.
     */
    String helpData() {
        return helpData(false);
    }

    /**
     * Reads the flag fresh from landscape.modes() on every call rather than caching it.
     */
    boolean advancedUnlocked() {
        return landscape.modes().get().unlocked;
    }

    /**
     * Builds three comma-prefixed objects (landscape, auto-takeover, hdmi status) and appends the
     * advanced object when advanced is true. For example, when locked and includeAdvanced is
     * false, the landscape values are ["auto","off"] and there is no advanced entry. When advanced
     * is true, the values are ["auto","on","off"], and "on" is listed under requires_advanced.
     */
    String helpData(boolean includeAdvanced) {
        boolean advanced = includeAdvanced || landscape.modes().get().unlocked;
        return ",{\"name\":\"term landscape\",\"key\":" + TerminalControl.quote("terminal.landscape") + ",\"summary\":"
                + TerminalControl.quote(messages.landscapeTitle()) + ",\"description\":"
                + TerminalControl.quote(messages.landscapeDescription()) + ",\"usage\":"
                + TerminalControl.quote(advanced
                ? "gxm term landscape auto|on|off|status [--json]"
                : "gxm term landscape auto|off|status [--json]")
                + ",\"default\":\"auto\",\"values\":"
                + (advanced ? "[\"auto\",\"on\",\"off\"],\"requires_advanced\":[\"on\"]" : "[\"auto\",\"off\"]") + "}"
                + ",{\"name\":\"hdmi auto-takeover\",\"key\":" + TerminalControl.quote("hdmi.auto_takeover")
                + ",\"summary\":" + TerminalControl.quote(messages.hdmiTitle())
                + ",\"description\":" + TerminalControl.quote(messages.hdmiDescription())
                + ",\"usage\":" + TerminalControl.quote("gxm hdmi auto-takeover on|off|status [--json]")
                + ",\"default\":true,\"values\":[\"on\",\"off\"]}"
                + ",{\"name\":\"hdmi status\",\"summary\":" + TerminalControl.quote(messages.hdmiTitle())
                + ",\"usage\":\"gxm hdmi status [--json]\"}"
                + (advanced ? advancedHelpData() : "");
    }

    /**
     * Passes false, so the advanced text is added only when the unlock flag is set.
     */
    String helpText() {
        return helpText(false);
    }

    /**
     * The landscape line here always omits "on"; the usage with "on" comes only through
     * advancedHelpText when advanced is true.
     */
    String helpText(boolean includeAdvanced) {
        boolean advanced = includeAdvanced || landscape.modes().get().unlocked;
        return "\n" + messages.landscapeTitle() + "\n" + messages.landscapeDescription() + "\n"
                + "gxm term landscape auto|off|status [--json]\n\n"
                + messages.hdmiTitle() + "\n" + messages.hdmiDescription() + "\n"
                + "gxm hdmi auto-takeover on|off|status [--json]\n"
                + "gxm hdmi status [--json]\n"
                + (advanced ? advancedHelpText() : "");
    }

    /**
     * Token counts are matched exactly, so any extra token still in args, including a --json flag,
     * yields BAD_ARGUMENTS with exit code 2. Other failures use exit code 1 when saving settings
     * fails and 3 when advanced mode is locked.
     */
    TerminalControl.Result execute(List<String> args, long started) {
        if (!args.isEmpty() && args.get(0).equals("advanced")) {
            // Both "advanced" alone and "advanced unlock extra" are rejected here, before any
            // state is read or written.
            if (args.size() != 2) {
                return bad("advanced", "gxm advanced unlock|lock|status [--json]");
            }
            try {
                TerminalModes.State state;
                // "status" only reads the state, while unlock and lock write it; either way, the
                // returned state fills the report.
                switch (args.get(1)) {
                    case "status":
                        state = landscape.modes().get();
                        break;
                    case "unlock":
                        state = landscape.modes().setUnlocked(true);
                        break;
                    case "lock":
                        state = landscape.modes().setUnlocked(false);
                        break;
                    default:
                        return bad("advanced", "gxm advanced unlock|lock|status [--json]");
                }
                // The report also carries the current landscape mode id, so one call shows both
                // the unlock flag and the mode it governs.
                return TerminalControl.success("advanced",
                        "{\"key\":" + TerminalControl.quote("application.advanced")
                                + ",\"unlocked\":" + state.unlocked
                                + ",\"default\":false,\"scope\":\"application\",\"persistent\":true"
                                + ",\"landscape\":" + TerminalControl.quote(state.landscape.id) + "}",
                        "advanced=" + (state.unlocked ? "unlocked" : "locked") + "\n"
                                + messages.advancedState(state.unlocked) + "\n"
                                + "landscape=" + state.landscape.id + "\n", started);
            } catch (IOException ignored) {
                // An IOException from setUnlocked becomes SETTINGS_WRITE_FAILED with exit code 1.
                return TerminalControl.error("advanced", 1, "SETTINGS_WRITE_FAILED",
                        messages.saveFailed(), "gxm advanced unlock|lock|status [--json]", false);
            }
        }
        // Matches on the first two tokens alone, so "term landscape" with a missing or extra word
        // lands here and fails as bad arguments instead of falling through to null.
        if (args.size() >= 2 && args.get(0).equals("term") && args.get(1).equals("landscape")) {
            if (args.size() != 3) {
                return bad("term.landscape", "gxm term landscape auto|on|off|status [--json]");
            }
            try {
                // "status" reads the current mode; any other word goes through Mode.parse and then
                // set. Failures from this try block are mapped by the catch clauses below.
                TerminalLandscape.Mode mode = args.get(2).equals("status")
                        ? landscape.get()
                        : landscape.set(TerminalLandscape.Mode.parse(args.get(2)));
                // The display state is read after any set call, so the dimensions and device flags
                // are reported alongside the mode returned above.
                TerminalLandscape.State state = landscape.state();
                // software_keyboard_allowed is false whenever HDMI is active; otherwise it is true
                // if the mode is ON or no hardware keyboard is attached. For example, with no
                // HDMI, a hardware keyboard and mode AUTO it is false, and switching to ON makes
                // it true.
                return TerminalControl.success("term.landscape", "{\"key\":" + TerminalControl.quote("terminal.landscape")
                                + ",\"mode\":" + TerminalControl.quote(mode.id)
                                + ",\"default\":\"auto\",\"scope\":\"application\",\"persistent\":true,\"advanced_unlocked\":"
                                + landscape.modes().get().unlocked
                                + ",\"software_keyboard_allowed\":" + (!state.hdmi && (mode == TerminalLandscape.Mode.ON || !state.keyboard))
                                + ",\"active\":" + state.active
                                + ",\"hardware_keyboard\":" + state.keyboard
                                + ",\"mouse\":" + state.mouse
                                + ",\"width_px\":" + state.width + ",\"height_px\":" + state.height
                                + ",\"rows\":" + state.rows + ",\"columns\":" + state.columns
                                + ",\"hdmi_active\":" + state.hdmi + "}",
                        "landscape=" + mode.id + "\n" + messages.landscapeState(mode)
                                + "\nhardware_keyboard=" + state.keyboard
                                + "\nmouse=" + state.mouse
                                + "\nactive=" + state.active
                                + "\nwidth_px=" + state.width + "\nheight_px=" + state.height
                                + "\nrows=" + state.rows + "\ncolumns=" + state.columns
                                + "\nhdmi_active=" + state.hdmi + "\n",
                        started);
            } catch (IllegalArgumentException ignored) {
                // An IllegalArgumentException, for instance from Mode.parse given an unknown word,
                // is reported as BAD_ARGUMENTS rather than as a crash.
                return bad("term.landscape", "gxm term landscape auto|on|off|status [--json]");
            } catch (TerminalModes.Locked ignored) {
                // TerminalModes.Locked maps to exit code 3, and the usage field points the user at
                // the unlock command instead of the landscape usage.
                return TerminalControl.error("term.landscape", 3, "ADVANCED_MODE_LOCKED",
                        messages.advancedLocked(), "gxm advanced unlock", false);
            } catch (IOException ignored) {
                return TerminalControl.error("term.landscape", 1, "SETTINGS_WRITE_FAILED",
                        messages.saveFailed(), "gxm term landscape auto|on|off|status [--json]", false);
            }
        }
        // "hdmi status" is handled first; every other hdmi form must be exactly "hdmi
        // auto-takeover <value>".
        if (!args.isEmpty() && args.get(0).equals("hdmi")) {
            if (args.size() == 2 && args.get(1).equals("status")) return status(started);
            // Shape errors report the command as "hdmi", while an unknown value below reports
            // "hdmi.auto-takeover".
            if (args.size() != 3 || !args.get(1).equals("auto-takeover")) {
                return bad("hdmi", "gxm hdmi auto-takeover on|off|status [--json]");
            }
            try {
                boolean enabled;
                switch (args.get(2)) {
                    case "on":
                        // The boolean returned by set is what gets reported as enabled.
                        enabled = hdmi.set(true);
                        break;
                    case "off":
                        enabled = hdmi.set(false);
                        break;
                    case "status":
                        enabled = hdmi.enabled();
                        break;
                    default:
                        return bad("hdmi.auto-takeover", "gxm hdmi auto-takeover on|off|status [--json]");
                }
                return TerminalControl.success("hdmi.auto-takeover",
                        "{\"key\":" + TerminalControl.quote("hdmi.auto_takeover") + ",\"enabled\":" + enabled
                                + ",\"default\":true,\"scope\":\"application\",\"persistent\":true}",
                        "auto_takeover=" + (enabled ? "on" : "off") + "\n" + messages.hdmiState(enabled) + "\n",
                        started);
            } catch (IOException ignored) {
                return TerminalControl.error("hdmi.auto-takeover", 1, "SETTINGS_WRITE_FAILED",
                        messages.saveFailed(), "gxm hdmi auto-takeover on|off|status [--json]", false);
            }
        }
        // null means the arguments belong to none of these command families.
        return null;
    }

    /**
     * Combines one hdmi.state() snapshot with the current auto-takeover flag and capability
     * string. The cold_wake field is always the same fixed value.
     */
    private TerminalControl.Result status(long started) {
        HdmiSettings.State state = hdmi.state();
        String data = "{\"auto_takeover\":" + hdmi.enabled()
                + ",\"phase\":" + TerminalControl.quote(state.phase)
                + ",\"display\":" + TerminalControl.quote(state.display)
                + ",\"protection\":" + TerminalControl.quote(state.protection)
                + ",\"evidence\":" + TerminalControl.quote(state.evidence)
                + ",\"last_event\":" + TerminalControl.quote(state.lastEvent)
                + ",\"rows\":" + state.rows + ",\"columns\":" + state.columns
                + ",\"hdmi_capable\":" + TerminalControl.quote(hdmi.capable())
                + ",\"cold_wake\":\"not_possible_after_force_stop\"}";
        String text = "auto_takeover=" + (hdmi.enabled() ? "on" : "off")
                + "\nphase=" + state.phase
                + "\ndisplay=" + state.display
                + "\nprotection=" + state.protection
                + "\nevidence=" + state.evidence
                + "\nlast_event=" + state.lastEvent
                + "\nrows=" + state.rows
                + "\ncolumns=" + state.columns
                + "\nhdmi_capable=" + hdmi.capable() + "\n";
        return TerminalControl.success("hdmi.status", data, text, started);
    }

    /**
     * Every argument error shares exit code 2 and BAD_ARGUMENTS; only the command name and the
     * usage line differ.
     */
    private TerminalControl.Result bad(String command, String usage) {
        return TerminalControl.error(command, 2, "BAD_ARGUMENTS", messages.invalidArguments(),
                usage, false);
    }
}
