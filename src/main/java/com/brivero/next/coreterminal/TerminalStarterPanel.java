/*
 * Full-panel status view for the starter package install, with a label, a progress bar and, after
 * a failure, retry and details buttons. The owner passes each bootstrap state to refresh. refresh
 * hides the panel once the state is ready and otherwise redraws only when the phase, percentage or
 * error text has changed since the last call. appearance recolors every child from the terminal
 * chrome, and the retry button runs the Runnable given at construction.
 */
package com.brivero.next.coreterminal;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivero.next.packages.StarterBootstrap;
import com.brivero.next.packages.StarterInstaller;

import java.util.Objects;

final class TerminalStarterPanel extends LinearLayout {
    private final TextView label;
    private final ProgressBar progress;
    private final Button retry;
    private final Button details;
    private final TextView detail;
    /**
     * Last drawn phase, percent and error. percent starts at -1, so the first state that is not
     * ready always redraws.
     */
    private StarterInstaller.Phase shown;
    private int percent = -1;
    private String shownError;

    TerminalStarterPanel(Context context, Runnable repeat) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int pad = TerminalWidgets.dp(this, 24);
        setPadding(pad, pad, pad, pad);
        label = new TextView(context);
        label.setTextSize(17);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        LayoutParams bar = new LayoutParams(MATCH_PARENT, TerminalWidgets.dp(this, 24));
        bar.topMargin = pad;
        addView(progress, bar);
        retry = new Button(context);
        retry.setText(R.string.terminal_starter_retry);
        retry.setAllCaps(false);
        retry.setOnClickListener(view -> repeat.run());
        addView(retry, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        details = new Button(context);
        details.setText(R.string.terminal_starter_details);
        details.setAllCaps(false);
        detail = new TextView(context);
        detail.setTextSize(12);
        detail.setTextIsSelectable(true);
        // The details button toggles the selectable error text between shown and hidden.
        details.setOnClickListener(view -> detail.setVisibility(
                detail.getVisibility() == GONE ? VISIBLE : GONE));
        addView(details, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        addView(detail, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The panel starts in the reading state with an indeterminate bar and no buttons until the
        // first refresh.
        retry.setVisibility(GONE);
        details.setVisibility(GONE);
        detail.setVisibility(GONE);
        label.setText(R.string.terminal_starter_reading);
        progress.setIndeterminate(true);
        appearance(TerminalAppearance.DEFAULT);
    }

    void refresh(StarterBootstrap.State state) {
        if (state == null) return;
        if (state.ready()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // Percent of done over total, capped at 100. For example, 3 done of 8 gives 37 after
        // integer division, and a total of 0 gives 0 with an indeterminate bar.
        int next = state.total == 0 ? 0 : (int) Math.min(100, state.done * 100 / state.total);
        if (state.phase == shown && percent == next
                && Objects.equals(shownError, state.error)) return;
        shown = state.phase;
        percent = next;
        shownError = state.error;
        boolean failed = state.phase == StarterInstaller.Phase.FAILED;
        progress.setVisibility(failed ? GONE : VISIBLE);
        // An unknown total keeps the bar indeterminate and leaves its progress value unchanged.
        progress.setIndeterminate(state.total == 0);
        if (state.total > 0) progress.setProgress(next);
        // Failed shows the failure text and reading shows plain text, while verifying and
        // installing show text formatted with the percent.
        label.setText(failed ? getContext().getString(R.string.terminal_starter_failed)
                : state.phase == StarterInstaller.Phase.READING
                ? getContext().getString(R.string.terminal_starter_reading)
                : getContext().getString(state.phase == StarterInstaller.Phase.VERIFYING
                ? R.string.terminal_starter_verifying : R.string.terminal_starter_installing, next));
        retry.setVisibility(failed ? VISIBLE : GONE);
        details.setVisibility(failed ? VISIBLE : GONE);
        // Each redraw collapses the error text again, even if the user had expanded it.
        detail.setVisibility(GONE);
        detail.setText(state.error == null ? "" : state.error);
    }

    void appearance(TerminalAppearance.State state) {
        TerminalChrome colors = TerminalChrome.of(state);
        setBackgroundColor(colors.surface);
        label.setTextColor(colors.text);
        detail.setTextColor(colors.text);
        TerminalWidgets.key(retry, colors, colors.text);
        TerminalWidgets.key(details, colors, colors.text);
        // Both tints use the text color so the bar matches the label.
        progress.setProgressTintList(ColorStateList.valueOf(colors.text));
        progress.setIndeterminateTintList(ColorStateList.valueOf(colors.text));
    }
}
