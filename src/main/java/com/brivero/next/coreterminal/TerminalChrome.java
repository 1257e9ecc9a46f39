/*
 * Holds the UI colours for one terminal style: fixed surface, text and accent colours per style,
 * plus bar, key and selection colours derived from the style's bar colour. of(State) starts from
 * the style palette and, below maximum opacity, returns a copy with only bar, key and selected
 * faded by the chosen opacity.
 */
package com.brivero.next.coreterminal;

final class TerminalChrome {
    final int surface;
    final int raised;
    final int outline;
    final int text;
    final int secondary;
    final int accent;
    /**
     * Key is the bar mixed 8% toward a light grey; selected is the bar mixed 18% toward the
     * accent.
     */
    final int bar; final int key;
    /**
     * Selected text is white for every style, including PAPER.
     */
    final int selected; final int selectedText;

    private TerminalChrome(TerminalAppearance.Style s, int surface, int raised, int outline, int text,
            int secondary, int accent) {
        this.surface = surface;
        this.raised = raised;
        this.outline = outline;
        this.text = text;
        this.secondary = secondary;
        this.accent = accent;

        this.bar = s.bar;
        key = blend(this.bar, 0xffEEEEEE, .08f);
        selected = blend(this.bar, accent, .18f);
        selectedText = 0xffffffff;
    }

     /**
      * Each case fixes six colours for one style; the bar always comes from the style itself.
      */
     static TerminalChrome of(TerminalAppearance.Style s) {
        switch (s) {
            case OGENTO:
                return new TerminalChrome(s,
                        0xff101915, 0xff162B20, 0xff426D52,
                        0xffEAF5ED, 0xffACBFB2, 0xff8DFFB7);
            case AMBER:
                return new TerminalChrome(s,
                        0xff20190F, 0xff332616, 0xff816644,
                        0xffFFF0D9, 0xffCEBB9F, 0xffFFCF79);
            case ICE:
                return new TerminalChrome(s,
                        0xff0D1920, 0xff142C38, 0xff426D81,
                        0xffE6F5FB, 0xffAAC3CF, 0xff8EE4FF);
            case PAPER:
                return new TerminalChrome(s,
                        0xffF4F4EF, 0xffE7E8DF, 0xff797D70,
                        0xff20231C, 0xff525A48, 0xff3C6038);
            default:
                return new TerminalChrome(s,
                        0xff17191B, 0xff25292D, 0xff5E6871,
                        0xffEFF2F4, 0xffB2BDC5, 0xffD0E1ED);
        }
    }

    /**
     * Copy used for reduced opacity. Key and selected are never passed below 50, so at opacity 20
     * the bar gets 20 while key and selected get 50.
     */
    private TerminalChrome(TerminalChrome c, int opacity) {
        surface = c.surface;
        raised = c.raised;
        outline = c.outline;
        text = c.text;
        secondary = c.secondary;
        accent = c.accent;
        bar = TerminalAppearance.withOpacity(c.bar, opacity);
        key = TerminalAppearance.withOpacity(c.key, Math.max(50, opacity));
        selected = TerminalAppearance.withOpacity(c.selected, Math.max(50, opacity));
        selectedText = c.selectedText;
    }

    /**
     * At MAX_OPACITY the unfaded base palette is returned as is.
     */
    static TerminalChrome of(TerminalAppearance.State state) {
        TerminalChrome base = of(state.style);
        return state.opacity == TerminalAppearance.MAX_OPACITY
                ? base : new TerminalChrome(base, state.opacity);
    }

    /**
     * Interpolates the red, green and blue channels separately and forces the result to full
     * alpha, ignoring both inputs' alpha. For example, blend(0xff000000, 0xffffffff, .08f) gives
     * round(255 × .08) = 20 per channel, which is 0xff141414.
     */
    static int blend(int a, int b, float ratio) {
        int out = 0xff000000;
        for (int shift : new int[]{16, 8, 0}) {
            int value = Math.round(((a >>> shift) & 255)
                    * (1f - ratio) + ((b >>> shift) & 255) * ratio);
            out |= value << shift;
        }
        return out;
    }
}
