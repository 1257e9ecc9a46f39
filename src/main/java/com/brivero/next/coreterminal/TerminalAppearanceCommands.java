/*
 * Handles the `term style`, `term font-size`, `term opacity`, `term font` and `term cursor`
 * commands against a TerminalAppearance owner. It also builds their help as JSON fragments and
 * plain text. execute picks the handler from the second argument. Each handler reads or changes
 * the owner's State, then builds a JSON data string and a plain-text output by string
 * concatenation. The result goes through TerminalControl.success, or through TerminalControl.error
 * when the arguments are bad (code 2) or saving fails (code 1). Localized titles, descriptions and
 * item names all come from the Messages object.
 */
package com.brivero.next.coreterminal;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

final class TerminalAppearanceCommands {
    /**
     * Receives every get and set; each handler reports the State that the owner returns.
     */
    private final TerminalAppearance owner;
    /**
     * Source of all localized strings. Item names in list output and JSON catalogs are looked up
     * here per enum value.
     */
    private final TerminalControl.Messages messages;

    TerminalAppearanceCommands(
            TerminalAppearance owner,
            TerminalControl.Messages messages) {
        this.owner = owner;
        this.messages = messages;
    }

    /**
     * Returns five help entries as comma-led JSON object fragments: style, font-size, opacity,
     * font and cursor. The string begins with a comma, so it can only be appended after an
     * existing array element. The style entry embeds the full style catalog, and the font and
     * cursor entries come from catalogHelp.
     */
    String helpData() {
        return ",{\"name\":\"term style\",\"key\":"
                + TerminalControl.quote("terminal.style")
                + ",\"summary\":" + TerminalControl.quote(
                messages.styleTitle())
                + ",\"description\":"
                + TerminalControl.quote(
                messages.styleDescription())
                + ",\"usage\":"
                + TerminalControl.quote(
                "gxm term style list|status|set NAME [--json]")
                + ",\"default\":\"termux-black\""
                + ",\"styles\":" + styles()
                + "},{\"name\":\"term font-size\",\"key\":"
                + TerminalControl.quote(
                "terminal.font_size")
                + ",\"summary\":"
                + TerminalControl.quote(
                messages.fontSizeTitle())
                + ",\"description\":"
                + TerminalControl.quote(
                messages.fontSizeDescription())
                + ",\"usage\":"
                + TerminalControl.quote(
                "gxm term font-size NUMBER|+|-|reset|status "
                        + "[--json]")
                + ",\"default\":10,\"min\":6,\"max\":16}"
                + ",{\"name\":\"term opacity\",\"key\":"
                + TerminalControl.quote(
                "terminal.opacity")
                + ",\"summary\":"
                + TerminalControl.quote(
                messages.opacityTitle())
                + ",\"description\":"
                + TerminalControl.quote(
                messages.opacityDescription())
                + ",\"usage\":"
                + TerminalControl.quote(
                "gxm term opacity NUMBER|status|reset [--json]")
                + opacityLimits()
                + "}" + catalogHelp(true)
                + catalogHelp(false);
    }

    /**
     * Plain-text help for the same five commands, each block separated by a blank line. Only
     * styles are enumerated here; fonts and cursors show just their title, description and usage.
     */
    String helpText() {
        StringBuilder text = new StringBuilder("\n")
                .append(messages.styleTitle()).append('\n')
                .append(messages.styleDescription()).append('\n')
                .append("gxm term style list|status|set NAME "
                        + "[--json]").append('\n');
        // One line per style, as "id — localized name", in enum declaration order.
        for (TerminalAppearance.Style style :
                TerminalAppearance.Style.values()) {
            text.append(style.id).append(" — ")
                    .append(messages.styleName(style)).append('\n');
        }
        return text.append('\n')
                .append(messages.fontSizeTitle()).append('\n')
                .append(messages.fontSizeDescription()).append('\n')
                .append("gxm term font-size NUMBER|+|-|reset|"
                        + "status [--json]").append('\n')
                .append('\n')
                .append(messages.opacityTitle()).append('\n')
                .append(messages.opacityDescription()).append('\n')
                .append("gxm term opacity NUMBER|status|reset "
                        + "[--json]").append('\n')
                .append('\n')
                .append(messages.fontTitle()).append('\n')
                .append(messages.fontDescription()).append('\n')
                .append("gxm term font list|status|set NAME "
                        + "[--json]").append('\n')
                .append('\n')
                .append(messages.cursorTitle()).append('\n')
                .append(messages.cursorDescription()).append('\n')
                .append("gxm term cursor list|status|set NAME "
                        + "[--json]").append('\n')
                .toString();
    }

