/*
 * Runs the dialog flow for exporting terminal history. show either resumes the progress view of an
 * unfinished job or builds a form that chooses all rows or a from/to range, and then either saves
 * to Downloads (asking for storage permission on API 28 and below) or opens a folder picker. The
 * chosen request, session and folder wait in the pending fields until the host forwards the
 * permission or picker result through permissionResult or activityResult, and startPending then
 * hands them to the service and clears them. Each refresh call retries startPending, updates a
 * cancellable progress dialog at most every 150 ms, and reports the finished job as a saved dialog
 * or an error toast.
 */
package com.brivero.next.coreterminal;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.Supplier;

final class TerminalExportPanel {
  /**
   * These request codes are how activityResult and permissionResult recognise their own results.
   */
  private static final int FOLDER = 2702;
  private static final int STORAGE = 2703;

  private final Activity activity;
  private final Supplier<TerminalService> service;
  private final Supplier<TerminalSession> session;
  private final TerminalDialogs dialogs;
  /**
   * Holds the selection across the permission or picker round trip. ready becomes true only once
   * permission has been granted or a folder has been chosen.
   */
  private HistoryExport.Request pending;
  private TerminalSession pendingSession;
  private Uri pendingFolder;
  private boolean ready;
  /**
   * The job whose progress refresh displays, or null when there is none.
   */
  private TerminalExport.Job shown;
  private long lastRefresh;
  private AlertDialog form;
  private AlertDialog progress;
  private TextView progressText;

  TerminalExportPanel(Activity activity, Supplier<TerminalService> service,
      Supplier<TerminalSession> session, TerminalDialogs dialogs) {
    this.activity = activity;
    this.service = service;
    this.session = session;
    this.dialogs = dialogs;
  }

