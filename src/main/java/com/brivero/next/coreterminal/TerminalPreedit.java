/*
 * Lays composing text out on a scratch terminal the size of a source frame, starting at that
 * frame's cursor, so it can be drawn over the live screen. render feeds the text to a throwaway
 * VTermBridge and keeps its cells, its cursor state and how many lines scrolled off. covers then
 * shifts a source row by that count to test the scratch grid.
 */
package com.brivero.next.coreterminal;

import java.nio.charset.StandardCharsets;

final class TerminalPreedit {
  final TerminalSession.Frame source;
  final String text;
  final VTermCells cells;
  final VTermBridge.State cursor;
  final int scroll;
  private TerminalPreedit(TerminalSession.Frame source, String text, VTermCells cells, VTermBridge.State cursor, int scroll) { this.source = source; this.text = text; this.cells = cells; this.cursor = cursor; this.scroll = scroll; }
  static TerminalPreedit render(TerminalSession.Frame source, String text) {
    final int[] scroll = {0};
    try (VTermBridge scratch = new VTermBridge(source.cells.rows, source.cells.columns, sink -> {}, new VTermBridge.Listener() { @Override public void onScrollbackPush(VTermCells line) { scroll[0]++; } })) {
      // The cursor escape is one-based, so cursor row 0, column 4 becomes ESC[1;5H.
      StringBuilder input = new StringBuilder("\033[").append(source.terminal.cursorRow + 1).append(';').append(source.terminal.cursorColumn + 1).append('H');
      // Newlines become CR LF so each line starts at column 0, and other control characters become
      // spaces so they cannot act as terminal commands.
      text.codePoints().forEach(cp -> { if (cp == '\n') input.append("\r\n"); else if (Character.isISOControl(cp)) input.append(' '); else input.appendCodePoint(cp); });
      byte[] bytes = input.toString().getBytes(StandardCharsets.UTF_8);
      scratch.feed(bytes, 0, bytes.length);
      return new TerminalPreedit(source, text, scratch.cells(0, source.cells.rows, 0, source.cells.columns), scratch.state(), scroll[0]);
    }
  }
  boolean covers(int originalRow, int col, int width) {
    // Each line pushed to scrollback moves the text up one row, so with scroll 2 source row 5 is
    // scratch row 3.
    int row = originalRow - scroll;
    if (row < 0 || row >= cells.rows) return false;
    for (int c = col; c < Math.min(cells.columns, col + width); c++) if (cells.codePointAt(row, c, 0) != 0 || cells.widthAt(row, c) == 0) return true;
    return false;
  }
}
