/*
 * Builds and runs a modal settings dialog for the terminal, showing one page of widgets at a time
 * inside a single scrolling column. show() creates the dialog and must run first, since showPage,
 * save and refresh all read the dialog and content fields. Each page's builder adds views and
 * keeps references to the widgets that refresh later fills in. Widget listeners pass a change to
 * save, which marks a save in progress, calls the TerminalService setter and waits for its
 * completion callback. refresh reads the service state back into the widgets, using the reflecting
 * flag so those programmatic updates do not trigger new saves.
 */
package com.brivero.next.coreterminal;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.brivero.next.usbwriter.UsbBlockDevice;
import com.brivero.next.usbwriter.UsbInstallerTexts;
import com.brivero.next.usbwriter.UsbWriteState;
import com.brivero.next.usbwriter.UsbWriter;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Meant for use from one thread: listeners, completion callbacks and refresh all read and write
 * the same flags and widget fields without any locking.
 */
final class TerminalSettingsPanel {
    /**
     * Back leads from FONT, CURSOR and OPACITY to STYLE, and from every other page to HOME, where
     * the Back button is hidden.
     */
    private enum Page { HOME, STYLE, FONT, CURSOR, OPACITY, HISTORY, USB, DISPLAY, REPEAT }

    private final Context context; private final Supplier<TerminalService> service;
    private final Consumer<Integer> opacityPreview;
    private final Runnable actions; private final Runnable export;
    private final TerminalDialogs dialogs; private AlertDialog dialog; private LinearLayout content;
    private ScrollView scroll;
    private Page page; private Switch clearSwitch, linksSwitch, usbSwitch, hdmiSwitch; private RadioGroup choices;
    private TextView sizeLabel, appearanceSummary, usbStatus, hdmiStatus, inputStatus, opacityLabel; private SeekBar opacity;
    /**
     * saving stays true from the start of save until its completion callback, which blocks a
     * second change. reflecting is true only while refresh writes into widgets. dirty forces the
     * next refresh to rewrite everything. The reflected fields hold the values that the last full
     * refresh wrote.
     */
    private boolean saving, reflecting, dirty = true, reflectedAvailable, reflectedLinks, reflectedUsb, reflectedHdmi, reflectedSaving;
    private boolean reflectedDraggingOpacity;
    /**
     * True between the start and the end of a touch drag on the opacity bar. During a drag,
     * progress changes only preview, and refresh leaves the bar's position alone.
     */
    private boolean draggingOpacity;
    private TerminalAppearance.State reflectedAppearance; private ClearMode reflectedClear;
    private TerminalRepeat.Speed reflectedRepeat;
    private String reflectedUsbStatus, reflectedHdmiStatus;
    private TerminalLandscape.Mode reflectedLandscape;
    private TerminalLandscape.State reflectedDisplayState;
    /**
     * The home page shows the sessions, account, storage and about buttons only when their action
     * was set before that page was built; usbAction is read when its button is clicked.
     */
    private Runnable sessionsAction, storageAction, aboutAction, accountAction, usbAction;

    void setSessionsAction(Runnable action) { sessionsAction = action; }
    void setStorageAction(Runnable action) { storageAction = action; }
    void setAboutAction(Runnable action) { aboutAction = action; }
    void setAccountAction(Runnable action) { accountAction = action; }
    void setUsbAction(Runnable action) { usbAction = action; }

    /**
     * Stores the collaborators only; no views exist until show() is called.
     */
    TerminalSettingsPanel(Context context, Supplier<TerminalService> service,
                          Runnable export, Runnable actions,
                          TerminalDialogs dialogs,
                          Consumer<Integer> opacityPreview) {
        this.context = context; this.service = service;
        this.export = export; this.actions = actions; this.dialogs = dialogs;
        this.opacityPreview = opacityPreview;
    }

