/*
 * Holds a cursor position clamped to [0, width-1] by [0, height-1] and moved by deltas. resize
 * rescales the position in proportion to the new size.
 */
package com.brivero.next.coreterminal;

final class TerminalPointerPosition {
    private float x;
    private float y;
    private int width;
    private int height;

    float x() { return x; }

    float y() { return y; }

    void resize(int nextWidth, int nextHeight) {
        int safeWidth = Math.max(0, nextWidth);
        int safeHeight = Math.max(0, nextHeight);
        // Scales against the last pixel: with width 101 and x 50, resizing to 201 gives 50 * 200 /
        // 100 = 100. From a width of 0 or 1, the cursor is centred.
        x = width > 1 ? x * Math.max(0, safeWidth - 1) / (width - 1)
                : safeWidth * 0.5f;
        y = height > 1 ? y * Math.max(0, safeHeight - 1) / (height - 1)
                : safeHeight * 0.5f;
        width = safeWidth;
        height = safeHeight;
        // A zero move applies the new clamp to the rescaled position.
        move(0f, 0f);
    }

    void move(float deltaX, float deltaY) {
        // Non-finite deltas are ignored, so NaN or infinity cannot enter the position.
        if (!Float.isFinite(deltaX) || !Float.isFinite(deltaY)) return;
        x = Math.max(0f, Math.min(Math.max(0, width - 1), x + deltaX));
        y = Math.max(0f, Math.min(Math.max(0, height - 1), y + deltaY));
    }
}
