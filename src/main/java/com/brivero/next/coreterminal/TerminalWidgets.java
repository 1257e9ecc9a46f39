/*
 * Converts dp to pixels and builds the drawables and text colors that terminal controls share. key
 * combines them: it gives a TextView text colors for disabled, selected and normal states, plus a
 * rounded, inset, rippling background taken from a TerminalChrome.
 */
package com.brivero.next.coreterminal;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.TextView;

/**
 * Small shared factories for the terminal's custom controls.
 */
final class TerminalWidgets {
    static int dp(View view, int value) {
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable shape(View view, int color, int stroke, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(view, radiusDp));
        // A zero stroke color means no outline; any outline is always 1dp wide.
        if (stroke != 0) drawable.setStroke(dp(view, 1), stroke);
        return drawable;
    }

    static Drawable button(View view, TerminalChrome colors, int background, int radiusDp, boolean inset) {
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first matching state, so selected wins over focused and the
        // empty set is the fallback.
        states.addState(new int[]{android.R.attr.state_selected},
                shape(view, colors.selected, colors.accent, radiusDp));
        // Focused controls get a visible accent outline for keyboard traversal.
        states.addState(new int[]{android.R.attr.state_focused},
                shape(view, colors.raised, colors.accent, radiusDp));
        states.addState(new int[0], shape(view, background, colors.outline, radiusDp));
        // Ripple color is the accent at alpha 0x33, e.g. 0xff4caf50 becomes 0x334caf50; the opaque
        // white mask clips it to the rounded shape.
        Drawable touch = new RippleDrawable(
                ColorStateList.valueOf((colors.accent & 0x00ffffff) | 0x33000000),
                states, shape(view, 0xffffffff, 0, radiusDp));
        // The inset is 2dp left and right and 4dp top and bottom, leaving gaps between adjacent
        // keys.
        return inset ? new InsetDrawable(touch, dp(view, 2), dp(view, 4), dp(view, 2), dp(view, 4)) : touch;
    }

    static ColorStateList textColors(int normal, int selected, int disabled) {
        // Disabled is listed first, so a disabled control shows the disabled color even while
        // selected.
        return new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_selected}, new int[0]
        }, new int[]{disabled, selected, normal});
    }

    static void key(TextView view, TerminalChrome colors, int normal) {
        view.setTextColor(textColors(normal, colors.selectedText, colors.secondary));
        view.setBackground(button(view, colors, colors.key, 7, true));
    }
}
