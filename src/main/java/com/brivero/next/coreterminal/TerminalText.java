/*
 * Flattens one-row VTermCells snapshots into one string with '\n' between rows, and records a
 * Glyph for each occupied cell that links its row, column and cell width to its character range.
 * starts, ends and contentEnds hold per-row text bounds; contentEnds stops after the last cell
 * that had a visible code point. offsetAt maps grid positions to text offsets, and copy maps a
 * text range back into copied text. softAfter decides whether a row boundary is a wrap or a hard
 * break.
 */
package com.brivero.next.coreterminal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Display text plus display-cell mapping for single-row cell snapshots. */
final class TerminalText {
    /**
     * start is inclusive and end exclusive offsets into text; width is the number of grid columns
     * the cell covers.
     */
    static final class Glyph {
        final int row;
        final int column;
        final int width;
        final int start;
        final int end;

        Glyph(int row, int column, int width, int start, int end) {
            this.row = row;
            this.column = column;
            this.width = width;
            this.start = start;
            this.end = end;
        }
    }

    final String text;
    final List<Glyph> glyphs;
    /**
     * Whether the row after the last one continues it; softAfter uses this only for the final row.
     */
    final boolean continuesNext;

    final VTermCells[] lines;
    final int[] starts;
    final int[] ends;
    /**
     * Per-row offset just past the last cell with a visible code point, or the row start when
     * there is none.
     */
    final int[] contentEnds;


    TerminalText(VTermCells[] lines, boolean continuesNext) {
        // A shallow clone, so replacing elements in the caller's array later does not change these
        // rows.
        this.lines = lines.clone();
        this.continuesNext = continuesNext;
        starts = new int[lines.length];
        ends = new int[lines.length];
        contentEnds = new int[lines.length];
        ArrayList<Glyph> mapped = new ArrayList<>();
        StringBuilder out = new StringBuilder();
        for (int row = 0; row < lines.length; row++) {
            VTermCells line = lines[row];
            // Each element must be non-null and exactly one row high, otherwise construction fails
            // with IllegalArgumentException.
            if (line == null || line.rows != 1) {
                throw new IllegalArgumentException("one immutable row required");
            }
            int lineStart = out.length();
            contentEnds[row] = lineStart;
            starts[row] = lineStart;
            for (int column = 0; column < line.columns; column++) {
                int width = line.widthAt(0, column);
                // Zero-width cells get no glyph; offsetAt still resolves their column when an
                // earlier glyph's width spans it.
                if (width == 0) continue;
                int start = out.length();
                // Concealed cells keep their place in the text but their characters are not
                // exposed; they map to a single space.
                boolean concealed = (line.attributesAt(0, column) & (1 << 4)) != 0;
                if (!concealed) {
                    // A cell holds at most six code points, and reading stops at the first zero.
                    for (int part = 0; part < 6; part++) {
                        int codePoint = line.codePointAt(0, column, part);
                        if (codePoint == 0) break;
                        // Control characters are replaced by spaces.
                        out.appendCodePoint(Character.isISOControl(codePoint) ? ' ' : codePoint);
                    }
                }
                // Every occupied cell maps to at least one character so grid positions and text
                // offsets stay aligned.
                if (out.length() == start) out.append(' ');
                // Only visible, non-empty cells advance contentEnds, so concealed or blank
                // trailing cells fall outside it.
                if (!concealed && line.codePointAt(0, column, 0) != 0) contentEnds[row] = out.length();
                mapped.add(new Glyph(row, column, width, start, out.length()));
            }
            ends[row] = out.length();
            // Newlines go only between rows, so text has no trailing newline and starts[row + 1]
            // is ends[row] + 1.
            if (row + 1 < lines.length) out.append('\n');
        }
        text = out.toString();
        this.glyphs = Collections.unmodifiableList(mapped);
    }

    int offsetAt(int row, int column) {
        // Scans every glyph linearly; returns -1 for positions outside the grid or columns no
        // glyph covers.
        if (row < 0 || row >= lines.length || column < 0 || column >= lines[row].columns) return -1;
        for (Glyph glyph : glyphs) {
            if (glyph.row == row && glyph.column <= column && column < glyph.column + glyph.width) {
                return glyph.start;
            }
        }
        return -1;
    }

    boolean softAfter(int row) {
        return row + 1 < lines.length ? lines[row + 1].continuesPrevious(0) : continuesNext;
    }

    /**
     * Copies the given character range, widened to whole glyphs, joining soft-wrapped rows and
     * keeping hard line breaks.
     */
    String copy(int start, int end) {
        // Accepts reversed ranges and clamps both ends to the text.
        int first = Math.max(0, Math.min(start, end));
        int last = Math.min(text.length(), Math.max(start, end));
        if (first >= last) return "";
        for (Glyph glyph : glyphs) {
            // Example: a glyph spanning 4..6, with copy(5, 9), moves first back to 4 so the cell
            // is copied whole.
            if (glyph.start < first && first < glyph.end) first = glyph.start;
            if (glyph.start < last && last < glyph.end) last = glyph.end;
        }
        StringBuilder out = new StringBuilder();
        for (int row = 0; row < lines.length; row++) {
            int lineStart = Math.max(first, starts[row]);
            int lineEnd = Math.min(last, ends[row]);
            // Trailing blank cells of a row selected to its end are not copied.
            if (lineEnd == ends[row]) lineEnd = Math.min(lineEnd, contentEnds[row]);
            if (lineEnd > lineStart) out.append(text, lineStart, lineEnd);
            if (row + 1 < lines.length) {
                // The selection crosses this row's break when it covers the '\n' offset at
                // ends[row]; soft-wrapped rows are joined with nothing.
                boolean crossesBreak = first <= ends[row] && ends[row] < last;
                if (crossesBreak && !softAfter(row)) out.append('\n');
            }
        }
        return out.toString();
    }
}
