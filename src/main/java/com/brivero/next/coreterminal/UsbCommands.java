/*
 * Turns `gxm usb` command tokens into results for the USB image writer and, when one is installed,
 * the PC tools owner. `execute` checks for the `usb` prefix and sends `tools` to `tools()` only
 * while a tools owner is set. It handles `auto-prompt` itself and parses the remaining verbs
 * through `Options` before `status`, `write` or `wizard`. `status()` builds its report from the
 * writer's state, letting explicit options override what the state holds. `helpData` and
 * `helpText` describe the same commands as JSON and as plain text, and each adds the tools entry
 * only while `tools` is non-null.
 */
package com.brivero.next.coreterminal;

import com.brivero.next.usbwriter.PcToolsBundle;
import com.brivero.next.usbwriter.PcToolsJobOwner;
import com.brivero.next.usbwriter.UsbJobOwner;
import com.brivero.next.usbwriter.UsbWriteState;
import com.brivero.next.usbwriter.WriteFailure;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@code gxm usb ...} commands: auto-prompt setting, status, image
 * writing, the internal wizard verb and, when installed, the PC tools.
 */
final class UsbCommands {

    /**
     * These usage strings appear in the help output and are also passed as the usage field of
     * error results.
     */
    static final String STATUS_USAGE = "gxm usb status [--device ID] [--manifest URL] [--json]";
    static final String AUTO_USAGE = "gxm usb auto-prompt on|off|status [--json]";
    static final String WRITE_USAGE = "gxm usb write start [--device ID] [--manifest URL] [--resume] [--json]\n"
            + "gxm usb write cancel [--json]";
    static final String TOOLS_USAGE = "gxm usb tools open|start [--base HTTPS_URL/] [--json]\n"
            + "gxm usb tools status|cancel [--json]";

    private final UsbJobOwner writer;
    private final TerminalControl.Messages messages;

    /** Null while no PC tools owner is set; the verb then leaves the help
     *  catalogue entirely. */
    private PcToolsJobOwner tools;

    /**
     * A null owner removes the tools verb again. `execute`, `helpData` and `helpText` read this
     * field on every call, so a change takes effect from the next call.
     */
    void setTools(PcToolsJobOwner owner) {
        tools = owner;
    }

    UsbCommands(UsbJobOwner writer, TerminalControl.Messages messages) {
        this.writer = writer;
        this.messages = messages;
    }

    /** Exactly "help usb" or "usb --help". */
    boolean isHelp(List<String> tokens) {
        return tokens.size() == 2
                && ((tokens.get(0).equals("help") && tokens.get(1).equals("usb"))
                || (tokens.get(0).equals("usb") && tokens.get(1).equals("--help")));
    }

    /**
     * The fragment starts with a comma and has no enclosing brackets, so it only forms valid JSON
     * when appended after an earlier object inside an array.
     */
    String helpData() {
        return ",{\"name\":\"usb auto-prompt\",\"key\":"
                + TerminalControl.quote("usb.auto_prompt")
                + ",\"summary\":" + TerminalControl.quote(messages.usbAutoTitle())
                + ",\"description\":" + TerminalControl.quote(messages.usbAutoDescription())
                + ",\"usage\":" + TerminalControl.quote(AUTO_USAGE)
                + ",\"default\":true,\"values\":[\"on\",\"off\"]},"
                + "{\"name\":\"usb status\",\"summary\":"
                + TerminalControl.quote(messages.usbTitle())
                + ",\"description\":" + TerminalControl.quote(messages.usbDescription())
                + ",\"usage\":" + TerminalControl.quote(STATUS_USAGE)
                + "},{\"name\":\"usb write\",\"summary\":"
                + TerminalControl.quote(messages.usbTitle())
                + ",\"description\":" + TerminalControl.quote(messages.usbWriteDescription())
                + ",\"usage\":" + TerminalControl.quote(WRITE_USAGE)
                + ",\"default_manifest\":"
                + TerminalControl.quote(UsbJobOwner.DEFAULT_MANIFEST_URL)
                + "},{\"name\":\"brivero-usb-install\",\"summary\":"
                + TerminalControl.quote(messages.usbRunTitle())
                + ",\"description\":"
                + TerminalControl.quote(messages.usbRunDescription())
                + ",\"usage\":" + TerminalControl.quote("brivero-usb-install [--auto] [--device ID] [--manifest URL]") + "}"
                + (tools == null ? "" : ",{\"name\":\"usb tools\",\"summary\":"
                + TerminalControl.quote(messages.usbToolsTitle())
                + ",\"usage\":" + TerminalControl.quote(TOOLS_USAGE) + "}");
    }