  void show() {
    // Returns quietly when there is no service or session yet, or when a form is already open, so
    // repeated calls do not stack forms.
    if (service.get() == null || session.get() == null || form != null) return;
    var active = service.get().exportJob();
    // An unfinished job gets its progress shown again instead of a new form, because a second
    // start would fail as BUSY.
    if (active != null && !active.done) {
      shown = active;
      refresh();
      return;
    }
    var content = column();
    var description = new TextView(activity);
    description.setText(R.string.terminal_export_description);
    content.addView(description);
    var group = new RadioGroup(activity);
    var all = new RadioButton(activity);
    // The ids 1 and 2 are compared as literals by select and by the checked-change listener.
    all.setId(1);
    all.setText(R.string.terminal_export_all);
    var range = new RadioButton(activity);
    range.setId(2);
    range.setText(R.string.terminal_export_range);
    group.addView(all);
    group.addView(range);
    group.check(1);
    content.addView(group);
    var from = number(R.string.terminal_export_from);
    var to = number(R.string.terminal_export_to);
    content.addView(from);
    content.addView(to);
    from.setEnabled(false);
    to.setEnabled(false);
    group.setOnCheckedChangeListener((ignored, id) -> {
      from.setEnabled(id == 2);
      to.setEnabled(id == 2);
    });
    var cli = new TextView(activity);
    cli.setTextIsSelectable(true);
    cli.setText(activity.getString(R.string.terminal_setting_command,
        "gxm term history-save all|range N M [--output < file>] [--overwrite] [--json]"));
    content.addView(cli);
    var scroll = new ScrollView(activity);
    scroll.addView(content);
    // The buttons get null listeners here and real ones in the show listener, because
    // AlertDialog's own button listeners always dismiss the dialog, which would close the form
    // even when the range is invalid.
    var dialog = new AlertDialog.Builder(activity)
        .setTitle(R.string.terminal_export).setView(scroll)
        .setPositiveButton(R.string.terminal_export_downloads, null)
        .setNeutralButton(R.string.terminal_export_folder, null)
        .setNegativeButton(android.R.string.cancel, null).create();
    form = dialog;
    // Clearing form lets show open the form again later.
    dialog.setOnDismissListener(ignored -> form = null);
    dialog.setOnShowListener(ignored -> {
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
        if (!select(group, from, to)) return;
        dialog.dismiss();
        // Legacy storage needs the write permission before saving to Downloads.
        if (Build.VERSION.SDK_INT <= 28
            && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
          activity.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE);
        } else {
          // When the permission is already held, or not needed on newer versions, the export
          // starts right away with no folder.
          ready = true;
          startPending();
        }
      });
      dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(button -> {
        if (!select(group, from, to)) return;
        dialog.dismiss();
        try {
          // The chosen tree comes back through activityResult under FOLDER.
          activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                  | Intent.FLAG_GRANT_WRITE_URI_PERMISSION), FOLDER);
        } catch (RuntimeException error) {
          // If no activity can handle the picker, the selection is dropped and reported as a
          // permission problem.
          pending = null;
          error("PERMISSION_REQUIRED");
        }
      });
    });
    dialogs.show(dialog);
  }

  private boolean select(RadioGroup group, EditText from, EditText to) {
    try {
      // Blank or non-numeric fields throw NumberFormatException, which is a subclass of
      // IllegalArgumentException, so they end up in the catch.
      pending = group.getCheckedRadioButtonId() == 1
          ? HistoryExport.Request.all()
          : new HistoryExport.Request(Long.parseLong(from.getText().toString().trim()),
              Long.parseLong(to.getText().toString().trim()), null, false);
      // A Range request that turns out to cover all rows is rejected, so choosing Range never
      // quietly exports everything.
      if (group.getCheckedRadioButtonId() == 2 && pending.allRows()) {
        throw new IllegalArgumentException();
      }
      // The session is captured at selection time, so the export uses it even if the active
      // session changes before the result arrives.
      pendingSession = session.get();
      // Clears any folder and ready flag left over from an earlier selection.
      pendingFolder = null;
      ready = false;
      return true;
    } catch (IllegalArgumentException error) {
      pending = null;
      from.setError(activity.getString(R.string.terminal_export_invalid_range));
      return false;
    }
  }

  boolean activityResult(int request, int result, Intent data) {
    if (request != FOLDER) return false;
    if (result == Activity.RESULT_OK && data != null && data.getData() != null) {
      // A folder result that arrives with no stored selection is reported as SOURCE_CHANGED.
      if (pending == null) { error("SOURCE_CHANGED"); return true; }
      pendingFolder = data.getData();
      ready = true;
      startPending();
    } else pending = null;
    return true;
  }

  boolean permissionResult(int request, int[] results) {
    if (request != STORAGE) return false;
    // An empty results array counts as a denial.
    if (results.length != 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
      ready = true;
      startPending();
    } else {
      pending = null;
      error("PERMISSION_REQUIRED");
    }
    return true;
  }

  private void startPending() {
    // Does nothing unless all three conditions hold, which lets refresh call it on every pass.
    if (!ready || pending == null || service.get() == null) return;
    try {
      shown = service.get().export(pendingSession, pending, pendingFolder);
    } catch (HistoryExport.Failure error) {
      error(error.code);
    } finally {
      // The selection is cleared whether or not start succeeded, so one selection starts at most
      // one job.
      pending = null;
      pendingSession = null;
      pendingFolder = null;
      ready = false;
    }
  }

  void refresh() {
    startPending();
    // 150,000,000 ns is 150 ms, so a call within 150 ms of the last update returns after
    // startPending.
    if (shown == null || System.nanoTime() - lastRefresh < 150_000_000L) return;
    lastRefresh = System.nanoTime();
    var job = shown;
    if (job.done) {
      // shown is cleared before any dialog opens, so a later refresh cannot report the same job
      // twice.
      shown = null;
      if (progress != null) progress.dismiss();
      if (job.failure != null) error(job.failure.code); else saved(job);
      return;
    }
    if (progress == null) {
      progressText = new TextView(activity);
      progressText.setPadding(24, 24, 24, 24);
      var dialog = new AlertDialog.Builder(activity)
          .setTitle(R.string.terminal_export).setView(progressText)
          .setNegativeButton(android.R.string.cancel, null).create();
      progress = dialog;
      // Touching outside does nothing, but the back key still cancels the dialog, which cancels
      // the job through the cancel listener.
      dialog.setCanceledOnTouchOutside(false);
      dialog.setOnCancelListener(ignored -> {
        if (shown != null) shown.cancel();
      });
      dialog.setOnDismissListener(ignored -> {
        progress = null;
        progressText = null;
      });
      // The Cancel button is overridden so that it cancels the job and disables itself while the
      // dialog stays open, until a refresh sees the job is done and dismisses it.
      dialog.setOnShowListener(ignored -> dialog.getButton(
          DialogInterface.BUTTON_NEGATIVE).setOnClickListener(button -> {
        if (shown != null) shown.cancel();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
      }));
      dialogs.show(dialog);
    }
    // Once the worker sets publishing, the row counts are replaced by the publishing message.
    progressText.setText(job.publishing ? activity.getString(R.string.terminal_export_publishing)
        : activity.getString(R.string.terminal_export_progress, job.completedRows, job.totalRows));
  }

  void stop() {
    if (form != null) form.dismiss();
    if (progress != null) progress.dismiss();
  }

  private void saved(TerminalExport.Job job) {
    var view = new TextView(activity);
    view.setPadding(24, 24, 24, 24);
    view.setTextIsSelectable(true);
    view.setText(ExportMessages.saved(activity, job));
    var dialog = new AlertDialog.Builder(activity).setTitle(R.string.terminal_export).setView(view)
        .setPositiveButton(android.R.string.ok, null);
    // Only content URIs get an Open button, and the viewer is granted read access to the URI.
    if (job.location.startsWith("content://")) {
      dialog.setNeutralButton(R.string.terminal_export_open, (ignored, which) -> {
        try {
          activity.startActivity(new Intent(Intent.ACTION_VIEW)
              .setDataAndType(Uri.parse(job.location), "text/plain")
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (RuntimeException error) {
          Toast.makeText(activity, R.string.terminal_export_open_failed,
              Toast.LENGTH_LONG).show();
        }
      });
    }
    dialogs.show(dialog.create());
  }

  private void error(String code) {
    Toast.makeText(activity, ExportMessages.error(activity, code), Toast.LENGTH_LONG).show();
  }

  private LinearLayout column() {
    var layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    // The 20 dp padding is converted to pixels, for example 40 px at density 2.0.
    int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
    layout.setPadding(pad, pad, pad, pad);
    return layout;
  }

  private EditText number(int hint) {
    var field = new EditText(activity);
    field.setInputType(InputType.TYPE_CLASS_NUMBER);
    field.setSingleLine(true);
    field.setHint(hint);
    return field;
  }
}
