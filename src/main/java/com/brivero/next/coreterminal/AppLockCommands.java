/*
 * Handles the app-lock terminal command on top of an AppLockControl: it builds help entries,
 * checks for a single action word and answers with a status report as JSON data and plain text.
 * Turning the lock on or off needs user authentication, so those actions only file a request with
 * the owner and return an error result instead of the new state.
 */
package com.brivero.next.coreterminal;

import com.brivero.next.applock.AppLockControl;

import java.util.Arrays;
import java.util.List;

final class AppLockCommands
{
    static final String USAGE = "gxm app-lock status|open|on|off|lock [--json]";

    private final AppLockControl owner;

    private final TerminalControl.Messages messages;

    AppLockCommands(AppLockControl owner, TerminalControl.Messages messages)
    {
        this.owner = owner;
        this.messages = messages;
    }

    /**
     * Starts with a comma so it can be appended to a JSON list of other commands; execute() strips
     * it with substring(1) when app-lock help stands alone.
     */
    String helpData()
    {
        return ",{\"name\":\"app-lock\",\"summary\":" +
                TerminalControl.quote(messages.lockTitle()) +
                ",\"usage\":" + TerminalControl.quote(USAGE) + "}";
    }

    String helpText()
    {
        return "\n" + messages.lockTitle() + "\n" + USAGE + "\n";
    }

    TerminalControl.Result execute(List<String> command, long started)
    {
        // Both help spellings are matched before the app-lock check, so "help app-lock" is
        // answered even though its first word is help.
        if (command.equals(Arrays.asList("help", "app-lock")) ||
                command.equals(Arrays.asList("app-lock", "--help")))
            return TerminalControl.success("help", "{\"commands\":[" +
                            helpData().substring(1) + "]}",
                    helpText(), started);
        // null means the command is not app-lock.
        if (command.isEmpty() || !command.get(0).equals("app-lock")) return null;
        // Exactly one action word is accepted; anything else is reported as bad arguments.
        if (command.size() != 2)
            return TerminalControl.error("app-lock", 2, "BAD_ARGUMENTS",
                    messages.invalidArguments(), USAGE, false);
        String action = command.get(1);
        switch (action)
        {
            // status, open and lock all fall through to the shared status report below.
            case "status":
                break;
            case "open":
                owner.request("open");
                break;
            case "lock":
                owner.lock();
                break;
            case "on":
            case "off":
                // Already in the requested state: report status instead of asking again.
                if (owner.enabled() == action.equals("on") && owner.error().isEmpty())
                    break;
                // The change is left to the owner's authentication flow; the command reports that
                // authentication is required instead of a final state.
                owner.request(action);
                return TerminalControl.error("app-lock." + action, 3,
                        "AUTHENTICATION_REQUIRED", messages.lockAuthentication(),
                        USAGE, false);
            default:
                return TerminalControl.error("app-lock", 2, "BAD_ARGUMENTS",
                        messages.invalidArguments(), USAGE, false);
        }
        // open_requested is true only when this call was open; the text form leaves it out.
        String data = "{\"enabled\":" + owner.enabled() +
                ",\"unlocked\":" + owner.unlocked() +
                ",\"biometric\":" + owner.biometric() +
                ",\"credential\":" + TerminalControl.quote(owner.credentialKind()) +
                ",\"error_code\":" + TerminalControl.quote(owner.error()) +
                ",\"open_requested\":" + action.equals("open") + "}";
        String text = "enabled=" + owner.enabled() +
                "\nunlocked=" + owner.unlocked() +
                "\nbiometric=" + owner.biometric() +
                "\ncredential=" + owner.credentialKind() +
                "\nerror=" + owner.error() + "\n";
        return TerminalControl.success("app-lock." + action, data, text, started);
    }
}
