/*
 * Holds selection geometry: endpoints as (row, column) pairs ordered row first, a mutable range of
 * two endpoints, and searches over one line of VTermCells for its content end, cell boundaries and
 * words. Zero-width cells are taken as the right part of the wide cell before them, and cells with
 * attribute bit 0x10 set count as empty.
 */
package com.brivero.next.coreterminal;

final class TerminalSelectionRange {

    Point start;
    Point end;

    TerminalSelectionRange(Point start, Point end) {
        this.start = start;
        this.end = end;
    }

    static int contentColumns(VTermCells cells) {
        return contentColumns(cells, 0);
    }

    /**
     * Scans from the right for the last cell with width, a nonzero code point and bit 0x10 clear,
     * and returns the column just past it, capped at the line width, or 0 for a blank row. E.g. 80
     * columns with that cell at 9 of width 2 gives 11.
     */
    static int contentColumns(VTermCells cells, int row) {
        for (int column = cells.columns - 1; column >= 0; --column) {
            if (cells.widthAt(row, column) > 0
                    && cells.codePointAt(row, column, 0) != 0
                    && (cells.attributesAt(row, column) & 0x10) == 0)
                return Math.min(cells.columns, column + cells.widthAt(row, column));
        }
        return 0;
    }

    /**
     * Number of rows up to and including the last non-blank one; null or all blank gives 0.
     */
    static int textRows(VTermCells cells) {
        if (cells != null) {
            for (int row = cells.rows - 1; row >= 0; --row)
                if (contentColumns(cells, row) > 0) return row + 1;
        }
        return 0;
    }

    /**
     * Clamps to 0 through the content end and moves off the right part of a wide cell to its lead,
     * then past it when afterCell is set. E.g. a width-2 cell at 4 with column 5 gives 4, or 6
     * after the cell.
     */
    static Point boundary(long row, int column, VTermCells cells, boolean afterCell) {
        int boundary = contentColumns(cells);
        int clamped = Math.max(0, Math.min(boundary, column));
        if (clamped < boundary && cells.widthAt(0, clamped) == 0) {
            while (clamped > 0 && cells.widthAt(0, clamped) == 0) --clamped;
            if (afterCell) clamped += cells.widthAt(0, clamped);
        }
        return new Point(row, clamped);
    }

    static TerminalSelectionRange word(long row, int column, VTermCells cells) {
        // Whitespace, empty cells, cells with bit 0x10 set and taps past the content give no word;
        // any other non-word character selects just its own cell.
        if (cells == null || column < 0 || column >= contentColumns(cells)) return null;
        int start = column;
        while (start > 0 && cells.widthAt(0, start) == 0) --start;
        int codePoint = cells.codePointAt(0, start, 0);
        if (codePoint == 0 || Character.isWhitespace(codePoint)
                || (cells.attributesAt(0, start) & 0x10) != 0)
            return null;
        int end = start + cells.widthAt(0, start);
        if (wordChar(codePoint)) {
            while (start > 0) {
                int previous = start - 1;
                while (previous > 0 && cells.widthAt(0, previous) == 0) --previous;
                if (!wordChar(cells.codePointAt(0, previous, 0))
                        || (cells.attributesAt(0, previous) & 0x10) != 0)
                    break;
                start = previous;
            }
            while (end < contentColumns(cells) && wordChar(cells.codePointAt(0, end, 0))
                    && (cells.attributesAt(0, end) & 0x10) == 0)
                end += Math.max(1, cells.widthAt(0, end));
        }
        return new TerminalSelectionRange(new Point(row, start), new Point(row, end));
    }

    private static boolean wordChar(int codePoint) {
        return Character.isLetterOrDigit(codePoint) || codePoint == '_';
    }

    /**
     * True when the half-open cell span [column, column + width) overlaps [start, end). E.g. range
     * (5,2)-(5,6): the cell at (5,5) width 1 is inside, the one at (5,6) is not.
     */
    boolean contains(long row, int column, int width) {
        return new Point(row, column).compareTo(end) < 0
                && new Point(row, column + width).compareTo(start) > 0;
    }

    /**
     * Moves the start (first true) or the end to point, keeping the other fixed and swapping when
     * they cross. Returns whether the moved endpoint is now the start; an equal point keeps its
     * role and leaves the range empty.
     */
    boolean move(boolean first, Point point) {
        Point fixed = first ? end : start;
        if (point.compareTo(fixed) == 0) { start = end = fixed; return first; }
        if (point.compareTo(fixed) < 0) {
            start = point;
            end = fixed;
            return true;
        }
        start = fixed;
        end = point;
        return false;
    }

    /**
     * Counts cells to each endpoint as if rows were joined end to end at the given width; a tie
     * goes to the end.
     */
    boolean nearerStart(Point point, int columns) {
        long before = (point.row - start.row) * columns + point.column - start.column;
        long after = (end.row - point.row) * columns + end.column - point.column;
        return before < after;
    }

    static final class Point implements Comparable<Point> {

        final long row;
        final int column;

        Point(long row, int column) {
            this.row = row;
            this.column = column;
        }

        @Override
        public int compareTo(Point other) {
            int value = Long.compare(row, other.row);
            return value == 0 ? Integer.compare(column, other.column) : value;
        }
    }
}