    /**
     * Mirrors `helpData` in the same order, with a blank line before each group.
     */
    String helpText() {
        return "\n" + messages.usbAutoTitle() + "\n"
                + messages.usbAutoDescription() + "\n"
                + AUTO_USAGE + "\n"
                + "\n" + messages.usbTitle() + "\n"
                + messages.usbDescription() + "\n"
                + STATUS_USAGE + "\n" + WRITE_USAGE + "\n"
                + "\n" + messages.usbRunTitle() + "\n"
                + messages.usbRunDescription() + "\n"
                + "brivero-usb-install [--auto] [--device ID] [--manifest URL]" + "\n"
                + (tools == null ? "" : "\n" + messages.usbToolsTitle()
                + "\n" + TOOLS_USAGE + "\n");
    }

    /** @return a Result for usb commands, or null (not ours) */
    TerminalControl.Result execute(List<String> tokens, TerminalSession sourceSession,
                                   long started) {
        // Returning null lets the caller try other handlers; for example `["usb"]` alone or
        // `["help","usb"]` yields null.
        if (tokens.size() < 2 || !tokens.get(0).equals("usb")) {
            return null;
        }
        String verb = tokens.get(1);
        // tools is routed only while a PC tools owner is installed
        if (verb.equals("tools") && tools != null) {
            return tools(tokens, started);
        }
        // Any IOException raised in this block becomes SETTINGS_WRITE_FAILED with the auto-prompt
        // usage, whichever verb raised it.
        try {
            if (verb.equals("auto-prompt")) {
                // Exactly one word must follow the verb, because flags are not parsed for this
                // verb.
                if (tokens.size() != 3) {
                    return bad("usb.auto-prompt", AUTO_USAGE);
                }
                final boolean enabled;
                // For `on` and `off`, the reply reports the value returned by `setAutoPrompt`
                // rather than the requested one.
                switch (tokens.get(2)) {
                    case "on": enabled = writer.setAutoPrompt(true); break;
                    case "off": enabled = writer.setAutoPrompt(false); break;
                    case "status": enabled = writer.autoPrompt(); break;
                    default: return bad("usb.auto-prompt", AUTO_USAGE);
                }
                return TerminalControl.success("usb.auto-prompt",
                        "{\"key\":" + TerminalControl.quote("usb.auto_prompt")
                                + ",\"enabled\":" + enabled
                                + ",\"default\":true,\"scope\":\"application\",\"persistent\":true}",
                        "auto_prompt=" + (enabled ? "on" : "off") + "\n"
                                + messages.usbAutoState(enabled) + "\n", started);
            }

            // Parsing starts after the verb. A null result means a malformed or unknown flag.
            Options options = Options.parse(tokens, 2);
            if (options == null) {
                // Only `write` gets its own usage; `status`, `wizard` and any unknown verb fall
                // back to the status usage.
                return bad("usb." + verb,
                        verb.equals("write") ? WRITE_USAGE : STATUS_USAGE);
            }
            if (verb.equals("status")) {
                // `status` accepts flags only; any positional word, such as `usb status now`, is
                // rejected.
                if (!options.rest.isEmpty()) {
                    return bad("usb.status", STATUS_USAGE);
                }
                return status("usb.status", options, started);
            }
            if (verb.equals("write")) {
                // exactly start | cancel
                if (options.rest.size() != 1) {
                    return bad("usb.write", WRITE_USAGE);
                }
                if (options.rest.get(0).equals("start")) {
                    try {
                        writer.start(options.device, options.manifest, options.resume);
                    } catch (WriteFailure failure) {
                        // Maps the failure code to a status: BUSY gives 4, USB_DEVICE_MISSING
                        // gives 3, MANIFEST_INVALID gives 2, and any other code gives 1.
                        // Retryability comes from the failure itself.
                        int status = "BUSY".equals(failure.code) ? 4
                                : "USB_DEVICE_MISSING".equals(failure.code) ? 3
                                : "MANIFEST_INVALID".equals(failure.code) ? 2 : 1;
                        return TerminalControl.error("usb.write", status, failure.code,
                                messages.usbError(failure.code), STATUS_USAGE,
                                failure.retryable());
                    }
                    // A successful start reports the state using the same options, so an explicit
                    // device or manifest is reflected in the report.
                    return status("usb.write", options, started);
                }
                // `cancel` takes no flags. Adding `--resume`, `--device` or `--manifest` falls
                // through to the bad-arguments reply.
                if (options.rest.get(0).equals("cancel")
                        && !options.resume
                        && options.device == null
                        && options.manifest == null) {
                    // A false result from `cancel` is reported as NOT_RUNNING with status 1.
                    boolean cancelled = writer.cancel();
                    if (!cancelled) {
                        return TerminalControl.error("usb.write", 1,
                                "NOT_RUNNING", messages.usbNotRunning(),
                                STATUS_USAGE, false);
                    }
                    return status("usb.write", options, started);
                }
                return bad("usb.write", WRITE_USAGE);
            }
            // The options were already parsed without error to get here. The raw token count is
            // still checked, so any flag after the wizard action is rejected.
            if (verb.equals("wizard")) {
                // internal verb for the guided wizard: begin | ping | end
                if (tokens.size() != 3) {
                    return bad("usb.wizard", "brivero-usb-install [--auto] [--device ID] [--manifest URL]");
                }
                // The wizard is tied to the calling session's id, so a call without a session
                // cannot take part.
                if (sourceSession == null) {
                    return TerminalControl.error("usb.wizard", 1, "NO_SESSION",
                            messages.invalidArguments(), "brivero-usb-install [--auto] [--device ID] [--manifest URL]", false);
                }
                String sessionId = sourceSession.id();
                final boolean ok;
                // A false result from `begin` or `ping` is reported below as BUSY with status 4,
                // marked retryable.
                switch (tokens.get(2)) {
                    case "begin": ok = writer.wizardBegin(sessionId); break;
                    case "ping": ok = writer.wizardPing(sessionId); break;
                    // `end` always counts as success. It also calls `resetUserInput` on the
                    // calling session after `wizardEnd`.
                    case "end":
                        writer.wizardEnd(sessionId);
                        sourceSession.resetUserInput();
                        ok = true;
                        break;
                    default: return bad("usb.wizard", "brivero-usb-install [--auto] [--device ID] [--manifest URL]");
                }
                if (!ok) {
                    return TerminalControl.error("usb.wizard", 4, "BUSY",
                            messages.usbError("BUSY"), "brivero-usb-install [--auto] [--device ID] [--manifest URL]", true);
                }
                // `active` is read after the action, so it shows the wizard state that the action
                // left behind.
                return TerminalControl.success("usb.wizard",
                        "{\"session_id\":" + TerminalControl.quote(sessionId)
                                + ",\"active\":" + writer.wizardActive() + "}",
                        "wizard=" + tokens.get(2) + "\n", started);
            }
            // Any other verb is rejected with the status usage.
            return bad("usb", STATUS_USAGE);
        } catch (IOException unsavedError) {
            return TerminalControl.error("usb." + verb, 1, "SETTINGS_WRITE_FAILED",
                    messages.saveFailed(), AUTO_USAGE, false);
        }
    }

