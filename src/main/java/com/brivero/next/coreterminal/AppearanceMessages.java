/*
 * Maps terminal appearance enum values to localized display names and formats the font-size
 * description, all as static helpers over a Context.
 */
package com.brivero.next.coreterminal;

import android.content.Context;

final class AppearanceMessages
{
    static String name(Context context, TerminalAppearance.Style style)
    {
        int id;
        // Styles not listed fall back to the last string below instead of failing.
        switch (style)
        {
            case OGENTO: id = R.string.terminal_style_ogento; break;
            case AMBER: id = R.string.terminal_style_amber; break;
            case ICE: id = R.string.terminal_style_ice; break;
            case PAPER: id = R.string.terminal_style_paper; break;
            default: id = R.string.terminal_style_termux_black; break;
        }
        return context.getString(id);
    }

    static String name(Context context, TerminalAppearance.Font font)
    {
        int id;
        // Unlike style and cursor, fonts have no fallback: a value missing from this switch throws
        // IllegalArgumentException.
        switch (font)
        {
            case MONOSPACE: id = R.string.terminal_font_monospace; break;
            case JETBRAINS_MONO: id = R.string.terminal_font_jetbrains_mono; break;
            case IBM_PLEX_MONO: id = R.string.terminal_font_ibm_plex_mono; break;
            case SPACE_MONO: id = R.string.terminal_font_space_mono; break;
            case VICTOR_MONO: id = R.string.terminal_font_victor_mono; break;
            case CUTIVE_MONO: id = R.string.terminal_font_cutive_mono; break;
            case CASUAL: id = R.string.terminal_font_casual; break;
            default: throw new IllegalArgumentException("unknown font");
        }
        return context.getString(id);
    }

    static String name(Context context, TerminalAppearance.Cursor cursor)
    {
        // Any cursor other than block, bar and underline gets the auto label.
        switch (cursor)
        {
            case BLOCK: return context.getString(R.string.terminal_cursor_block);
            case BAR: return context.getString(R.string.terminal_cursor_bar);
            case UNDERLINE: return context.getString(R.string.terminal_cursor_underline);
            default: return context.getString(R.string.terminal_cursor_auto);
        }
    }

    static String fontDescription(Context context)
    {
        // Minimum, maximum and default font size.
        return context.getString(R.string.terminal_font_size_description,
                6,
                16,
                10);
    }

    /**
     * No instances; every member is static.
     */
    private AppearanceMessages() { }
}
