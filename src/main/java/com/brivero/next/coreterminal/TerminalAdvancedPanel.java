/*
 * Shows the advanced settings dialog for the current TerminalService, but only after discover()
 * has unlocked advanced mode and the service still reports itself unlocked. The landscape switch
 * and the lock button send asynchronous changes through save(). refresh() then copies the
 * service's mode state back into the controls, and it closes the dialog once the service is gone
 * or locked again. A generation counter and a check that the dialog is still the same object make
 * late callbacks from a stop() call or an earlier dialog do nothing.
 */
package com.brivero.next.coreterminal;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Advanced dialogue for the landscape override and the advanced lock. */
final class TerminalAdvancedPanel {
	private final Context context;
	private final Supplier<TerminalService> service;
	private final TerminalDialogs dialogs;
	private final Runnable returnFocus;
	private AlertDialog dialog;
	private Switch forced;
	private TerminalModes.State reflected;
	private boolean reflecting, saving, opening;
	/**
	 * Incremented by every discover() and stop(), so an unlock callback that finishes after stop()
	 * sees a different number and is ignored.
	 */
	private long generation;
	private Runnable pcAction;

	TerminalAdvancedPanel(Context context, Supplier<TerminalService> service,
			TerminalDialogs dialogs, Runnable returnFocus) {
		this.context = context;
		this.service = service;
		this.dialogs = dialogs;
		this.returnFocus = returnFocus;
	}

	void setPcAction(Runnable value) {
		pcAction = value;
	}

	/** Unlocks the current service before showing the panel. */
	void discover() {
		TerminalService current = service.get();
		// A second call while the unlock is in flight or while the dialog is open does nothing, so
		// at most one dialog exists.
		if (dialog != null || opening) return;
		if (current == null || !current.settingsAvailable()) {
			Toast.makeText(context, R.string.terminal_control_unavailable, Toast.LENGTH_LONG).show();
			return;
		}
		long pending = ++generation;
		opening = true;
		current.setAdvanced(true, error -> {
			if (pending != generation) return;
			opening = false;
			if (error != null) {
				failed(error);
				return;
			}
			// The dialog opens only if the same service instance is still current and its modes
			// report unlocked when the callback arrives.
			if (service.get() == current && current.modes().unlocked) show();
		});
	}

	private void show() {
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		int padding = Math.round(20 * context.getResources().getDisplayMetrics().density);
		content.setPadding(padding, padding / 2, padding, padding / 2);
		text(content, context.getString(R.string.terminal_advanced_description));
		if (pcAction != null) {
			Button pc = new Button(context);
			pc.setText(com.brivero.next.networkbuilder.R.string.pc_title);
			pc.setOnClickListener(button -> {
				TerminalService current = service.get();
				if (saving || current == null || !current.modes().unlocked) return;
				// The dialog is dismissed before the action runs, so its dismiss listener clears
				// the fields and returns focus first.
				dialog.dismiss();
				pcAction.run();
			});
			content.addView(pc, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		forced = new Switch(context);
		forced.setText(R.string.terminal_landscape_override);
		forced.setMinHeight(Math.round(56 * context.getResources().getDisplayMetrics().density));
		content.addView(forced, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		text(content, context.getString(R.string.terminal_landscape_override_description));
		text(content, context.getString(R.string.terminal_setting_command,
				"gxm term landscape auto|on|off|status [--json]")).setTextIsSelectable(true);
		text(content, context.getString(R.string.terminal_advanced_lock_description));
		text(content, context.getString(R.string.terminal_setting_command,
				"gxm advanced unlock|lock|status [--json]")).setTextIsSelectable(true);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(content);

		// The one-element array lets the dismiss listener compare the field against the dialog it
		// was attached to, so dismissing an older dialog cannot clear a newer one.
		AlertDialog[] created = new AlertDialog[1];
		created[0] = new AlertDialog.Builder(context)
				.setTitle(R.string.terminal_advanced_title).setView(scroll)
				.setPositiveButton(android.R.string.ok, null)
				.setNeutralButton(R.string.terminal_advanced_lock, null).create();
		dialog = created[0];
		reflected = null;
		dialog.setOnDismissListener(closed -> {
			if (dialog != created[0]) return;
			dialog = null;
			forced = null;
			reflected = null;
			saving = false;
			returnFocus.run();
		});
		forced.setOnCheckedChangeListener((button, value) -> {
			// Set programmatically while refresh() syncs the switch; without this guard,
			// reflecting the state would send that same state back as a change. Checked maps to ON
			// and unchecked maps to AUTO, never OFF.
			if (reflecting || saving) return;
			TerminalService current = service.get();
			if (current != null) save(done -> current.setLandscapeMode(value
					? TerminalLandscape.Mode.ON : TerminalLandscape.Mode.AUTO, done));
		});
		// The dialog must be shown before getButton returns its buttons. Replacing the neutral
		// button's click listener here keeps that button from closing the dialog, so the lock
		// request runs while the dialog stays open.
		dialogs.show(dialog);
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(button -> {
			TerminalService current = service.get();
			if (current != null) save(done -> current.setAdvanced(false, done));
		});
		refresh();
	}

	/**
	 * Allows one change at a time for this dialog. The controls are disabled while it runs, and a
	 * completion that arrives after the dialog has changed is dropped.
	 */
	private void save(Consumer<Consumer<IOException>> action) {
		if (dialog == null || saving) return;
		AlertDialog target = dialog;
		saving = true;
		refresh();
		action.accept(error -> {
			if (dialog != target) return;
			saving = false;
			// Clearing reflected makes refresh() rewrite the switch from the service state, which
			// puts the switch back after a failed change.
			reflected = null;
			refresh();
			if (error != null) failed(error);
		});
	}

	void refresh() {
		if (dialog == null) return;
		TerminalService current = service.get();
		TerminalModes.State state = current == null ? null : current.modes();
		// When the service is missing or locked (for example after the lock button succeeds), the
		// dialog closes instead of showing stale controls.
		if (state == null || !state.unlocked) {
			dialog.dismiss();
			return;
		}
		forced.setEnabled(!saving);
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(!saving);
		// A state object that has already been reflected is skipped by identity, so a new snapshot
		// is needed before the switch is rewritten.
		if (saving || reflected == state) return;
		reflecting = true;
		try {
			forced.setChecked(state.landscape == TerminalLandscape.Mode.ON);
			reflected = state;
		} finally {
			reflecting = false;
		}
	}

	void stop() {
		generation++;
		opening = false;
		if (dialog != null) dialog.dismiss();
	}

	private void failed(IOException error) {
		Toast.makeText(context, error instanceof TerminalModes.Locked
				? R.string.terminal_advanced_requires_unlock : R.string.terminal_settings_failed,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Adds a full-width text row with 10dp of vertical padding, which is 30px at density 3, and
	 * returns the row so callers can make it selectable.
	 */
	private TextView text(LinearLayout content, String value) {
		TextView result = new TextView(context);
		result.setText(value);
		int spacing = Math.round(10 * context.getResources().getDisplayMetrics().density);
		result.setPadding(0, spacing, 0, spacing);
		content.addView(result, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return result;
	}
}