    /**
     * {@code gxm usb tools open|start|status|cancel [--base HTTPS_URL/]}:
     * runs the PC tools owner action and reports its state.
     */
    private TerminalControl.Result tools(List<String> tokens, long started) {
        // `tools` needs a subcommand word after it.
        if (tokens.size() < 3) {
            return bad("usb.tools", TOOLS_USAGE);
        }
        String verb = tokens.get(2);
        // --base is accepted only for open and start
        String base = PcToolsBundle.DEFAULT_BASE;
        // Two shapes are accepted: exactly three tokens, or five tokens with `--base` and a value
        // for `open` or `start`. For example, `usb tools status --base x` is rejected. The base
        // value itself is not checked here.
        if (tokens.size() == 5 && tokens.get(3).equals("--base")
                && (verb.equals("open") || verb.equals("start"))) {
            base = tokens.get(4);
        } else if (tokens.size() != 3) {
            return bad("usb.tools", TOOLS_USAGE);
        }
        try {
            // `status` performs no action and only reads the state below.
            switch (verb) {
                case "open": tools.requestOpen(base); break;
                case "start": tools.startSaved(base); break;
                case "cancel": tools.cancel(); break;
                case "status": break;
                default: return bad("usb.tools", TOOLS_USAGE);
            }
            // The state is read after the action, so the reply reflects the result of `open`,
            // `start` or `cancel`.
            PcToolsJobOwner.State state = tools.state();
            return TerminalControl.success("usb.tools." + verb,
                    "{\"phase\":" + TerminalControl.quote(state.phase)
                            + ",\"error_code\":" + TerminalControl.quote(state.error)
                            + ",\"release_sha256\":" + TerminalControl.quote(state.release)
                            + ",\"destination\":" + TerminalControl.quote(state.destination)
                            + ",\"completed\":" + state.completed
                            + ",\"total\":" + state.total
                            + ",\"open_requested\":" + verb.equals("open") + "}",
                    "phase=" + state.phase + "\n"
                            + "error=" + state.error + "\n"
                            + "completed=" + state.completed + "\n"
                            + "total=" + state.total + "\n"
                            + "open_requested=" + verb.equals("open") + "\n", started);
        } catch (IOException failure) {
            // report by code; only BUSY maps to 4
            String code = failure instanceof PcToolsBundle.Failure
                    ? ((PcToolsBundle.Failure) failure).code : "TOOLS_BAD_URL";
            // BUSY gives 4, TOOLS_FOLDER_REQUIRED gives 3, and any other code gives 1. An
            // IOException that is not a bundle failure is reported as TOOLS_BAD_URL, and no tools
            // error is marked retryable.
            int status = code.equals("BUSY") ? 4
                    : code.equals("TOOLS_FOLDER_REQUIRED") ? 3 : 1;
            return TerminalControl.error("usb.tools." + verb, status, code,
                    messages.usbToolsError(code), TOOLS_USAGE, false);
        }
    }

