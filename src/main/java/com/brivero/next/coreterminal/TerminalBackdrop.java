/*
 * Paints a terminal background for one fixed style as two full-size layers: a three-stop linear
 * gradient, with a radial glow drawn over it. Both shaders are rebuilt only in onBoundsChange, in
 * coordinates relative to the bounds' top-left corner, so draw shifts the canvas to that corner
 * before filling. The style picks the colour stops, where the middle linear stop sits and where
 * the glow is centred. Alpha and colour filters are ignored, and the drawable always reports
 * itself as opaque.
 */
package com.brivero.next.coreterminal;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class TerminalBackdrop extends Drawable {
    /**
     * Fixed at construction; a different style needs a new drawable.
     */
    private final TerminalAppearance.Style style;
    /**
     * No anti-alias flag, since it only fills an axis-aligned rectangle.
     */
    private final Paint base = new Paint();
    private final Paint glow = new Paint(
            Paint.ANTI_ALIAS_FLAG);

    TerminalBackdrop(TerminalAppearance.Style style) {
        this.style = style;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Clamps each side to at least 1, so an empty bounds still yields a glow radius above
        // zero, which RadialGradient requires.
        float w = Math.max(1, bounds.width());
        float h = Math.max(1, bounds.height());
        // The glow radius scales with the longer side. For example, in 1080×1920 with the default
        // values the centre is (756, 576) and the radius is 1920 × .75 = 1440.
        float size = Math.max(w, h);
        int[] top;
        int[] mid;
        // These defaults apply to ICE, PAPER and the fallback style; OGENTO and AMBER override
        // them.
        float midAt = .55f;
        float cx = .7f, cy = .3f, radius = .75f;
        switch (style) {
            case OGENTO:
                top = new int[]{0xff020b0b, 0xff073226,
                        0xff06111f};
                // The last glow stop is fully transparent, so the glow fades into the base at its
                // radius.
                mid = new int[]{0x8856f0a8, 0x2235a7ff, 0};
                midAt = .48f;
                cx = .72f;
                cy = .22f;
                radius = .72f;
                break;
            case AMBER:
                top = new int[]{0xff120705, 0xff3b170b,
                        0xff111020};
                mid = new int[]{0x99ff8a38, 0x334d1dff, 0};
                midAt = .52f;
                cx = .22f;
                cy = .76f;
                radius = .68f;
                break;
            case ICE:
                top = new int[]{0xff020a14, 0xff103244,
                        0xff041726};
                mid = new int[]{0x777de3ff, 0x224f6bff, 0};
                break;
            case PAPER:
                top = new int[]{0xffe6e8de, 0xfff4f4ef,
                        0xffd3ded4};
                mid = new int[]{0x55ffffff, 0x224f9970, 0};
                break;
            default:
                top = new int[]{0xff02040a, 0xff111a35,
                        0xff080a14};
                mid = new int[]{0x664f6bff, 0x2231d7c8, 0};
                break;
        }
        // Amber runs its gradient bottom-up; the others top-down.
        base.setShader(new LinearGradient(0, style
                == TerminalAppearance.Style.AMBER ? h : 0, w,
                style == TerminalAppearance.Style.AMBER ? 0 : h,
                top, new float[]{0f, midAt, 1f},
                Shader.TileMode.CLAMP));
        // The glow stops are fixed at 0, .5 and 1 for every style; only the colours, centre and
        // radius vary.
        glow.setShader(new RadialGradient(w * cx, h * cy,
                size * radius, mid,
                new float[]{0f, .5f, 1f},
                Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Save and restoreToCount undo the translation, so the caller's canvas matrix is unchanged
        // after drawing.
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Both rectangles span the whole bounds; the glow's transparent edge lets the base show
        // through.
        canvas.drawRect(0, 0, bounds.width(),
                bounds.height(), base);
        canvas.drawRect(0, 0, bounds.width(),
                bounds.height(), glow);
        canvas.restoreToCount(save);
    }

    @Override
    public void setAlpha(int alpha) { }

    @Override
    public void setColorFilter(ColorFilter filter) { }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
