/*
 * Shows the registry's terminal sessions in a dialog and routes a chosen session to its actions.
 * show builds the list dialog once, and refresh rebuilds its buttons only when the registry
 * revision or a session phase changes. Tapping a row closes the list and opens actions, whose menu
 * passes open, end and close to the callbacks given at construction, handles rename and preview
 * here, or detaches through the registry. The registry is fetched from the service supplier on
 * each use, and each path returns early when there is no service. The list's dismiss listener
 * resets the list state, so a later show starts fresh.
 */
package com.brivero.next.coreterminal;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;
import java.util.function.Supplier;

final class TerminalSessionsPanel {
    private final Context context;
    private final Supplier<TerminalService> owner;
    private final TerminalDialogs dialogs;
    private final Consumer<String> select;
    private final Consumer<String> close;
    private final Consumer<String> end;
    private final Runnable changed;
    private AlertDialog list;
    private LinearLayout rows;
    /**
     * Registry revision followed by each entry's phase, joined with '/'. It is empty while no list
     * is shown, so the first refresh always builds the rows.
     */
    private String signature = "";

    TerminalSessionsPanel(Context context, Supplier<TerminalService> owner, TerminalDialogs dialogs,
                          Consumer<String> select, Consumer<String> close, Consumer<String> end,
                          Runnable changed) {
        this.context = context;
        this.owner = owner;
        this.dialogs = dialogs;
        this.select = select;
        this.close = close;
        this.end = end;
        this.changed = changed;
    }

    private TerminalRegistry registry() {
        TerminalService service = owner.get();
        return service == null ? null : service.registry();
    }

    private String title(TerminalRegistry registry, TerminalRegistry.Entry entry) {
        // The number alone when no custom name is set; otherwise the number, a middle dot and the
        // name.
        return registry.number(entry.id) + (entry.customName.isEmpty() ? ""
                : " \u00b7 " + entry.customName);
    }

    void show() {
        // Only one list exists at a time, so a call while it is open does nothing.
        if (registry() == null || list != null) return;
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
        rows.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(rows);
        list = new AlertDialog.Builder(context).setTitle(R.string.terminal_sessions)
                .setView(scroll).setPositiveButton(android.R.string.ok, null).create();
        // Clearing these references lets refresh and show see that the list is gone.
        list.setOnDismissListener(dialog -> {
            list = null;
            rows = null;
            signature = "";
        });
        dialogs.show(list);
        refresh();
    }

    void refresh() {
        TerminalRegistry registry = registry();
        if (list == null || registry == null) return;
        StringBuilder next = new StringBuilder().append(registry.revision());
        for (TerminalRegistry.Entry entry : registry.entries()) {
            next.append('/').append(SessionCommands.phase(entry));
        }
        // If the revision and phases match the last build, the existing buttons stay in place.
        if (next.toString().equals(signature)) return;
        signature = next.toString();
        rows.removeAllViews();
        for (TerminalRegistry.Entry entry : registry.entries()) {
            Button row = new Button(context);
            row.setAllCaps(false);
            // Looks up a string resource named terminal_session_ plus the phase. When none exists
            // (id 0), the raw phase text is shown instead.
            int phase = context.getResources().getIdentifier("terminal_session_"
                            + SessionCommands.phase(entry), "string", context.getPackageName());
            row.setText(context.getString(R.string.terminal_session_row, title(registry, entry),
                    context.getString(entry.attached ? R.string.terminal_session_attached
                            : R.string.terminal_session_detached),
                    phase == 0 ? SessionCommands.phase(entry) : context.getString(phase)));
            // The entry captured here belongs to this build; actions looks it up again by id.
            row.setOnClickListener(view -> {
                list.dismiss();
                actions(entry.id);
            });
            rows.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        dialogs.apply(list);
    }

    void actions(String id) {
        TerminalRegistry registry = registry();
        // Nothing is shown when the service is gone or the id is no longer registered.
        TerminalRegistry.Entry entry = registry == null ? null : registry.get(id);
        if (entry == null) return;
        int[] labels = {R.string.terminal_session_open, R.string.terminal_session_rename,
                R.string.terminal_session_preview, R.string.terminal_session_hide,
                R.string.terminal_end, R.string.terminal_tab_close};
        String[] text = new String[labels.length];
        for (int index = 0; index < text.length; index++) text[index] = context.getString(labels[index]);
        dialogs.show(new AlertDialog.Builder(context).setTitle(title(registry, entry)).setItems(text,
                (dialog, which) -> {
                    // Ignores a choice made after the service's registry was replaced, or after
                    // the entry with this id was replaced or removed. Both checks compare by
                    // reference.
                    if (registry() != registry || registry.get(id) != entry) return;
                    switch (which) {
                        case 0: select.accept(id); break;
                        case 1: rename(entry); break;
                        case 2: preview(entry); break;
                        // Detaching happens here directly, and the changed callback then lets the
                        // owner update.
                        case 3: registry.detach(id); changed.run(); break;
                        case 4: end.accept(id); break;
                        case 5: close.accept(id); break;
                    }
                }).setNegativeButton(android.R.string.cancel, null).create());
    }

    private void rename(TerminalRegistry.Entry entry) {
        EditText name = new EditText(context);
        name.setSingleLine(true);
        name.setText(entry.customName);
        name.setHint(R.string.terminal_session_name_hint);
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.terminal_session_rename)
                .setView(name).setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null).create();
        // The positive button's listener is swapped in once the dialog is shown, so a tap no
        // longer dismisses it by default. A name rejected with IllegalArgumentException keeps the
        // dialog open with an error, while a false result from rename or a missing registry just
        // closes it.
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    try {
                        TerminalRegistry registry = registry();
                        if (registry == null || !registry.rename(entry.id, name.getText().toString())) {
                            dialog.dismiss();
                            return;
                        }
                        changed.run();
                        dialog.dismiss();
                    } catch (IllegalArgumentException problem) {
                        name.setError(context.getString(R.string.terminal_session_name_invalid));
                    }
                }));
        dialogs.show(dialog);
    }

    private void preview(TerminalRegistry.Entry entry) {
        TextView text = new TextView(context);
        text.setText(R.string.terminal_session_loading);
        text.setTextIsSelectable(true);
        text.setTypeface(Typeface.MONOSPACE);
        text.setPadding(20, 12, 20, 12);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(text);
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.terminal_session_preview)
                .setView(scroll).setPositiveButton(R.string.terminal_session_open,
                        (done, button) -> select.accept(entry.id))
                .setNegativeButton(android.R.string.cancel, null).create();
        dialogs.show(dialog);
        // The preview is fetched off the UI thread, and any exception becomes the unavailable
        // message.
        Thread worker = new Thread(() -> {
            String result;
            try { result = SessionCommands.preview(entry.session); }
            catch (Exception problem) { result = context.getString(R.string.terminal_action_unavailable); }
            final String value = result;
            text.post(() -> {
                // The result is posted to the text view's thread and dropped if the dialog was
                // closed in the meantime.
                if (dialog.isShowing()) text.setText(value);
            });
        }, "Brivero-session-preview");
        // Marked as a daemon, so this thread does not on its own keep the runtime from shutting
        // down.
        worker.setDaemon(true);
        worker.start();
    }
}
