/*
 * Styles settings screens from a palette that the application object supplies. panel() puts
 * content inside a card with a heading, a scroll area and a close button, centered in a
 * full-window frame, while dialog() styles a dialog window. Both attach one Effects instance per
 * window, which dims behind the window and, on S and above, blurs while cross-window blur is
 * enabled. A Panel styles children as they are added and, while visible, polls the palette once a
 * second, restyling when it changes. style() chooses colors by widget type, and styleTree()
 * applies it to a whole subtree.
 */
package com.brivero.next.settingsui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.function.Consumer;

/** Shared panel and control styling for settings screens. */
public final class SettingsUi {
    /** Supplies the current settings palette; implemented by the application. */
    public interface ThemeSource {
        SettingsPalette settingsPalette();
    }

    private SettingsUi() {}

    public static SettingsPalette palette(Context context) {
        // The application context must implement ThemeSource; otherwise this cast throws
        // ClassCastException.
        return ((ThemeSource) context.getApplicationContext()).settingsPalette();
    }

    public static int dp(View view, int value) {
        // Converts dp to pixels with rounding: 16 at density 2.75 gives 44.
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }

    /**
     * stroke is an outline color, not a width; 0 means no outline, and any other value draws a 1dp
     * line in that color. radius is in dp.
     */
    public static GradientDrawable shape(View view, int color, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(view, radius));
        if (stroke != 0) drawable.setStroke(dp(view, 1), stroke);
        return drawable;
    }

    /** Applies the shared surface, width and window effects to a dialog window. */
    public static void dialog(Window window, SettingsPalette colors) {
        View root = window.getDecorView();
        window.setBackgroundDrawable(shape(root, colors.glass(), colors.outline, 14));
        // Width is 92% of the screen, capped at 560dp: a 1080px screen at density 3 gives min(994,
        // 1680) = 994.
        int width = Math.min(Math.round(root.getResources().getDisplayMetrics().widthPixels * 0.92f), dp(root, 560));
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        effects(window);
    }

    /** Wraps the content in a titled card that closes the activity when tapped outside. */
    public static View panel(Activity host, View content, int title) {
        // Effects are set up on the host window here; effects() does nothing if that window
        // already has them.
        effects(host.getWindow());
        return new Panel(host, content, title);
    }

    /**
     * Styles root and all of its current descendants depth-first; unlike Panel.styleTree, children
     * added later are not styled.
     */
    public static void styleTree(View root, SettingsPalette colors) {
        style(root, colors, null);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) styleTree(group.getChildAt(index), colors);
        }
    }

    /**
     * A frame filling the window and holding the centered card; colors is the palette last
     * applied, and refresh compares it with the application's current palette.
     */
    private static final class Panel extends FrameLayout implements ViewGroup.OnHierarchyChangeListener {
        private final LinearLayout card;
        private SettingsPalette colors;
        private final Runnable refresh = new Runnable() {
            @Override
            public void run() {
                // The loop stops rescheduling itself while hidden or detached; scheduleRefresh
                // starts it again on attach or visibility changes. Otherwise it reruns every
                // second and restyles only when some palette field differs.
                if (!visible()) return;
                SettingsPalette next = palette(getContext());
                if (!next.same(colors)) {
                    colors = next;
                    // The card background is set separately in surface() because style() leaves a
                    // LinearLayout unchanged.
                    styleTree(card);
                    surface();
                }
                postDelayed(this, 1000L);
            }
        };

        Panel(Activity host, View content, int title) {
            super(host);
            // colors must be set before styleTree runs at the end of this constructor, since style
            // reads it.
            colors = palette(host);
            card = new LinearLayout(host);
            card.setOrientation(LinearLayout.VERTICAL);
            // A clickable card consumes taps on itself, so only taps on the surrounding frame
            // reach the finish listener below.
            card.setClickable(true);
            card.setFocusableInTouchMode(true);
            card.setElevation(dp(this, 12));
            // Clips the children to the rounded outline of the card's background shape.
            card.setClipToOutline(true);

            TextView heading = new TextView(host);
            heading.setText(title);
            heading.setTextSize(22);
            // The accessibility-heading flag exists only from API 28 (P).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) heading.setAccessibilityHeading(true);
            heading.setPadding(dp(this, 20), dp(this, 18), dp(this, 20), dp(this, 8));
            card.addView(heading, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            ScrollView scroll = new ScrollView(host);
            scroll.addView(content);
            // Weight 1 gives the scroll area whatever height the LinearLayout distributes after
            // the heading and actions rows, so it is the child that grows or shrinks.
            card.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            LinearLayout actions = new LinearLayout(host);
            actions.setGravity(Gravity.END);
            actions.setPadding(dp(this, 16), dp(this, 4), dp(this, 16), dp(this, 8));
            Button close = new Button(host);
            close.setText(R.string.settings_close);
            close.setOnClickListener(view -> host.finish());
            actions.addView(close);
            card.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

            addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            setOnClickListener(view -> host.finish());
            // Styles what the card holds now and registers the hierarchy listener on every group
            // in it.
            styleTree(card);
            surface();
            // The card is focusable in touch mode, so it takes focus itself instead of a child.
            card.requestFocus();
        }

        private void surface() {
            card.setBackground(shape(card, colors.glass(), colors.outline, 14));
        }

        /** Styles the subtree and watches every group in it so later children are styled too. */
        private void styleTree(View root) {
            style(root, colors, null);
            if (root instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) root;
                // This replaces any hierarchy listener the group already had; onChildViewAdded
                // then styles each new child along with its whole subtree.
                group.setOnHierarchyChangeListener(this);
                for (int index = 0; index < group.getChildCount(); index++) styleTree(group.getChildAt(index));
            }
        }

        @Override
        public void onChildViewAdded(View parent, View child) {
            styleTree(child);
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
        }

        @Override
        protected void onMeasure(int width, int height) {
            // Recomputes the card width on each pass from the width offered: 92% capped at 560dp,
            // with 16dp top and bottom margins.
            LayoutParams params = (LayoutParams) card.getLayoutParams();
            params.width = Math.min(Math.round(MeasureSpec.getSize(width) * 0.92f), dp(this, 560));
            params.topMargin = params.bottomMargin = dp(this, 16);
            super.onMeasure(width, height);
        }

        private boolean visible() {
            // All three conditions must hold: attached, window visible, and this view and its
            // ancestors visible.
            return isAttachedToWindow() && getWindowVisibility() == VISIBLE && isShown();
        }

        private void scheduleRefresh() {
            // card is null only during the superclass constructor, before this class's fields are
            // assigned.
            if (card == null) return;
            // Removing first keeps at most one refresh pending, so repeated visibility callbacks
            // do not start parallel one-second loops.
            removeCallbacks(refresh);
            if (visible()) post(refresh);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            scheduleRefresh();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Drops the pending refresh so none runs after detaching.
            removeCallbacks(refresh);
            super.onDetachedFromWindow();
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            scheduleRefresh();
        }

        @Override
        protected void onVisibilityChanged(View changed, int visibility) {
            super.onVisibilityChanged(changed, visibility);
            scheduleRefresh();
        }
    }

    private static void effects(Window window) {
        View view = window.getDecorView();
        // The tag marks the window as set up, so repeated dialog() or panel() calls create a
        // single Effects instance, and the decor view keeps a reference to it.
        if (view.getTag(R.id.settings_window_effect) == null) {
            view.setTag(R.id.settings_window_effect, new Effects(window));
        }
    }

    /**
     * Colors each widget by its type, and views of any other type are left unchanged. A non-null
     * preview recolors compound buttons with that palette instead of colors, and also turns each
     * one into a tile drawn in it.
     */
    public static void style(View view, SettingsPalette colors, SettingsPalette preview) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextColor(textColors(colors.text, colors.secondary));
            text.setLinkTextColor(colors.accent);
            if (view instanceof EditText) {
                EditText field = (EditText) text;
                field.setHintTextColor(colors.secondary);
                field.setBackgroundTintList(null);
                field.setBackground(shape(view, colors.raised, colors.outline, 9));
                field.setPadding(dp(view, 12), dp(view, 10), dp(view, 12), dp(view, 10));
            } else if (view instanceof CompoundButton) {
                CompoundButton control = (CompoundButton) view;
                // The first matching state wins: disabled gets secondary even when checked,
                // enabled and checked gets accent, and all else gets secondary.
                ColorStateList tint = new ColorStateList(new int[][] {
                    new int[] { -android.R.attr.state_enabled },
                    new int[] { android.R.attr.state_checked },
                    new int[0]
                }, new int[] { (preview == null ? colors : preview).secondary,
                    (preview == null ? colors : preview).accent,
                    (preview == null ? colors : preview).secondary });
                control.setButtonTintList(tint);
                if (control instanceof Switch) {
                    ((Switch) control).setThumbTintList(tint);
                    ((Switch) control).setTrackTintList(ColorStateList.valueOf(
                        (preview == null ? colors : preview).outline));
                }
                if (preview != null) {
                    text.setTextColor(preview.text);
                    // The tile's outline is accent when checked at styling time, outline
                    // otherwise.
                    view.setBackground(shape(view, preview.surface, control.isChecked() ? preview.accent : preview.outline, 9));
                }
            } else if (view instanceof Button) {
                Button button = (Button) view;
                button.setAllCaps(false);
                button.setStateListAnimator(null);
                button.setBackgroundTintList(null);
                button.setTextColor(textColors(colors.accent,
                    SettingsPalette.blend(colors.raised, colors.secondary, 0.55f)));
                StateListDrawable states = new StateListDrawable();
                // The focused state comes first so it wins over the catch-all empty state set.
                states.addState(new int[] { android.R.attr.state_focused },
                    shape(view, colors.raised, colors.accent, 9));
                states.addState(new int[0], shape(view, colors.raised, colors.outline, 9));
                RippleDrawable ripple = new RippleDrawable(
                    ColorStateList.valueOf((colors.accent & 0x00ffffff) | 0x33000000), states,
                    shape(view, 0xffffffff, 0, 9));
                // Insets of 2dp at the sides and 4dp at the top and bottom keep gaps between
                // adjacent buttons' backgrounds.
                button.setBackground(new InsetDrawable(ripple, dp(view, 2), dp(view, 4), dp(view, 2), dp(view, 4)));
                button.setPadding(dp(view, 12), dp(view, 8), dp(view, 12), dp(view, 8));
            }
        } else if (view instanceof SeekBar) {
            SeekBar seek = (SeekBar) view;
            seek.setProgressTintList(ColorStateList.valueOf(colors.accent));
            seek.setProgressBackgroundTintList(ColorStateList.valueOf(colors.outline));
            seek.setThumbTintList(ColorStateList.valueOf(colors.accent));
        }
    }

    private static ColorStateList textColors(int enabled, int disabled) {
        // The disabled entry must come before the empty set, which matches every state.
        return new ColorStateList(new int[][] {
            new int[] { -android.R.attr.state_enabled },
            new int[0]
        }, new int[] { disabled, enabled });
    }

    /** Dims behind the window and, on S and above, blurs it while cross-window blur is enabled. */
    private static final class Effects implements View.OnAttachStateChangeListener {
        private final Window window;
        private final WindowManager manager;
        /**
         * One stored reference, so the same listener object is both added and removed.
         */
        private final Consumer<Boolean> changed = this::update;
        /**
         * Stops the listener from being registered twice when attach callbacks repeat.
         */
        private boolean listening;

        Effects(Window window) {
            this.window = window;
            manager = window.getContext().getSystemService(WindowManager.class);
            window.getDecorView().addOnAttachStateChangeListener(this);
            // Applies the non-blur defaults at once; the listener then reports the actual blur
            // state when it is registered.
            update(false);
            // A decor view that is already attached gets no attach callback, so registration
            // happens here directly.
            if (window.getDecorView().isAttachedToWindow()) onViewAttachedToWindow(window.getDecorView());
        }

        private void update(boolean blur) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            // Dims less when blur is active, 0.32 against 0.46 without blur.
            attributes.dimAmount = blur ? 0.32f : 0.46f;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                attributes.flags = blur ? attributes.flags | WindowManager.LayoutParams.FLAG_BLUR_BEHIND
                    : attributes.flags & ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
                // The blur radius is 16dp capped at 64px, e.g. 48px at density 3; 0 clears it.
                attributes.setBlurBehindRadius(blur ? Math.min(64, dp(window.getDecorView(), 16)) : 0);
            }
            window.setAttributes(attributes);
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            // getSystemService may return null, in which case the window is never registered for
            // blur changes and keeps its non-blur settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && manager != null && !listening) {
                manager.addCrossWindowBlurEnabledListener(changed);
                listening = true;
            }
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && listening) {
                // listening is set only after a successful add, so manager is non-null here.
                manager.removeCrossWindowBlurEnabledListener(changed);
                listening = false;
            }
        }
    }
}