    /**
     * Does nothing while a dialog is already open. When there is no service, or its settings are
     * not available, it shows a toast and opens nothing.
     */
    void show() {
        if (dialog != null) return; TerminalService owner = service.get();
        if (owner == null || !owner.settingsAvailable()) { Toast.makeText(context, R.string.terminal_control_unavailable, Toast.LENGTH_LONG).show(); return; }
        content = new LinearLayout(context); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(8), dp(20), dp(8));
        scroll = new ScrollView(context); scroll.addView(content);
        AlertDialog candidate = new AlertDialog.Builder(context).setTitle(R.string.terminal_settings)
            .setView(scroll).setPositiveButton(android.R.string.ok, null).setNegativeButton(R.string.terminal_settings_back, null).create();
        // The listener compares against its own candidate, so a late dismissal of an earlier
        // dialog cannot wipe the fields of a newer one. Dismissing also clears the saving flag, so
        // callbacks from that dialog's saves are ignored by save's target check.
        dialog = candidate; dialog.setOnDismissListener(ignored -> {
            if (dialog != candidate) return; dialog = null; content = null; scroll = null;
            resetFields(); saving = false; });
        // The negative button is looked up only after the dialog is shown, because AlertDialog
        // creates its buttons then. Replacing its click listener stops it from dismissing the
        // dialog and makes it navigate between pages instead.
        dialogs.show(candidate);
        candidate.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> showPage(page == Page.OPACITY
            || page == Page.FONT || page == Page.CURSOR ? Page.STYLE : Page.HOME));
        showPage(Page.HOME);
    }

    /**
     * Safe to call when nothing is open; dismissal runs the cleanup in the dismiss listener.
     */
    void stop() { if (dialog != null) dialog.dismiss(); }

    /**
     * Clears any opacity preview and drops the widget references of the old page, so refresh never
     * writes into views that are gone. Setting dirty makes the next refresh rewrite the new page
     * completely.
     */
    private void resetFields() {
        opacityPreview.accept(null);
        clearSwitch = null; linksSwitch = null; usbSwitch = null; usbStatus = null; hdmiSwitch = null;
        hdmiStatus = null;
        choices = null; sizeLabel = null; appearanceSummary = null; opacity = null; opacityLabel = null;
        inputStatus = null;
        reflectedDisplayState = null; draggingOpacity = false; dirty = true; }

    /**
     * Rebuilds the content for the page, scrolls it back to the top and sets the title and the
     * Back button's visibility. It then calls refresh so the new widgets show the current values
     * at once.
     */
    private void showPage(Page next) {
        page = next; resetFields(); content.removeAllViews(); scroll.scrollTo(0,0);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(page == Page.HOME ? View.GONE : View.VISIBLE);
        dialog.setTitle(page == Page.HOME ? R.string.terminal_settings : page == Page.STYLE ? R.string.terminal_style
            : page == Page.FONT ? R.string.terminal_font : page == Page.CURSOR ? R.string.terminal_cursor
            : page == Page.OPACITY ? R.string.terminal_opacity : page == Page.USB ? R.string.terminal_usb_title
            : page == Page.DISPLAY ? R.string.terminal_display_title
            : page == Page.REPEAT ? R.string.terminal_repeat : R.string.terminal_history_settings);
        // The opacity page turns off dimming behind the dialog so that the live preview of the
        // terminal stays visible; every other page turns dimming back on.
        if (page == Page.OPACITY) dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        else dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        switch (page) {
            // The home page leaves appearanceSummary empty, and refresh fills it with the style
            // name, font size and opacity. Entries that open another screen or panel dismiss this
            // dialog first.
            case HOME -> { if (sessionsAction != null) button(R.string.terminal_sessions, () -> { dialog.dismiss(); sessionsAction.run(); });
                button(R.string.terminal_style, () -> showPage(Page.STYLE));
                appearanceSummary = text(""); button(R.string.terminal_history_settings, () -> showPage(Page.HISTORY));
                button(R.string.terminal_repeat, () -> showPage(Page.REPEAT));
                button(com.brivero.next.applock.R.string.app_lock_title, () -> {
                    dialog.dismiss(); context.startActivity(new android.content.Intent(
                        context, com.brivero.next.applock.AppLockSettingsActivity.class));
                });
                buildLinks();
                if (accountAction != null) button(R.string.terminal_account, () -> { dialog.dismiss(); accountAction.run(); });
                if (storageAction != null) button(R.string.terminal_storage_title, () -> { dialog.dismiss(); storageAction.run(); });
                button(R.string.terminal_desktop_actions, () -> { dialog.dismiss(); actions.run(); });
                if (aboutAction != null) button(R.string.terminal_about, () -> { dialog.dismiss(); aboutAction.run(); });
                button(R.string.terminal_docs, () -> { dialog.dismiss(); new TerminalDocsPanel(context, dialogs).show(); });
                button(R.string.terminal_display_title, () -> showPage(Page.DISPLAY));
                button(R.string.terminal_usb_title, () -> showPage(Page.USB)); }
            case STYLE -> buildStyle(); case FONT -> buildFonts(); case CURSOR -> buildCursors();
            case OPACITY -> buildOpacity(); case HISTORY -> buildHistory(); case USB -> buildUsb();
            case DISPLAY -> buildDisplay();
            // The label for each repeat speed comes from a string resource looked up by the name
            // "terminal_repeat_" plus the speed's id.
            case REPEAT -> {
                text(context.getString(R.string.terminal_repeat_description));
                choices(TerminalRepeat.Speed.values(), value -> {
                    int resource = context.getResources().getIdentifier("terminal_repeat_" + ((TerminalRepeat.Speed) value).id,
                        "string", context.getPackageName());
                    return context.getString(resource); },
                    (owner, value, done) -> owner.setRepeat((TerminalRepeat.Speed) value, done));
                command("gxm term repeat [set] off|slow|medium|fast|status [--json]"); }
        } refresh(); dialogs.apply(dialog);
    }

    /**
     * sizeLabel starts empty and is filled by refresh with the current font size.
     */
    private void buildStyle() {
        button(R.string.terminal_font, () -> showPage(Page.FONT));
        button(R.string.terminal_cursor, () -> showPage(Page.CURSOR));
        button(R.string.terminal_opacity, () -> showPage(Page.OPACITY));
        sizeLabel = text(""); text(AppearanceMessages.fontDescription(context));
        command("gxm term font-size NUMBER|+|-|reset|status [--json]");
        text(context.getString(R.string.terminal_style_description));
        choices(TerminalAppearance.Style.values(), value -> AppearanceMessages.name(context, (TerminalAppearance.Style) value),
            (owner, value, done) -> owner.setStyle((TerminalAppearance.Style) value, done));
        command("gxm term style list|status|set NAME [--json]");
    }

    /**
     * Each font choice shows its name with a sample line below it, and choices() draws that choice
     * in the font's own typeface.
     */
    private void buildFonts() {
        text(context.getString(R.string.terminal_font_description));
        choices(TerminalAppearance.Font.values(), value -> AppearanceMessages.name(context, (TerminalAppearance.Font) value)
            + "\n" + context.getString(R.string.terminal_font_sample),
            (owner, value, done) -> owner.setFont((TerminalAppearance.Font) value, done));
        command("gxm term font list|status|set NAME [--json]");
    }

    private void buildCursors() {
        text(context.getString(R.string.terminal_cursor_description));
        choices(TerminalAppearance.Cursor.values(), value -> AppearanceMessages.name(context, (TerminalAppearance.Cursor) value),
            (owner, value, done) -> owner.setCursor((TerminalAppearance.Cursor) value, done));
        command("gxm term cursor list|status|set NAME [--json]");
    }

    /**
     * Applies a selected choice through the service. The value is the radio button's tag, and done
     * must be called with null on success or with the error.
     */
    @FunctionalInterface private interface ChoiceChange {
        void apply(TerminalService owner, Object value, Consumer<IOException> done); }

    /**
     * Tags each radio button with its value and gives it a generated id, so refresh can find a
     * button by tag and check it by id. The selected tag is cast back to its enum type inside the
     * ChoiceChange.
     */
    private void choices(Object[] values, Function<Object, String> name, ChoiceChange change) {
        choices = new RadioGroup(context);
        for (Object value : values) {
            RadioButton choice = new RadioButton(context); choice.setId(View.generateViewId());
            choice.setTag(value); choice.setText(name.apply(value));
            if (value instanceof TerminalAppearance.Font font) choice.setTypeface(TerminalFonts.get(context, font));
            choice.setMinHeight(dp(48)); choice.setPadding(dp(8), dp(4), dp(8), dp(4));
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            params.bottomMargin = dp(4); choices.addView(choice, params);
        }
        content.addView(choices, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        choices.setOnCheckedChangeListener((group, checked) -> {
            // Ignores checks made by refresh, changes made while a save is running, and the NO_ID
            // event that clearCheck fires.
            if (reflecting || saving || checked == RadioGroup.NO_ID) return;
            RadioButton selected = group.findViewById(checked); TerminalService owner = service.get();
            if (selected != null && owner != null) save(done -> change.apply(owner, selected.getTag(), done));
        });
    }

    /**
     * Offers only AUTO and OFF. When the service reports ON, refresh clears every check, and
     * inputStatus gains a notice about the override.
     */
    private void buildDisplay() {
        text(context.getString(R.string.terminal_landscape_description));
        command("gxm term landscape auto|off|status [--json]");
        choices(new TerminalLandscape.Mode[] { TerminalLandscape.Mode.AUTO, TerminalLandscape.Mode.OFF },
            value -> landscapeModeName(context, (TerminalLandscape.Mode) value),
            (owner, value, done) -> owner.setLandscapeMode((TerminalLandscape.Mode) value, done));
        inputStatus = text(""); hdmiSwitch = new Switch(context);
        hdmiSwitch.setText(R.string.terminal_hdmi_auto); hdmiSwitch.setPadding(0, dp(16), 0, dp(8));
        hdmiSwitch.setMinHeight(dp(48)); content.addView(hdmiSwitch, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        text(context.getString(R.string.terminal_hdmi_auto_description));
        command("gxm hdmi auto-takeover on|off|status [--json]");
        hdmiSwitch.setOnCheckedChangeListener((view, checked) -> {
            if (reflecting || saving) return; TerminalService owner = service.get();
            if (owner != null) save(done -> owner.setHdmiAutoTakeover(checked, done));
        }); hdmiStatus = text("");
    }

    /**
     * Falls back to the mode's raw id when no string resource has the name
     * "terminal_landscape_mode_" plus the id, because getIdentifier returns 0 for a missing name.
     */
    private static String landscapeModeName(Context context, TerminalLandscape.Mode mode) {
        int resource = context.getResources().getIdentifier(
            "terminal_landscape_mode_" + mode.id, "string", context.getPackageName());
        return resource == 0 ? mode.id : context.getString(resource); }

    /**
     * A touch drag updates the label and preview on every step and saves once, on release.
     * Progress changes from the user outside a drag, such as key presses, save at once. For
     * example, dragging from 40 to 70 previews each value between them and then calls
     * setOpacity(70) only once.
     */
    private void buildOpacity() {
        opacityLabel = text(""); opacity = new SeekBar(context); opacity.setMax(TerminalAppearance.MAX_OPACITY);
        opacity.setContentDescription(context.getString(R.string.terminal_opacity));
        content.addView(opacity, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        opacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar bar) { draggingOpacity = true; }
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
                if (!user || reflecting || saving) return;
                opacityLabel.setText(context.getString(R.string.terminal_opacity_value, value));
                opacityPreview.accept(value); if (!draggingOpacity) setOpacity(value); }
            @Override public void onStopTrackingTouch(SeekBar bar) {
                draggingOpacity = false; setOpacity(bar.getProgress()); } });
        text(context.getString(R.string.terminal_opacity_description));
        command("gxm term opacity NUMBER|status|reset [--json]");
    }

    /**
     * When no save can start, the preview is cleared so the terminal shows the stored opacity
     * again. After a save finishes, the preview is cleared only if the same dialog is still open,
     * because dismissing has already cleared it.
     */
    private void setOpacity(int value) {
        TerminalService owner = service.get();
        if (owner == null || saving || dialog == null) { opacityPreview.accept(null); return; }
        AlertDialog target = dialog;
        save(done -> owner.setOpacity(value, error -> {
            if (dialog == target) opacityPreview.accept(null); done.accept(error); }));
    }

    /**
     * Shown on the home page. The switch position is set by refresh, and a user toggle saves the
     * new links setting.
     */
    private void buildLinks() {
        linksSwitch = new Switch(context); linksSwitch.setText(R.string.terminal_links);
        linksSwitch.setMinHeight(dp(48)); content.addView(linksSwitch, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        text(context.getString(R.string.terminal_links_description));
        command("gxm term links on|off|status [--json]");
        linksSwitch.setOnCheckedChangeListener((view, checked) -> {
            if (reflecting || saving) return; TerminalService owner = service.get();
            if (owner != null) save(done -> owner.setLinks(checked, done)); });
    }

    /**
     * The run button dismisses first and then reads usbAction, so an action that is not set just
     * closes the dialog.
     */
    private void buildUsb() {
        usbSwitch = new Switch(context); usbSwitch.setText(R.string.terminal_usb_auto);
        usbSwitch.setPadding(0, dp(8), 0, dp(16)); usbSwitch.setMinHeight(dp(48));
        content.addView(usbSwitch, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        text(context.getString(R.string.terminal_usb_auto_description));
        command("gxm usb auto-prompt on|off|status [--json]");
        usbSwitch.setOnCheckedChangeListener((view, checked) -> {
            if (reflecting || saving) return; TerminalService owner = service.get();
            if (owner != null) save(done -> owner.setUsbAutoPrompt(checked, done)); });
        usbStatus = text("");
        button(R.string.terminal_usb_run, () -> {
            dialog.dismiss(); Runnable action = usbAction;
            if (action != null) action.run(); });
        button(com.brivero.next.usbwriter.R.string.pc_tools_title, () -> {
            dialog.dismiss(); context.startActivity(new android.content.Intent(
                context, com.brivero.next.usbwriter.PcToolsActivity.class));
        });
        command("gxm usb tools open|start [--base HTTPS_URL/] [--json]\ngxm usb tools status|cancel [--json]");
        text(context.getString(R.string.terminal_usb_run_description));
        command("brivero-usb-install [--auto] [--device ID] [--manifest URL]");
        text(context.getString(R.string.terminal_usb_status_description));
        command("gxm usb status [--device ID] [--manifest URL] [--json]");
    }

    /**
     * Returns an empty string when the service has no USB writer. An empty device label is shown
     * as the "none" text. The writing phases clamp progress to at least 0, so a progress of -1
     * shows as 0. Other phases show only the device line.
     */
    private String usbStatusText(TerminalService owner) {
        UsbWriter usb = owner.usb(); if (usb == null) return "";
        UsbWriteState state = usb.state();
        String device = UsbBlockDevice.label(usb.device(null));
        String deviceText = device.isEmpty() ? context.getString(R.string.terminal_usb_status_none)
            : context.getString(R.string.terminal_usb_status_device, device);
        return switch (state.phase) {
            case AWAITING_PERMISSION, PREPARING, WRITING -> deviceText + "\n"
                + context.getString(R.string.terminal_usb_status_writing,
                    Math.max(0, state.progress));
            case DONE -> deviceText + "\n" + context.getString(R.string.terminal_usb_status_done);
            case FAILED -> deviceText + "\n" + context.getString(R.string.terminal_usb_status_failed,
                UsbInstallerTexts.errorText(context, state.errorCode));
            case CANCELLED -> deviceText + "\n" + context.getString(R.string.terminal_usb_status_cancelled);
            default -> deviceText;
        };
    }

    /**
     * Switch on means ClearMode.KEEP and off means STRICT, matching how refresh sets the switch.
     */
    private void buildHistory() {
        clearSwitch = new Switch(context); clearSwitch.setText(R.string.terminal_clear_keep);
        clearSwitch.setPadding(0, dp(8), 0, dp(16)); clearSwitch.setMinHeight(dp(48));
        content.addView(clearSwitch, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        text(context.getString(R.string.terminal_clear_description));
        command("gxm term clear-mode keep|strict|status [--json]");
        clearSwitch.setOnCheckedChangeListener((view, checked) -> {
            if (reflecting || saving) return; TerminalService owner = service.get();
            if (owner != null) save(done -> owner.setClearMode(checked ? ClearMode.KEEP : ClearMode.STRICT, done)); });
        button(R.string.terminal_export, () -> { dialog.dismiss(); export.run(); });
    }

    /**
     * Allows one change at a time, and only while a dialog is open. It calls refresh before the
     * change so the controls are disabled while the change runs. The callback is dropped if the
     * dialog was dismissed or replaced in the meantime. Otherwise it clears saving and refreshes,
     * which sets the widgets from whatever the service now reports, and shows a toast if the
     * change reported an error.
     */
    private void save(java.util.function.Consumer<Consumer<IOException>> change) {
        if (saving || dialog == null) return;
        AlertDialog target = dialog; saving = true; refresh();
        change.accept(error -> {
            if (dialog != target) return; saving = false; refresh();
            if (error != null) Toast.makeText(context, R.string.terminal_settings_failed, Toast.LENGTH_LONG).show(); }); }

    /**
     * Can be called any number of times. When the service is unavailable it uses fixed defaults:
     * default appearance, STRICT, links on, MEDIUM, AUTO, and USB and HDMI off. Status texts are
     * built only when their views exist on the current page. Appearance and display state are
     * compared by reference, so a new state object counts as a change even when its contents are
     * equal.
     */
    void refresh() {
        if (dialog == null) return; TerminalService owner = service.get();
        boolean available = owner != null && owner.settingsAvailable();
        TerminalAppearance.State value = available ? owner.appearance() : TerminalAppearance.DEFAULT;
        ClearMode clear = available ? owner.clearMode() : ClearMode.STRICT; boolean links = !available || owner.linksEnabled();
        TerminalRepeat.Speed repeatSpeed = available ? owner.repeatSpeed() : TerminalRepeat.Speed.MEDIUM;
        boolean usbAutoPrompt = available && owner.usbAutoPrompt();
        String usbText = available && usbStatus != null ? usbStatusText(owner) : "";
        boolean hdmiAutoTakeover = available && owner.hdmiAutoTakeover();
        TerminalLandscape.Mode landscape = available ? owner.landscapeMode() : TerminalLandscape.Mode.AUTO;
        TerminalLandscape.State inputState = available && owner.landscape() != null ? owner.landscape().state() : null;
        String hdmiText = available && hdmiStatus != null ? hdmiStatusText(owner) : "";
        // Nothing changed since the last pass: leave the views alone.
        if (!dirty && reflectedAppearance == value && reflectedClear == clear
            && reflectedAvailable == available && reflectedLinks == links && reflectedRepeat == repeatSpeed
            && reflectedUsb == usbAutoPrompt && usbText.equals(reflectedUsbStatus)
            && reflectedHdmi == hdmiAutoTakeover && hdmiText.equals(reflectedHdmiStatus)
            && reflectedLandscape == landscape && (inputStatus == null || reflectedDisplayState == inputState)
            && reflectedSaving == saving && reflectedDraggingOpacity == draggingOpacity) return;
        // Records the snapshot before writing the widgets, so an identical snapshot on the next
        // call returns early.
        dirty = false; reflectedAppearance = value; reflectedClear = clear; reflectedAvailable = available;
        reflectedSaving = saving; reflectedLinks = links; reflectedUsb = usbAutoPrompt;
        reflectedUsbStatus = usbText; reflectedRepeat = repeatSpeed;
        reflectedHdmi = hdmiAutoTakeover; reflectedHdmiStatus = hdmiText; reflectedLandscape = landscape;
        reflectedDisplayState = inputState; reflectedDraggingOpacity = draggingOpacity;
        // Controls are usable only while the service is available and no save is pending; while
        // saving, the widgets are disabled but keep their values.
        boolean enabled = available && !saving;
        if (clearSwitch != null) clearSwitch.setEnabled(enabled); if (linksSwitch != null) linksSwitch.setEnabled(enabled);
        if (usbSwitch != null) usbSwitch.setEnabled(enabled); if (hdmiSwitch != null) hdmiSwitch.setEnabled(enabled);
        if (choices != null) for (int i = 0; i < choices.getChildCount(); i++) choices.getChildAt(i).setEnabled(enabled);
        if (opacity != null) opacity.setEnabled(enabled);
        if (!available || saving) return; reflecting = true; try {
            if (appearanceSummary != null) appearanceSummary.setText(context.getString(R.string.terminal_appearance_summary,
                AppearanceMessages.name(context, value.style), value.fontSize, value.opacity));
            if (clearSwitch != null) clearSwitch.setChecked(clear == ClearMode.KEEP);
            if (linksSwitch != null) linksSwitch.setChecked(links);
            if (usbSwitch != null) usbSwitch.setChecked(usbAutoPrompt);
            if (usbStatus != null) usbStatus.setText(usbText);
            if (hdmiSwitch != null) hdmiSwitch.setChecked(hdmiAutoTakeover);
            // Display details are written only when the service supplies a landscape state;
            // otherwise the text keeps what it showed before.
            if (hdmiStatus != null) hdmiStatus.setText(hdmiText); if (inputStatus != null && inputState != null) {
                String override = landscape == TerminalLandscape.Mode.ON
                    ? context.getString(R.string.terminal_landscape_override_active) + "\n\n" : "";
                inputStatus.setText(override + context.getString(R.string.terminal_display_devices,
                    context.getString(inputState.keyboard ? R.string.terminal_device_connected
                        : R.string.terminal_device_disconnected),
                    context.getString(inputState.mouse ? R.string.terminal_device_connected
                        : R.string.terminal_device_disconnected),
                    inputState.width, inputState.height, inputState.columns, inputState.rows));
            }
            // ON has no radio button, so clearing the checks leaves no option selected. The
            // resulting NO_ID event is ignored because reflecting is set.
            if (choices != null && page == Page.DISPLAY && landscape == TerminalLandscape.Mode.ON) choices.clearCheck();
            // Tags are compared by identity with each current enum value. Only one page's choices
            // exist at a time, and its tags belong to a single enum type, so only the matching
            // option gets checked.
            if (choices != null) for (int i = 0; i < choices.getChildCount(); i++) { View child = choices.getChildAt(i); Object tag = child.getTag();
                if (tag == value.style || tag == value.font || tag == value.cursor || tag == landscape
                    || tag == repeatSpeed) choices.check(child.getId()); }
            if (sizeLabel != null) sizeLabel.setText(context.getString(R.string.terminal_font_size_value, value.fontSize));
            // Skipped during a drag so the thumb does not jump back to the stored value under the
            // user's finger.
            if (opacity != null && !draggingOpacity) { opacity.setProgress(value.opacity);
                opacityLabel.setText(context.getString(R.string.terminal_opacity_value, value.opacity)); }
        } finally { reflecting = false; } dialogs.apply(dialog); }

    /**
     * Appends a full-width text view to the current page and returns it, so callers can keep it
     * for refresh to fill in.
     */
    private TextView text(String value) {
        TextView label = new TextView(context); label.setText(value); label.setPadding(0,dp(8),0,dp(12));
        content.addView(label, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); return label; }

    /**
     * Shows the equivalent command-line usage in a text that can be selected, so the user can copy
     * it.
     */
    private void command(String usage) { text(context.getString(R.string.terminal_setting_command, usage)).setTextIsSelectable(true); }

    /**
     * Keeps the title's own capitalisation and gives the button a minimum height of 48dp.
     */
    private Button button(int title, Runnable action) {
        Button entry = new Button(context); entry.setText(title); entry.setAllCaps(false);
        entry.setMinHeight(dp(48)); entry.setOnClickListener(v -> action.run());
        content.addView(entry, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); return entry; }

    /**
     * Maps the service's HDMI phase string to a message. "active" uses the pinned text only when
     * protection equals "pinned", and the soft text otherwise. Any phase other than "active" or
     * "watching" shows the off text.
     */
    private String hdmiStatusText(TerminalService owner) {
        HdmiSettings.State state = owner.hdmiState();
        return switch (state.phase) {
            case "active" -> context.getString(state.protection.equals("pinned")
                ? R.string.terminal_hdmi_status_active_pinned : R.string.terminal_hdmi_status_active_soft,
                state.display);
            case "watching" -> context.getString(R.string.terminal_hdmi_status_watching);
            default -> context.getString(R.string.terminal_hdmi_status_off); }; }

    /**
     * Converts dp to pixels with the screen density and rounds the result: at density 1.5, dp(48)
     * gives 72, and at density 2.0 it gives 96.
     */
    private int dp(int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
}
