/*
 * Runs two phone-side commands and answers their help requests: one reads or sets the terminal
 * key-repeat speed through TerminalRepeat, and one pages Markdown documents kept in a folder under
 * the home directory. execute tries help, then term repeat, then docs, and returns null when none
 * match so another handler can take the arguments. Every outcome is a TerminalControl result
 * carrying both a JSON body and plain text.
 */
package com.brivero.next.coreterminal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

final class PhoneCommands {
    static final String DOCS_USAGE = "gxm docs [functions|pc|agent] [--offset N] [--json]";

    private final TerminalRepeat repeat;
    private final File home;
    private final TerminalControl.Messages messages;

    PhoneCommands(TerminalRepeat repeat, File home, TerminalControl.Messages messages) {
        this.repeat = repeat; this.home = home; this.messages = messages;
    }

    String helpData() {
        return ",{\"name\":\"term repeat\",\"summary\":" + TerminalControl.quote(messages.repeatTitle()) + ",\"usage\":" + TerminalControl.quote("gxm term repeat [set] off|slow|medium|fast|status [--json]") + ",\"values\":[\"off\",\"slow\",\"medium\",\"fast\"],\"default\":\"medium\"}"
                + ",{\"name\":\"docs\",\"summary\":" + TerminalControl.quote(messages.docsTitle()) + ",\"usage\":" + TerminalControl.quote(DOCS_USAGE) + "}"
                + ",{\"name\":\"open-url\",\"usage\":" + TerminalControl.quote("gxm open-url <http(s)-url> [--json]") + "}";
    }

    String helpText() {
        return "\n" + messages.repeatTitle() + "\n" + "gxm term repeat [set] off|slow|medium|fast|status [--json]" + "\n\n"
                + messages.docsTitle() + "\n" + DOCS_USAGE + "\n" + "gxm open-url <http(s)-url> [--json]" + "\n";
    }

    TerminalControl.Result execute(List<String> args, long started) {
        if (args.equals(Arrays.asList("help", "docs")) || args.equals(Arrays.asList("docs", "--help"))
                || args.equals(Arrays.asList("help", "term", "repeat")) || args.equals(Arrays.asList("term", "repeat", "--help"))) {
            // helpData begins with a comma meant for appending, so it is stripped here to form a
            // standalone array.
            return TerminalControl.success("help", "{\"commands\":[" + helpData().substring(1) + "]}", helpText(), started);
        }
        // key-repeat and repeat-speed are accepted as aliases of repeat.
        if (args.size() >= 2 && args.get(0).equals("term") && Arrays.asList("repeat", "key-repeat", "repeat-speed").contains(args.get(1))) {
            try {
                // Two arguments mean status, three give the value directly, and four need "set"
                // before the value; any other shape is invalid.
                String value = args.size() == 2 ? "status" : args.size() == 3 ? args.get(2) :
                        args.size() == 4 && args.get(2).equals("set") ? args.get(3) : null;
                if (value == null) return TerminalControl.error("gxm", 2, "BAD_ARGUMENTS", messages.invalidArguments(), "gxm term repeat [set] off|slow|medium|fast|status [--json]", false);
                // status and list only read the current speed; any other value is parsed and
                // saved, and the returned speed is reported.
                TerminalRepeat.Speed speed = value.equals("status") || value.equals("list") ? repeat.get() : repeat.set(TerminalRepeat.Speed.parse(value));
                return TerminalControl.success("term.repeat", "{\"key\":\"terminal.repeat\",\"speed\":" + TerminalControl.quote(speed.id) + ",\"interval_ms\":" + speed.interval + ",\"delay_ms\":400,\"scope\":\"application\",\"persistent\":true}", "repeat=" + speed.id + "\n", started);
            } catch (IllegalArgumentException ignored) {
                return TerminalControl.error("gxm", 2, "BAD_ARGUMENTS", messages.invalidArguments(), "gxm term repeat [set] off|slow|medium|fast|status [--json]", false);
            } catch (IOException ignored) {
                return TerminalControl.error("term.repeat", 1, "SETTINGS_WRITE_FAILED", messages.saveFailed(), "gxm term repeat [set] off|slow|medium|fast|status [--json]", false);
            }
        }
        if (!args.isEmpty() && args.get(0).equals("docs")) {
            if (args.size() == 1) {
                StringBuilder data = new StringBuilder("{\"documents\":["), text = new StringBuilder();
                for (String id : Arrays.asList("functions", "pc", "agent")) {
                    // text is empty only before the first entry, so the comma goes before every
                    // later entry.
                    if (text.length() > 0) data.append(',');
                    data.append("{\"id\":").append(TerminalControl.quote(id)).append(",\"path\":").append(TerminalControl.quote(path(id).getAbsolutePath())).append('}');
                    text.append("gxm docs ").append(id).append("\n");
                }
                return TerminalControl.success("docs", data.append("]}").toString(), text.toString(), started);
            }
            String selected = args.get(1);
            if (!Arrays.asList("functions", "pc", "agent").contains(selected)
                    || (args.size() != 2 && !(args.size() == 4 && args.get(2).equals("--offset") && args.get(3).matches("[0-9]{1,8}")))) {
                return TerminalControl.error("gxm", 2, "BAD_ARGUMENTS", messages.invalidArguments(), DOCS_USAGE, false);
            }
            try {
                int offset = args.size() == 4 ? Integer.parseInt(args.get(3)) : 0;
                File file = path(selected);
                // Files over 256 KiB take the same DOCS_UNAVAILABLE path as a read failure.
                if (file.length() > 256 * 1024) throw new IOException("document too large");
                String document = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                // Reject offsets past the end or inside a surrogate pair.
                if (offset > document.length() || (offset > 0 && offset < document.length() && Character.isLowSurrogate(document.charAt(offset))))
                    return TerminalControl.error("gxm", 2, "BAD_ARGUMENTS", messages.invalidArguments(), DOCS_USAGE, false);
                // Pages hold up to 4096 chars. For a 10,000-char document, offset 0 returns chars
                // 0–4095 with next_offset 4096, and offset 8192 returns the rest with next_offset
                // null. An offset equal to the length gives an empty page.
                int end = Math.min(document.length(), offset + 4096);
                // Ending one char early when the cut lands on a low surrogate keeps the pair
                // whole; the next page then starts on its high half.
                if (end < document.length() && Character.isLowSurrogate(document.charAt(end))) end--;
                String page = document.substring(offset, end);
                // A null next is concatenated into the JSON as the literal null, and the text
                // output then omits the continuation command.
                Integer next = end < document.length() ? end : null;
                return TerminalControl.success("docs", "{\"id\":" + TerminalControl.quote(selected) + ",\"path\":" + TerminalControl.quote(file.getAbsolutePath()) + ",\"text\":" + TerminalControl.quote(page) + ",\"next_offset\":" + next + "}", page + "\n" + (next == null ? "" : "\ngxm docs " + selected + " --offset " + next + "\n"), started);
            } catch (IOException ignored) {
                return TerminalControl.error("docs", 1, "DOCS_UNAVAILABLE", messages.docsUnavailable(), DOCS_USAGE, false);
            }
        }
        return null;
    }

    private File path(String id) {
        // Any id other than functions or pc maps to the AGENT file; execute passes only the three
        // known ids.
        return new File(home, "brivero-docs/BRIVERO-" + (id.equals("functions") ? "FUNCTIONS" : id.equals("pc") ? "PC" : "AGENT") + ".md");
    }
}
