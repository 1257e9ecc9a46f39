/*
 * Draws one terminal cell, which may span several columns, on a Canvas. It gathers up to six code
 * points into the caller's glyph buffer and sets color, fake bold and skew from the attribute
 * bits. It clips to the cell, draws the text squeezed sideways if too wide, then adds any
 * underline and strikethrough. The canvas is restored before returning, but the paint keeps the
 * color, bold, skew and stroke width set here.
 */
package com.brivero.next.coreterminal;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

final class TerminalGlyphRenderer {
    /**
     * glyph needs room for twelve chars (six code points of up to two UTF-16 units each). The Path
     * is reused for curly underlines. baseline is measured from the cell's top.
     */
    static void draw(Canvas canvas, Paint paint, char[] glyph, Path underlinePath, VTermCells cells, int row, int start,
                     float left, float top, int columns, int attributes, int color,
                     float cellWidth, float cellHeight, float baseline) {
        int length = 0;
        // A cell holds at most six code points.
        for (int index = 0; index < 6; index++) {
            int codePoint = cells.codePointAt(row, start, index);
            // A zero code point ends the list; an empty cell draws no text but can still get
            // underline and strikethrough.
            if (codePoint == 0) break;
            // toChars writes one or two chars and returns how many, which advances length.
            length += Character.toChars(codePoint, glyph, length);
        }
        paint.setColor(color);
        // Bit 1 is bold, bit 2 is italic.
        paint.setFakeBoldText((attributes & 1) != 0);
        // A -0.2 skew gives synthetic italic.
        paint.setTextSkewX((attributes & 2) != 0 ? -.2f : 0f);
        int save = canvas.save();
        // The clip keeps overlong glyphs and underlines from spilling into neighboring cells.
        canvas.clipRect(left, top, left + cellWidth * columns, top + cellHeight);
        if (length > 0) {
            float width = paint.measureText(glyph, 0, length);
            int scaled = canvas.save();
            canvas.translate(left, top);
            // Squeezes horizontally only: with cell width 10, one column and text width 12.5, the
            // x scale is 0.8 and the height is unchanged.
            if (width > cellWidth * columns) canvas.scale(cellWidth * columns / width, 1f);
            canvas.drawText(glyph, 0, length, 0, baseline, paint);
            canvas.restoreToCount(scaled);
        }
        int underline = cells.underlineAt(row, start);
        // Line thickness follows the cell height, at least 1px: a 24px cell gives 1.5px.
        paint.setStrokeWidth(Math.max(1f, cellHeight / 16f));
        float y = top + cellHeight - 2f;
        // Underline style 3 is curly, 2 is double.
        if (underline == 3) {
            underlinePath.reset();
            underlinePath.moveTo(left, y);
            for (float x = 2f; x <= cellWidth * columns; x += 2f) underlinePath.lineTo(left + x, y - ((int) x % 4 == 0 ? 0 : 2));
            // The path is stroked, then the style returns to FILL so later text draws filled.
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(underlinePath, paint);
            paint.setStyle(Paint.Style.FILL);
        } else if (underline > 0) {
            canvas.drawLine(left, y, left + cellWidth * columns, y, paint);
            if (underline == 2) {
                // The second line of a double underline sits 3px above the first.
                canvas.drawLine(left, y - 3f, left + cellWidth * columns, y - 3f, paint);
            }
        }
        // Bit 0x20 is strikethrough.
        if ((attributes & 0x20) != 0) canvas.drawLine(left, top + cellHeight / 2f,
                left + cellWidth * columns, top + cellHeight / 2f, paint);
        // Undoes the clip, so later cells are not confined to this one.
        canvas.restoreToCount(save);
    }

    private TerminalGlyphRenderer() {}
}