    /**
     * Returns null, rather than an error, when the first argument is not "term", there is no
     * second argument, or the second argument is not one of the five handled names. Opacity, font
     * and cursor go to their own handlers; style and font-size share the body below. Start is
     * passed through unchanged to success and error.
     */
    TerminalControl.Result execute(List<String> args,
                                   long start) {
        if (args.size() < 2 || !args.get(0).equals("term")) {
            return null;
        }
        if (args.get(1).equals("opacity")) {
            return opacity(args, start);
        }
        if (args.get(1).equals("font")
                || args.get(1).equals("cursor")) {
            return choice(args, start);
        }
        // From here on, style is true only for "style"; any other name reaching the shared body is
        // "font-size", because everything else has already returned.
        boolean style = args.get(1).equals("style");
        if (!style && !args.get(1).equals("font-size")) {
            return null;
        }
        String cmd = style ? "term.style" : "term.font-size";
        // Every malformed shape throws IllegalArgumentException, so parse failures inside the
        // owner also end up in the BAD_ARGUMENTS branch. IOException from a setter becomes
        // SETTINGS_WRITE_FAILED.
        try {
            boolean list = false;
            TerminalAppearance.State value;
            if (style) {
                // Style accepts exactly `term style status`, `term style list` or `term style set
                // NAME`. For example, `term style set` with no name has size 3 but its third
                // argument is "set", so it falls to the throw.
                if (args.size() != 3 || (!args.get(2)
                        .equals("status")
                        && !args.get(2).equals("list"))) {
                    if (args.size() == 4
                            && args.get(2).equals("set")) {
                        value = owner.setStyle(
                                TerminalAppearance.Style
                                        .parse(args.get(3)));
                    } else {
                        throw new IllegalArgumentException();
                    }
                } else {
                    value = owner.get();
                    list = args.get(2).equals("list");
                }
            } else {
                // Font-size takes exactly one argument. "status" only reads; any other value, such
                // as "+", "-", "reset" or a number, is passed as a string to setFontSize for the
                // owner to interpret.
                if (args.size() != 3) {
                    throw new IllegalArgumentException();
                }
                value = args.get(2).equals("status")
                        ? owner.get()
                        : owner.setFontSize(args.get(2));
            }
            // The JSON key differs from the command name: "terminal.font_size" uses an underscore,
            // while cmd uses "term.font-size".
            String data = "{\"key\":" + TerminalControl.quote(
                    style ? "terminal.style"
                            : "terminal.font_size");
            data += style
                    ? ",\"style\":" + TerminalControl.quote(
                    value.style.id)
                    + ",\"default\":\"termux-black\""
                    : ",\"size_sp\":"
                    + value.fontSize
                    + ",\"default\":10,\"min\":6,\"max\":16";
            // Scope and persistence are fixed literals here. The styles catalog is added only for
            // `list`, so `status` and `set` replies stay short.
            data += ",\"scope\":\"application\","
                    + "\"persistent\":true"
                    + (list ? ",\"styles\":" + styles() : "")
                    + "}";
            // Text output starts with a key=value line; for style it adds the localized style name
            // on a second line.
            String output = style
                    ? "style=" + value.style.id + "\n"
                    + messages.styleName(value.style) + "\n"
                    : "font_size_sp=" + value.fontSize + "\n";
            if (list) {
                for (TerminalAppearance.Style item :
                        TerminalAppearance.Style.values()) {
                    output += item.id + " — "
                            + messages.styleName(item) + "\n";
                }
            }
            return TerminalControl.success(cmd, data, output,
                    start);
        } catch (IllegalArgumentException ex) {
            // The usage string in the error matches the subcommand that failed. Code 2 separates
            // argument errors from the write failure below.
            return TerminalControl.error(cmd, 2,
                    "BAD_ARGUMENTS",
                    messages.invalidArguments(),
                    style ? "gxm term style list|status|"
                            + "set NAME [--json]"
                            : "gxm term font-size NUMBER|+|-|"
                            + "reset|status [--json]",
                    false);
        } catch (IOException ex) {
            // On a save failure the hint points to the matching status command, so the caller can
            // check what is actually stored.
            return TerminalControl.error(cmd, 1,
                    "SETTINGS_WRITE_FAILED",
                    messages.saveFailed(),
                    "gxm term " + (style ? "style"
                            : "font-size") + " status",
                    false);
        }
    }

