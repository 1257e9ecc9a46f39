/*
 * Holds six packed ARGB colors for settings screens, compares two palettes field by field, and
 * derives a translucent surface color and per-channel mixes from them.
 */
package com.brivero.next.settingsui;

/** Immutable settings palette. */
public final class SettingsPalette {
    public final int surface;
    public final int raised;
    public final int outline;
    public final int text;
    public final int secondary;
    public final int accent;

    public SettingsPalette(int surface, int raised, int outline, int text, int secondary, int accent) {
        this.surface = surface;
        this.raised = raised;
        this.outline = outline;
        this.text = text;
        this.secondary = secondary;
        this.accent = accent;
    }

    public int glass() {
        // Keeps the surface RGB and forces alpha to 0xcc, so 0xff202020 becomes 0xcc202020.
        return 0xcc000000 | (surface & 0x00ffffff);
    }

    public boolean same(SettingsPalette other) {
        return other != null
            && surface == other.surface
            && raised == other.raised
            && outline == other.outline
            && text == other.text
            && secondary == other.secondary
            && accent == other.accent;
    }

    /**
     * Mixes each RGB channel linearly: amount 0 gives from, 1 gives to. The input alpha is dropped
     * and the result is always opaque, e.g. channels 0x00 and 0xff at 0.55 give round(140.25) =
     * 140.
     */
    static int blend(int from, int to, float amount) {
        int color = 0xff000000;
        int[] shifts = {16, 8, 0};
        for (int shift : shifts) {
            int a = (from >>> shift) & 0xff;
            int b = (to >>> shift) & 0xff;
            color |= Math.round(a * (1f - amount) + b * amount) << shift;
        }
        return color;
    }
}
