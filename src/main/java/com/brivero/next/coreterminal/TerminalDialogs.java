/*
 * Keeps the terminal's AlertDialogs in step with the current terminal style. Dialogs opened
 * through show are recorded and styled. refresh later drops closed ones and restyles the rest only
 * when the style has changed since its last run. Styling sets the window palette, then walks the
 * view tree recursively; list rows added later are styled as they appear. stop dismisses every
 * recorded dialog and clears the list.
 */
package com.brivero.next.coreterminal;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.brivero.next.applock.AppLock;
import com.brivero.next.settingsui.SettingsPalette;
import com.brivero.next.settingsui.SettingsUi;

import java.util.ArrayList;
import java.util.function.Supplier;

final class TerminalDialogs {
    private final ArrayList<AlertDialog> opened;
    private final Supplier<TerminalAppearance.State> appearance;
    /**
     * Style from the last refresh that restyled; it starts null, so the first refresh always
     * applies.
     */
    private TerminalAppearance.Style applied;

    TerminalDialogs(Supplier<TerminalAppearance.State> appearance) {
        opened = new ArrayList<>();
        this.appearance = appearance;
    }

    /**
     * Styling runs after show because an AlertDialog builds its window content and list view when
     * it is first shown.
     */
    void show(AlertDialog dialog) {
        opened.add(dialog);
        dialog.show();
        apply(dialog);
    }

    void refresh() {
        // Pruning first keeps closed dialogs from being restyled or held indefinitely.
        opened.removeIf(candidate -> !candidate.isShowing());
        TerminalAppearance.Style style = appearance.get().style;
        if (applied == style) {
            return;
        }
        applied = style;
        for (AlertDialog dialog : opened) {
            apply(dialog);
        }
    }

    void apply(AlertDialog dialog) {
        // The palette is read once per call from the supplier's current style.
        SettingsPalette colors = TerminalSettingsTheme.palette(appearance.get().style);
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // Keep dialog contents out of screenshots while the app lock is on.
        if (AppLock.get(dialog.getContext()).enabled()) {
            // The flag is only added here, never cleared, so a dialog keeps it for as long as it
            // stays open.
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        View root = window.getDecorView();
        SettingsUi.dialog(window, colors);
        style(root, colors);
        ListView list = dialog.getListView();
        if (list != null) {
            // ListView creates row views lazily as it lays out and scrolls, so rows added later
            // are styled here. They use the style current when they are added, not the palette
            // this call captured.
            list.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    style(child, TerminalSettingsTheme.palette(
                            appearance.get().style));
                }

                @Override
                public void onChildViewRemoved(View parent, View child) { }
            });
        }
    }

    /**
     * Views tagged with a Style get a second palette for that style as the item palette, letting a
     * row preview its own style. Other views get null. The method then recurses into every child
     * with the dialog palette.
     */
    private void style(View view, SettingsPalette colors) {
        SettingsPalette item = view.getTag()
                instanceof TerminalAppearance.Style
                ? TerminalSettingsTheme.palette(
                (TerminalAppearance.Style) view.getTag())
                : null;
        SettingsUi.style(view, colors, item);
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            for (int i = 0; i < parent.getChildCount(); i++) {
                style(parent.getChildAt(i), colors);
            }
        }
    }

    void stop() {
        // Dismisses from a snapshot of the list, then clears the list itself.
        for (AlertDialog dialog : new ArrayList<>(opened)) {
            dialog.dismiss();
        }
        opened.clear();
    }
}
