/*
 * Supplies terminal typefaces and cell widths. get returns the platform monospace face for
 * MONOSPACE. For any other Font it builds a regular-weight typeface once from fonts/<id>.ttf in
 * the app assets and caches it in a shared map under the class lock. cellWidth measures "M", and
 * for CASUAL widens to the broadest glyph in a fixed character set.
 */
package com.brivero.next.coreterminal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.EnumMap;

final class TerminalFonts {
    /**
     * Read and written only inside the synchronized get.
     */
    private static final EnumMap<TerminalAppearance.Font, Typeface> loaded = new EnumMap<>(TerminalAppearance.Font.class);

    static synchronized Typeface get(Context context, TerminalAppearance.Font font) {
        if (font == TerminalAppearance.Font.MONOSPACE) return Typeface.MONOSPACE;
        Typeface found = loaded.get(font);
        if (found == null) {
            // Weight 400 is set both as the variable-font axis and as the face weight; VICTOR_MONO
            // alone is built italic.
            found = new Typeface.Builder(context.getAssets(), "fonts/" + font.id + ".ttf")
                    .setFontVariationSettings("'wght' 400")
                    .setWeight(400)
                    .setItalic(font == TerminalAppearance.Font.VICTOR_MONO)
                    .build();
            // A null build is thrown rather than cached, so each later call tries the asset again.
            if (found == null) throw new IllegalStateException("Missing bundled terminal font: " + font.id);
            loaded.put(font, found);
        }
        return found;
    }

    static float cellWidth(Paint paint, TerminalAppearance.Font font) {
        float width = paint.measureText("M");
        // For CASUAL the width is the widest of letters, digits, accented letters and a few
        // symbols, so each of these fits in one cell.
        if (font == TerminalAppearance.Font.CASUAL) {
            for (char character : "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789ĄĆĘŁŃÓŚŹŻąćęłńóśźż@#%&".toCharArray()) {
                width = Math.max(width, paint.measureText(String.valueOf(character)));
            }
        }
        return width;
    }

    private TerminalFonts() {}
}
