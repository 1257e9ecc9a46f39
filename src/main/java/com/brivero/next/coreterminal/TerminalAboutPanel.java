/*
 * Builds both dialogs the same way: TextViews in a vertical LinearLayout inside a ScrollView,
 * shown through TerminalDialogs. Acceptance of the welcome is one boolean in the
 * "brivero.introduction" preferences. pending() reads it, and Start writes it before running
 * onStart. Each dialog field holds the dialog currently open, so a second call while one is
 * showing does nothing. Every dismiss listener clears its field only if the field still points to
 * that same dialog.
 */
package com.brivero.next.coreterminal;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivero.next.BuildConfig;

/**
 * The first-run welcome and the About dialog. Until the welcome's Start button is pressed, once
 * per install, pending() holds and no session is started.
 */
final class TerminalAboutPanel {
    /** Taps on the version line that run the advanced action. */
    private static final int HIDDEN_TAPS = 7;

    private final Activity activity;
    private final TerminalDialogs dialogs;
    private final Runnable onStart;
    private final SharedPreferences prefs;
    /**
     * May be null; the version taps then do nothing.
     */
    private Runnable advancedAction;
    private AlertDialog welcome;
    private AlertDialog about;
    /**
     * Counts version-line taps for the About dialog currently open; show() resets it to 0.
     */
    private int taps;

    TerminalAboutPanel(Activity activity, TerminalDialogs dialogs, Runnable onStart) {
        this.activity = activity;
        this.dialogs = dialogs;
        this.onStart = onStart;
        // The same file as the account panel's one-time offer.
        prefs = activity.getSharedPreferences("brivero.introduction", Context.MODE_PRIVATE);
    }

    void setAdvancedAction(Runnable action) { advancedAction = action; }

    /**
     * Missing preference counts as not accepted, so a fresh install starts pending.
     */
    boolean pending() { return !prefs.getBoolean("welcome_accepted", false); }

    /** Shows the welcome while it is not accepted; it cannot be cancelled, only started. */
    void welcome() {
        // Returns early once accepted, while a welcome is already open, or while the activity is
        // finishing.
        if (!pending() || welcome != null || activity.isFinishing()) return;
        LinearLayout content = content();
        text(content, activity.getString(R.string.terminal_about_subtitle));
        text(content, activity.getString(R.string.terminal_about_body));
        text(content, activity.getString(R.string.terminal_about_development));
        // setCancelable(false) stops Back and outside taps from dismissing the dialog, so Start is
        // the only way out.
        AlertDialog created = new AlertDialog.Builder(activity).setTitle(R.string.terminal_welcome)
                .setView(scroll(content)).setCancelable(false)
                .setPositiveButton(R.string.terminal_about_start, (dialog, which) -> {
                    // Recorded before the start, so the session it starts is not held back.
                    prefs.edit().putBoolean("welcome_accepted", true).apply();
                    onStart.run();
                }).create();
        welcome = created;
        // The identity check stops a stale listener from clearing a newer welcome. For example,
        // stop() followed by welcome() sets a new dialog before the old dialog's dismiss listener
        // runs.
        created.setOnDismissListener(dialog -> { if (welcome == created) welcome = null; });
        dialogs.show(created);
    }

    /** The About dialog: version, website, and the hidden trigger on the version line. */
    void show() {
        if (about != null || activity.isFinishing()) return;
        LinearLayout content = content();
        text(content, activity.getString(R.string.terminal_about_subtitle));
        // The version resource is formatted with the version name and the version code from
        // BuildConfig.
        TextView version = text(content, activity.getString(R.string.terminal_about_version,
                BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
        text(content, activity.getString(R.string.terminal_about_body));
        text(content, activity.getString(R.string.terminal_about_development));
        Button website = new Button(activity);
        website.setAllCaps(false);
        website.setText(R.string.terminal_website_label);
        website.setMinHeight(TerminalWidgets.dp(website, 48));
        website.setOnClickListener(view -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(activity.getString(R.string.terminal_website_url))));
            } catch (ActivityNotFoundException | SecurityException unavailable) {
                Toast.makeText(activity, R.string.terminal_action_unavailable, Toast.LENGTH_LONG).show();
            }
        });
        content.addView(website, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        AlertDialog created = new AlertDialog.Builder(activity).setTitle(R.string.terminal_about)
                .setView(scroll(content)).setPositiveButton(android.R.string.ok, null).create();
        about = created;
        taps = 0;
        // The count starts again with each About dialog; the last tap closes it first, so the
        // advanced panel does not open under it.
        version.setOnClickListener(view -> {
            // Taps 1 to 6 only count; the 7th dismisses the dialog and runs the action. With no
            // action set, taps go on counting and nothing happens.
            if (++taps < HIDDEN_TAPS || advancedAction == null) return;
            created.dismiss();
            advancedAction.run();
        });
        created.setOnDismissListener(dialog -> { if (about == created) about = null; });
        dialogs.show(created);
    }

    /** The dismiss listeners run later, so the fields are cleared here for a quick restart. */
    void stop() {
        // Dismissing here still triggers the listeners later; by then their identity checks find
        // the fields already null.
        if (welcome != null) welcome.dismiss();
        if (about != null) about.dismiss();
        welcome = null;
        about = null;
    }

    private LinearLayout content() {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = TerminalWidgets.dp(content, 20);
        // 20 dp of padding at the sides and half of it, 10 dp, at the top and bottom.
        content.setPadding(pad, pad / 2, pad, pad / 2);
        return content;
    }

    private ScrollView scroll(LinearLayout content) {
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        return scroll;
    }

    private TextView text(LinearLayout content, String value) {
        TextView view = new TextView(activity);
        view.setText(value);
        // Adds 6 dp above and below each text, so neighbouring paragraphs are 12 dp apart.
        int spacing = TerminalWidgets.dp(view, 6);
        view.setPadding(0, spacing, 0, spacing);
        content.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return view;
    }
}