    private TerminalControl.Result status(String command, Options options, long started) {
        UsbWriteState state = writer.state();
        // The device is the explicit option if given, else the state's device while a phase is
        // active and its id is non-negative, else null. For example, with no `--device` and an
        // active phase on device 2 the result is 2; when the phase is inactive it is null.
        Integer device = options.device != null ? options.device
                : state.phase.active() && state.deviceId >= 0 ? state.deviceId : null;
        // The manifest is the explicit option if given, else the state's URL when non-empty, else
        // the default manifest URL.
        String manifest = options.manifest != null ? options.manifest
                : !state.manifestUrl.isEmpty() ? state.manifestUrl
                : UsbJobOwner.DEFAULT_MANIFEST_URL;
        boolean deviceConnected = writer.deviceConnected(device);
        boolean resumable = writer.resumable(manifest);
        // In IDLE or DONE the label is looked up fresh for the chosen device. In other phases the
        // label stored in the state is kept.
        String deviceLabel = state.phase == UsbWriteState.Phase.IDLE
                || state.phase == UsbWriteState.Phase.DONE
                ? writer.deviceLabel(device) : state.deviceLabel;
        String detail = state.phase == UsbWriteState.Phase.FAILED
                ? messages.usbError(state.errorCode) : "";
        String json = state.json(deviceConnected, resumable, writer.autoPrompt(), writer.wizardActive());
        String text = state.text(deviceConnected, resumable, writer.autoPrompt(), writer.wizardActive(), detail);
        // When the state has no label but one was looked up, the label is patched into the
        // rendered output by exact string replacement, so this depends on `json()` and `text()`
        // emitting these literal forms. Newlines in the label become spaces so the text keeps one
        // key=value per line.
        if (!deviceLabel.isEmpty() && state.deviceLabel.isEmpty()) {
            json = json.replace("\"device\":\"\"", "\"device\":" + TerminalControl.quote(deviceLabel));
            text = text.replace("\ndevice=\n", "\ndevice=" + deviceLabel.replace('\n', ' ') + "\n");
        }
        return TerminalControl.success(command, json, text, started);
    }

    /**
     * Shared reply for rejected input: status 2, code BAD_ARGUMENTS, not retryable.
     */
    private TerminalControl.Result bad(String command, String usage) {
        return TerminalControl.error(command, 2, "BAD_ARGUMENTS",
                messages.invalidArguments(), usage, false);
    }

    /**
     * Flags found after the verb. `device` and `manifest` stay null when absent.
     */
    static final class Options {
        Integer device;
        String manifest;
        boolean resume;
        final ArrayList<String> rest = new ArrayList<>();

        static Options parse(List<String> tokens, int from) {
            Options options = new Options();
            for (int index = from; index < tokens.size(); index++) {
                String token = tokens.get(index);
                if (token.equals("--device") && index + 1 < tokens.size()) {
                    try {
                        options.device = Integer.parseInt(tokens.get(++index));
                    } catch (NumberFormatException notNumber) {
                        return null;
                    }
                    if (options.device < 0) {
                        return null;
                    }
                } else if (token.equals("--manifest") && index + 1 < tokens.size()) {
                    options.manifest = tokens.get(++index);
                    if (!options.manifest.startsWith("https://")
                            && !options.manifest.startsWith("http://")) {
                        return null;
                    }
                } else if (token.equals("--resume")) {
                    options.resume = true;
                } else if (token.startsWith("--")) {
                    return null;
                } else {
                    // Every token that does not start with `--` is collected in order as a
                    // positional word.
                    options.rest.add(token);
                }
            }
            return options;
        }
    }
}
