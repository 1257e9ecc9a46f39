/*
 * Builds a bar of tab labels that scrolls sideways, followed by two fixed 48dp buttons, and passes
 * tab taps and long presses to the select and close consumers as entry ids. refresh rebuilds every
 * tab from a TerminalRegistry. It skips the work when the same registry object at the same
 * revision was the last one shown. onSizeChanged clears the cached revision so the next refresh
 * recomputes the active tab's width. setAppearance recolors the existing tabs and both buttons,
 * while refresh styles new tabs with the colors stored at that moment.
 */
package com.brivero.next.coreterminal;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.function.Consumer;

/**
 * A horizontal strip of terminal tabs.
 *
 * <p>The add and settings buttons stay fixed outside the scrolling tab area. Tapping a tab
 * selects it and long-pressing it closes it.</p>
 */
final class TerminalTabsView extends LinearLayout {
    private final Consumer<String> select;
    private final Consumer<String> close;
    private final HorizontalScrollView scroll;
    private final LinearLayout tabs;
    private final TextView add;
    private final TextView settings;
    /**
     * Colors given to each tab that refresh creates; replaced by every setAppearance call,
     * including the one at the end of the constructor.
     */
    private TerminalChrome colors = TerminalChrome.of(TerminalAppearance.Style.TERMUX_BLACK);
    /**
     * Registry object and revision last rendered; refresh compares them to skip redundant
     * rebuilds, and -1 marks the cache as stale.
     */
    private TerminalRegistry shownRegistry;
    private long shownRevision = -1L;
    /**
     * Last width seen by onSizeChanged, zero until the first layout.
     */
    private int measuredWidth;

    TerminalTabsView(Context context, Consumer<String> select, Consumer<String> close,
                     Runnable create, Runnable openSettings) {
        super(context);
        this.select = select;
        this.close = close;
        setGravity(Gravity.CENTER_VERTICAL);

        scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setFocusable(false);
        tabs = new LinearLayout(context);
        tabs.setPadding(dp(2), 0, dp(2), 0);
        // Wrap-content width lets the tab row grow wider than the strip, so the scroll view can
        // pan it.
        scroll.addView(tabs, new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Zero width with weight 1 gives the scroll area all space left after the two 48dp
        // buttons, so the buttons stay fixed at the end.
        addView(scroll, new LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        add = button("+", R.string.terminal_tab_add, create);
        settings = button("⚙", R.string.terminal_settings, openSettings);
        addView(add, new LayoutParams(dp(48), ViewGroup.LayoutParams.MATCH_PARENT));
        addView(settings, new LayoutParams(dp(48), ViewGroup.LayoutParams.MATCH_PARENT));
        setAppearance(TerminalAppearance.DEFAULT);
    }

    /** Sets the long-press action of the “+” button. */
    void setSessionsAction(Runnable action) {
        // Returning true consumes the long press, so the plain click (create) does not also fire.
        add.setOnLongClickListener(ignored -> {
            action.run();
            return true;
        });
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // On a width change, rebuild the tabs so the active tab is sized against the new strip
        // width. post() runs after this layout pass, so bounds are final.
        if (w != measuredWidth) {
            measuredWidth = w;
            shownRevision = -1L;
            // With no registry shown yet there is nothing to redraw; the reset revision still
            // forces the next refresh to rebuild.
            if (shownRegistry != null) post(() -> refresh(shownRegistry));
        }
    }

    private TextView button(String label, int description, Runnable action) {
        TextView button = label(label);
        button.setTextSize(22);
        button.setContentDescription(getContext().getString(description));
        button.setOnClickListener(ignored -> action.run());
        return button;
    }

    void refresh(TerminalRegistry registry) {
        if (registry == null) return;
        // Compares the registry by identity, so a different registry object always rebuilds even
        // at an equal revision.
        if (shownRegistry == registry && shownRevision == registry.revision()) return;
        shownRegistry = registry;
        shownRevision = registry.revision();
        // Every tab view is discarded and recreated, so selection state and listeners always match
        // the current entries.
        tabs.removeAllViews();
        List<TerminalRegistry.Entry> entries = registry.visible();
        TerminalRegistry.Entry active = registry.active();
        for (int i = 0; i < entries.size(); i++) {
            TerminalRegistry.Entry entry = entries.get(i);
            int ordinal = registry.number(entry.id);
            String name = getContext().getString(R.string.terminal_tab_number, ordinal);
            // Custom names follow the numbered label, e.g. ordinal 3 named "build" gives the
            // formatted number string plus " · build".
            if (!entry.customName.isEmpty()) name += " · " + entry.customName;
            TextView tab = label(name);
            tab.setTextSize(14);
            tab.setSingleLine(true);
            tab.setEllipsize(TextUtils.TruncateAt.END);
            tab.setPadding(dp(8), 0, dp(8), 0);
            tab.setContentDescription(getContext().getString(
                    R.string.terminal_tab_named_description, ordinal, entry.customName));
            tab.setTooltipText(name);
            // The selected state switches the tab to the selected background and text color set up
            // in TerminalWidgets.
            tab.setSelected(entry == active);
            // Unnamed tabs stay compact; only the active named tab gets extra room for its title.
            int width;
            if (entry.customName.isEmpty()) width = dp(48);
            else if (entry == active) {
                // Give the active tab half of the usable strip, clamped between 76dp and 160dp.
                int strip = Math.max(dp(152), getWidth() - dp(96));
                // Example at density 3 in a 1080px strip: strip = max(456, 1080 − 288) = 792, half
                // is 396, within 228..480, so the tab is 396px; narrow strips floor at 152dp,
                // giving 76dp.
                width = Math.max(dp(76), Math.min(dp(160), strip / 2));
            } else width = dp(76);
            tabs.addView(tab, new LayoutParams(
                    width, ViewGroup.LayoutParams.MATCH_PARENT));
            TerminalWidgets.key(tab, colors, 0xffbfc8c2);
            // Scroll the active tab fully into view once the container has laid it out.
            if (entry == active) {
                // Posting on the scroll view defers the request until layout, when the tab's width
                // and height are no longer zero.
                scroll.post(() -> tab.requestRectangleOnScreen(
                        new Rect(0, 0, tab.getWidth(), tab.getHeight()), false));
            }
            // Tap selects this tab.
            tab.setOnClickListener(ignored -> select.accept(entry.id));
            // Long-press closes this tab.
            tab.setOnLongClickListener(ignored -> {
                close.accept(entry.id);
                return true;
            });
        }
    }

    void setAppearance(TerminalAppearance.State appearance) {
        colors = TerminalChrome.of(appearance);
        setBackgroundColor(colors.bar);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // The cast holds because refresh adds only TextView labels to the tab row.
            TerminalWidgets.key((TextView) tabs.getChildAt(i), colors, 0xffc6cec9);
        }
        TerminalWidgets.key(add, colors, 0xffeeeeee);
        TerminalWidgets.key(settings, colors, 0xffc6cec9);
    }

    /**
     * Only the two buttons are toggled; existing tabs stay tappable.
     */
    void setAvailable(boolean available) {
        add.setEnabled(available);
        settings.setEnabled(available);
    }

    private TextView label(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(14), 0, dp(14), 0);
        view.setFocusable(false);
        return view;
    }

    /**
     * Rounds value × display density, e.g. 48dp at density 2.75 becomes 132px.
     */
    private int dp(int value) { return TerminalWidgets.dp(this, value); }
}
