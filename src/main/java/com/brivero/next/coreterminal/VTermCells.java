/*
 * Holds a rectangle of terminal cells as a flat int array, sixteen ints per cell in row-major
 * order. Slots 0 to 5 hold code points, 6 the width, 7 attribute bits, 8 to 11 underline, font,
 * double height and baseline, 12 and 13 flagged colours, and 14 and 15 ARGB colours. The bridge
 * wraps native arrays directly through the package constructor. fromPacked copies outside data and
 * checks it cell by cell before wrapping it. Accessors bounds-check each cell, and usedRows scans
 * from the bottom for the last row with visible content.
 */
package com.brivero.next.coreterminal;

import java.util.Arrays;
import java.util.Objects;

/** Immutable copy of terminal cells; {@link #STRIDE} ints per cell, row by row. */
public final class VTermCells {
    /** Ints per cell, and character slots per cell. */
    public static final int STRIDE = 16, CHARS = 6;

    /**
     * Attribute bits stored in slot 7; CONTINUATION is accepted only on a row's first cell.
     */
    public static final int CONTINUATION = 1 << 8, DOUBLE_WIDTH_LINE = 1 << 7,
            SMALL = 1 << 6, STRIKE = 1 << 5, CONCEAL = 1 << 4, REVERSE = 1 << 3;
    public static final int BOLD = 1 << 0, ITALIC = 1 << 1, BLINK = 1 << 2;

    /**
     * Colour flags kept in the top byte of slots 12 and 13.
     */
    public static final int COLOR_INDEXED = 1 << 0, COLOR_DEFAULT_FG = 1 << 1,
            COLOR_DEFAULT_BG = 1 << 2;

    public final int rows, columns;
    private final int[] data;

    /**
     * Takes the array as given, without copy or validation.
     */
    VTermCells(int rows, int columns, int[] data) {
        this.rows = rows; this.columns = columns; this.data = data;
    }

    /** Validates and copies packed cell data. */
    public static VTermCells fromPacked(int rows, int columns, int[] source) {
        // With at most 262144 cells, the length check below stays under 4194304 ints and cannot
        // overflow an int.
        VTermBridge.checkSize(rows, columns);
        Objects.requireNonNull(source, "packed");
        if (source.length != rows * columns * STRIDE) throw new IllegalArgumentException("cell count");
        // Checking the clone keeps the caller from altering the data after it passes.
        int[] copy = source.clone();
        for (int row = 0; row < rows; row++) for (int column = 0; column < columns; column++) {
            int base = (row * columns + column) * STRIDE, width = copy[base + 6];
            // A width-2 cell must be followed in the same row by a width-0 cell, and a width-0
            // cell must follow a width-2 one; with 80 columns, width 2 in column 79 throws.
            if (width < 0 || width > 2 || (width == 0 && (column == 0 ||
                    copy[base - STRIDE + 6] != 2)) || (width == 2 && (column + 1 == columns ||
                    copy[base + STRIDE + 6] != 0))) {
                throw new IllegalArgumentException("invalid wide-cell pair");
            }
            // A width-0 cell must have all slots zero; otherwise, once a slot is zero all later
            // slots must be too, so a first slot of 0x41 followed by 0 and then 0x301 throws.
            boolean chars = width == 0;
            for (int i = 0; i < CHARS; i++) {
                int codePoint = copy[base + i];
                if ((chars && codePoint != 0) || codePoint < 0 || codePoint > 0x10ffff ||
                        (codePoint >= 0xd800 && codePoint <= 0xdfff)) {
                    throw new IllegalArgumentException("invalid cell code point");
                }
                chars |= codePoint == 0;
            }
            int attributeBits = DOUBLE_WIDTH_LINE | SMALL | STRIKE | CONCEAL |
                REVERSE | BOLD | ITALIC | BLINK;
            // Only the first cell of a row may carry the continuation flag.
            int allowed = attributeBits | (column == 0 ? CONTINUATION : 0);
            // Underline must be 0 to 3, font 0 to 9, and double height and baseline 0 to 2.
            if ((copy[base + 7] & ~allowed) != 0 || copy[base + 8] < 0 || copy[base + 8] > 3 ||
                    copy[base + 9] < 0 || copy[base + 9] > 9 ||
                    copy[base + 10] < 0 || copy[base + 10] > 2 ||
                    copy[base + 11] < 0 || copy[base + 11] > 2) {
                throw new IllegalArgumentException("invalid cell attributes");
            }
            for (int colorOffset = 12; colorOffset <= 13; colorOffset++) {
                // The unsigned top byte may only combine the three flags; an indexed colour must
                // keep bits 8 to 23 clear, so 0x01000005 passes and 0x01000105 throws.
                int raw = copy[base + colorOffset], flags = raw >>> 24;
                int allColorFlags = COLOR_INDEXED | COLOR_DEFAULT_FG | COLOR_DEFAULT_BG;
                if (flags > allColorFlags || ((flags & COLOR_INDEXED) != 0 && (raw & 0xffff00) != 0)) {
                    throw new IllegalArgumentException("invalid cell color");
                }
            }
        }
        return new VTermCells(rows, columns, copy);
    }

