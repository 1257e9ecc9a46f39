/*
 * Serializes one terminal row of packed cells into a compact run-length record, reads it back, and
 * resizes a stored row to a new width. encode groups adjacent columns first by equal style slots
 * (7 up to STRIDE) and then, inside each style run, by equal text slots (0 to 6), so repeated
 * blanks cost only a few bytes. decode expands the same nesting and rejects any count that would
 * run past the row. The continuation flag sits in slot 7 of the first cell but travels in the
 * header's top bit.
 */
package com.brivero.next.coreterminal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

final class HistoryCodec {
    /**
     * Largest record decode accepts; HistoryReadAhead also uses it to cap the cells per window.
     */
    static final int MAX_RECORD_BYTES = 256 * 1024;

    static byte[] encode(VTermCells line) throws IOException {
        if (line.rows != 1) throw new IllegalArgumentException("one history row required");
        int[] packed = line.copyPacked();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(raw);
        // Header: column count in the low 15 bits, and bit 15 set when the row continues the
        // previous one.
        out.writeShort(line.columns | (line.continuesPrevious(0) ? 0x8000 : 0));
        // The flag is cleared in this copy so it cannot split the first cell from equally styled
        // neighbours.
        packed[7] &= ~VTermCells.CONTINUATION;
        int col = 0;
        while (col < line.columns) {
            int next = col + 1;
            while (next < line.columns && equal(packed, col, next, 7, VTermCells.STRIDE)) next++;
            out.writeShort(next - col);
            int base = col * VTermCells.STRIDE;
            // Slots 7 to 11 are stored as single bytes, so only their low 8 bits survive; later
            // slots keep full ints.
            for (int slot = 7; slot < 12; slot++) out.writeByte(packed[base + slot]);
            for (int slot = 12; slot < VTermCells.STRIDE; slot++) out.writeInt(packed[base + slot]);
            while (col < next) {
                int text = col + 1;
                while (text < next && equal(packed, col, text, 0, 7)) text++;
                base = col * VTermCells.STRIDE;
                out.writeShort(text - col);
                out.writeByte(packed[base + 6]);
                int glyphs = 0;
                while (glyphs < VTermCells.CHARS && packed[base + glyphs] != 0) glyphs++;
                out.writeByte(glyphs);
                for (int i = 0; i < glyphs; i++) out.writeInt(packed[base + i]);
                col = text;
            }
        }
        return raw.toByteArray();
    }

    static VTermCells decode(byte[] record) throws IOException {
        return decode(record, 0, record.length);
    }

    static VTermCells decode(byte[] record, int offset, int length) throws IOException {
        // Oversized records are rejected before anything is parsed.
        if (length > MAX_RECORD_BYTES) throw new IOException("history record too large");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record, offset, length));
        int header = in.readUnsignedShort();
        boolean continued = (header & 0x8000) != 0;
        int columns = header & 0x7fff;
        // Columns must lie in 1..4096 once bit 15 is split off.
        if (columns < 1 || columns > 4096) throw new IOException("history columns");
        int[] packed = new int[columns * VTermCells.STRIDE];
        // One scratch cell is reused: style slots are set per style run, width and glyphs per text
        // run, then copied into each column.
        int[] cell = new int[VTermCells.STRIDE];
        int col = 0;
        while (col < columns) {
            int run = in.readUnsignedShort();
            // A zero run or one reaching past the row end marks a corrupt record.
            if (run < 1 || run > columns - col) throw new IOException("history style span");
            for (int i = 7; i < 12; i++) cell[i] = in.readUnsignedByte();
            for (int i = 12; i < VTermCells.STRIDE; i++) cell[i] = in.readInt();
            int end = col + run;
            while (col < end) {
                run = in.readUnsignedShort();
                int width = in.readUnsignedByte();
                int glyphs = in.readUnsignedByte();
                if (run < 1 || run > end - col || glyphs > VTermCells.CHARS) throw new IOException("history cell run");
                // Zeroing keeps a shorter glyph list from inheriting code points of the previous
                // text run.
                Arrays.fill(cell, 0, VTermCells.CHARS, 0);
                cell[6] = width;
                for (int i = 0; i < glyphs; i++) cell[i] = in.readInt();
                int runEnd = col + run;
                while (col < runEnd) {
                    System.arraycopy(cell, 0, packed, col * VTermCells.STRIDE, VTermCells.STRIDE);
                    col++;
                }
            }
        }
        // Leftover bytes after the last column make the record invalid.
        if (in.available() != 0) throw new IOException("history trailing data");
        // Restores, on the first cell only, the flag that encode moved into the header.
        if (continued) packed[7] |= VTermCells.CONTINUATION;
        // Validation failures from fromPacked surface as IOException, like other corrupt input.
        try { return VTermCells.fromPacked(1, columns, packed); }
        catch (IllegalArgumentException e) { throw new IOException("invalid history cells", e); }
    }

    /**
     * Returns source itself at equal width; otherwise copies, truncating or padding with blank
     * cells, and drops the continuation flag.
     */
    static VTermCells fit(VTermCells source, int columns) {
        if (columns == source.columns) return source;
        int[] packed = Arrays.copyOf(source.copyPacked(), columns * VTermCells.STRIDE);
        packed[7] &= ~VTermCells.CONTINUATION;
        for (int col = source.columns; col < columns; col++) blank(packed, col);
        // When narrowing, a width-2 cell in the new last column would reach past the edge, so it
        // becomes an empty width-1 cell; fitting to 40 columns checks column 39.
        if (columns < source.columns && packed[(columns - 1) * VTermCells.STRIDE + 6] == 2) {
            int base = (columns - 1) * VTermCells.STRIDE;
            Arrays.fill(packed, base, base + VTermCells.CHARS, 0);
            packed[base + 6] = 1;
        }
        return new VTermCells(1, columns, packed);
    }

    /**
     * Fills one column with an empty width-1 cell in the default colours.
     */
    private static void blank(int[] packed, int col) {
        int base = col * VTermCells.STRIDE;
        Arrays.fill(packed, base, base + VTermCells.STRIDE, 0);
        packed[base + 6] = 1;
        packed[base + 12] = VTermCells.COLOR_DEFAULT_FG << 24;
        packed[base + 13] = VTermCells.COLOR_DEFAULT_BG << 24;
        packed[base + 14] = 0xffefefef;
        packed[base + 15] = 0xff000000;
    }

    private static boolean equal(int[] packed, int a, int b, int from, int to) {
        int ab = a * VTermCells.STRIDE, bb = b * VTermCells.STRIDE;
        for (int i = from; i < to; i++) if (packed[ab + i] != packed[bb + i]) return false;
        return true;
    }
}
