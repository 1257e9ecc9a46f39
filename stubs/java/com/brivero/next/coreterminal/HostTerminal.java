package com.brivero.next.coreterminal;

import android.app.Service;

/**
 * Stand-in host's view into the terminal service (not app code): gives the host the active
 * session and its screen as text, the way a person reads it off the display.
 */
public final class HostTerminal {
    private HostTerminal() {}

    /** The session shown in the active tab, or null before one exists. */
    public static TerminalSession active(Service service) {
        TerminalRegistry registry = ((TerminalService) service).registry();
        TerminalRegistry.Entry entry = registry == null ? null : registry.active();
        return entry == null ? null : entry.session;
    }

    /** The session's screen, one line a row, trailing blanks and blank end rows left out. */
    public static String screen(TerminalSession session) {
        TerminalSession.Frame frame = session == null ? null : session.latestFrame();
        if (frame == null || frame.cells == null) return "";
        VTermCells cells = frame.cells;
        StringBuilder text = new StringBuilder();
        for (int row = 0; row < cells.usedRows(); row++) {
            StringBuilder line = new StringBuilder();
            for (int column = 0; column < cells.columns; column++) {
                // The right half of a wide character has width 0 and no characters of its own.
                if (cells.widthAt(row, column) == 0) continue;
                int code = cells.codePointAt(row, column, 0);
                line.appendCodePoint(code == 0 ? ' ' : code);
                for (int slot = 1; slot < VTermCells.CHARS && code > 0; slot++) {
                    int combining = cells.codePointAt(row, column, slot);
                    if (combining <= 0) break;
                    line.appendCodePoint(combining);
                }
            }
            text.append(line.toString().replaceAll("\\s+$", "")).append('\n');
        }
        return text.toString();
    }
}