    public int[] copyPacked() { return data.clone(); }

    public VTermCells row(int row) {
        if (row < 0 || row >= rows) throw new IndexOutOfBoundsException("row");
        int base = row * columns * STRIDE;
        return new VTermCells(1, columns, Arrays.copyOfRange(data, base, base + columns * STRIDE));
    }

    public int usedRows() {
        // A background lacking the default-background flag counts as visible.
        int defaultBackground = COLOR_DEFAULT_BG << 24;
        int visibleAttributes = STRIKE | REVERSE;
        // Returns one past the lowest row with a first code point, strike or reverse, underline,
        // or non-default background; 24 rows with content only on row 3 give 4, and a blank block
        // gives 0.
        for (int row = rows - 1; row >= 0; row--) for (int column = 0; column < columns; column++) {
            if (codePointAt(row, column, 0) != 0 ||
                    (attributesAt(row, column) & visibleAttributes) != 0 ||
                    underlineAt(row, column) != 0 ||
                    (backgroundAt(row, column) & defaultBackground) == 0) return row + 1;
        }
        return 0;
    }

    public int codePointAt(int row, int column, int characterIndex) {
        if (characterIndex < 0 || characterIndex >= CHARS) {
            throw new IndexOutOfBoundsException("character slot");
        }
        return data[index(row, column) + characterIndex];
    }
    public int widthAt(int row, int column) { return data[index(row, column) + 6]; }
    public int attributesAt(int row, int column) { return data[index(row, column) + 7]; }
    public boolean continuesPrevious(int row) { return (attributesAt(row, 0) & CONTINUATION) != 0; }
    public int underlineAt(int row, int column) { return data[index(row, column) + 8]; }
    public int fontAt(int row, int column) { return data[index(row, column) + 9]; }
    public int doubleHeightAt(int row, int column) { return data[index(row, column) + 10]; }
    public int baselineAt(int row, int column) { return data[index(row, column) + 11]; }
    public int foregroundAt(int row, int column) { return data[index(row, column) + 12]; }
    public int backgroundAt(int row, int column) { return data[index(row, column) + 13]; }
    public int foregroundArgbAt(int row, int column) { return data[index(row, column) + 14]; }
    public int backgroundArgbAt(int row, int column) { return data[index(row, column) + 15]; }

    /**
     * Rejects any out-of-range row or column before computing the offset of the cell's first int.
     */
    private int index(int row, int column) {
        if (row < 0 || row >= rows || column < 0 || column >= columns) {
            throw new IndexOutOfBoundsException("cell");
        }
        return (row * columns + column) * STRIDE;
    }
}