    /**
     * Builds one help entry for font (true) or cursor (false). It has the same fields as the style
     * entry, with the catalog under "fonts" or "cursors" and a default of "monospace" or "auto".
     */
    private String catalogHelp(boolean font) {
        StringBuilder builder = new StringBuilder()
                .append(",{\"name\":")
                .append(TerminalControl.quote(
                        "term " + (font ? "font" : "cursor")))
                .append(",\"key\":")
                .append(TerminalControl.quote(
                        font ? "terminal.font"
                                : "terminal.cursor"))
                .append(",\"summary\":")
                .append(TerminalControl.quote(font
                        ? messages.fontTitle()
                        : messages.cursorTitle()))
                .append(",\"description\":")
                .append(TerminalControl.quote(font
                        ? messages.fontDescription()
                        : messages.cursorDescription()))
                .append(",\"usage\":")
                .append(TerminalControl.quote(font
                        ? "gxm term font list|status|set NAME "
                        + "[--json]"
                        : "gxm term cursor list|status|set NAME "
                        + "[--json]"))
                .append(",\"default\":")
                .append(TerminalControl.quote(font
                        ? "monospace" : "auto"))
                .append(",")
                .append(TerminalControl.quote(font
                        ? "fonts" : "cursors"))
                .append(":")
                .append(catalog(font))
                .append("}");
        return builder.toString();
    }

    /**
     * Shared handler for `term font` and `term cursor`. Both have the shapes list, status and set
     * NAME, and only the enum, the setter and the JSON names differ. Name is "font" or "cursor"
     * and also serves as the JSON field and the text prefix, so `term cursor status` prints
     * "cursor=<id>".
     */
    private TerminalControl.Result choice(List<String> args,
                                          long start) {
        boolean font = args.get(1).equals("font");
        String name = font ? "font" : "cursor";
        String cmd = "term." + name;
        try {
            boolean list = args.size() == 3
                    && args.get(2).equals("list");
            TerminalAppearance.State value;
            // Read as list || (size 3 && "status"): list and status both just read the current
            // state. Any size other than 3 or 4, or an unknown verb, throws.
            if (list || args.size() == 3
                    && args.get(2).equals("status")) {
                value = owner.get();
            } else if (args.size() == 4
                    && args.get(2).equals("set")) {
                // Parse errors for an unknown NAME surface as IllegalArgumentException and become
                // BAD_ARGUMENTS.
                value = font
                        ? owner.setFont(
                        TerminalAppearance.Font.parse(
                                args.get(3)))
                        : owner.setCursor(
                        TerminalAppearance.Cursor.parse(
                                args.get(3)));
            } else {
                throw new IllegalArgumentException();
            }
            // Only the chosen field is reported, so font replies carry no cursor id and cursor
            // replies carry no font id.
            String id = font ? value.font.id
                    : value.cursor.id;
            String data = "{\"key\":"
                    + TerminalControl.quote(
                    font ? "terminal.font" : "terminal.cursor")
                    + "," + TerminalControl.quote(name) + ":"
                    + TerminalControl.quote(id)
                    + ",\"default\":"
                    + TerminalControl.quote(font
                    ? "monospace" : "auto")
                    + ",\"scope\":\"application\","
                    + "\"persistent\":true"
                    + (list ? "," + TerminalControl.quote(
                    font ? "fonts" : "cursors") + ":"
                    + catalog(font) : "") + "}";
            // Text output is "name=id", followed for list by one "id — localized name" line per
            // enum value.
            StringBuilder out = new StringBuilder(name)
                    .append('=').append(id).append('\n');
            if (list) {
                if (font) {
                    for (TerminalAppearance.Font item :
                            TerminalAppearance.Font.values()) {
                        out.append(item.id).append(" — ")
                                .append(messages.fontName(item))
                                .append('\n');
                    }
                } else {
                    for (TerminalAppearance.Cursor item :
                            TerminalAppearance.Cursor.values()) {
                        out.append(item.id).append(" — ")
                                .append(messages.cursorName(item))
                                .append('\n');
                    }
                }
            }
            return TerminalControl.success(cmd, data,
                    out.toString(), start);
        } catch (IllegalArgumentException ex) {
            return TerminalControl.error(cmd, 2,
                    "BAD_ARGUMENTS",
                    messages.invalidArguments(),
                    font ? "gxm term font list|status|set NAME "
                            + "[--json]"
                            : "gxm term cursor list|status|set "
                            + "NAME [--json]",
                    false);
        } catch (IOException ex) {
            return TerminalControl.error(cmd, 1,
                    "SETTINGS_WRITE_FAILED",
                    messages.saveFailed(),
                    "gxm term " + name + " status", false);
        }
    }

    /**
     * Returns a JSON array of {"id","name"} objects for every Font or every Cursor value, in enum
     * order.
     */
    private String catalog(boolean font) {
        StringBuilder json = new StringBuilder("[");
        if (font) {
            for (TerminalAppearance.Font item :
                    TerminalAppearance.Font.values()) {
                item(json, item.id, messages.fontName(item));
            }
        } else {
            for (TerminalAppearance.Cursor item :
                    TerminalAppearance.Cursor.values()) {
                item(json, item.id, messages.cursorName(item));
            }
        }
        return json.append(']').toString();
    }

    /**
     * Appends one object and adds a leading comma only once the builder holds more than the
     * opening "[". For example, "[" has length 1 and gets no comma, while "[{...}" gets one before
     * the next object.
     */
    private static void item(StringBuilder json,
                             String id,
                             String name) {
        if (json.length() > 1) {
            json.append(',');
        }
        json.append("{\"id\":")
                .append(TerminalControl.quote(id))
                .append(",\"name\":")
                .append(TerminalControl.quote(name))
                .append('}');
    }

    /**
     * Takes exactly one argument: "status" reads, "reset" sets DEFAULT_OPACITY, and anything else
     * is parsed as an integer. NumberFormatException extends IllegalArgumentException, so `term
     * opacity abc` is caught below as BAD_ARGUMENTS with code 2.
     */
    private TerminalControl.Result opacity(List<String> args,
                                           long start) {
        try {
            if (args.size() != 3) {
                throw new IllegalArgumentException();
            }
            TerminalAppearance.State value = args.get(2)
                    .equals("status") ? owner.get()
                    : owner.setOpacity(args.get(2)
                    .equals("reset") ? TerminalAppearance.DEFAULT_OPACITY
                    : Integer.parseInt(args.get(2)));
            // The data reports opacity_percent followed by the same fixed limits that the help
            // entry uses.
            String data = "{\"key\":"
                    + TerminalControl.quote("terminal.opacity")
                    + ",\"opacity_percent\":"
                    + value.opacity + opacityLimits()
                    + ",\"scope\":\"application\","
                    + "\"persistent\":true}";
            return TerminalControl.success("term.opacity",
                    data, "opacity_percent=" + value.opacity
                            + "\n", start);
        } catch (IllegalArgumentException ex) {
            return TerminalControl.error("term.opacity", 2,
                    "BAD_ARGUMENTS",
                    messages.invalidArguments(),
                    "gxm term opacity NUMBER|status|reset "
                            + "[--json]", false);
        } catch (IOException ex) {
            return TerminalControl.error("term.opacity", 1,
                    "SETTINGS_WRITE_FAILED",
                    messages.saveFailed(),
                    "gxm term opacity status", false);
        }
    }

    /**
     * Fixed default and range strings shared by the help entry and every opacity reply.
     */
    private static String opacityLimits() {
        return ",\"default\":80,\"min\":0,\"max\":100";
    }

    /**
     * Style catalog: id, localized name and the background, foreground and bar colours as
     * "#RRGGBB", in enum order. The comma rule is the same as in item.
     */
    private String styles() {
        StringBuilder json = new StringBuilder("[");
        for (TerminalAppearance.Style item :
                TerminalAppearance.Style.values()) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append("{\"id\":")
                    .append(TerminalControl.quote(item.id))
                    .append(",\"name\":")
                    .append(TerminalControl.quote(
                            messages.styleName(item)))
                    .append(",\"background\":")
                    .append(TerminalControl.quote(
                            rgb(item.background)))
                    .append(",\"foreground\":")
                    .append(TerminalControl.quote(
                            rgb(item.foreground)))
                    .append(",\"bar\":")
                    .append(TerminalControl.quote(rgb(item.bar)))
                    .append('}');
        }
        return json.append(']').toString();
    }

    /**
     * Drops the alpha byte and prints six upper-case hex digits with the root locale. For example,
     * 0x80123abc becomes "#123ABC".
     */
    private static String rgb(int argb) {
        return String.format(Locale.ROOT, "#%06X",
                0x00FFFFFF & argb);
    }
}
