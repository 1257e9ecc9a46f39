/*
 * Builds a settings screen that drives the PC command-line client through PcRuntime. Each button
 * sends a subcommand such as discover, set, connect, pair or pc-status on one background worker,
 * and the JSON reply is shown on the UI thread. A busy flag, together with disabled buttons,
 * allows only one request at a time. Pairing returns an enrollment file path, which is kept in
 * pendingExport across recreation and copied by PcEnrollmentExport into the folder the user picks.
 * Access is checked on create, before each request, on each reply and every second while the
 * screen is started, and a failed check stops the worker and finishes the activity.
 */
package com.brivero.next.networkbuilder;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivero.next.applock.ProtectedActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PcActivity extends ProtectedActivity {
    /**
     * Runs on the UI thread with the "data" object of a successful reply, and anything it throws
     * is shown as the generic failure text.
     */
    @FunctionalInterface
    interface Completion { void accept(JSONObject data) throws Exception; }

    /**
     * Implemented by the Application object, and checkAccess treats an application without it as
     * access denied.
     */
    public interface AccessPolicy { boolean advancedPcAvailable(); }

    /**
     * Request code for the folder picker, matched in onProtectedActivityResult.
     */
    private static final int EXPORT = 441;
    /**
     * A single thread, so CLI runs and export writes execute one after another and never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds only the buttons made by button(), so the discovery result buttons are not disabled by
     * setBusy and check busy themselves.
     */
    private final ArrayList<Button> buttons = new ArrayList<>();
    private final Handler accessHandler = new Handler(Looper.getMainLooper());
    private EditText pcId; private EditText address;
    private LinearLayout results; private TextView status;
    /**
     * pendingExport is the path returned by pair while the folder picker is open, and it is saved
     * under the key "export".
     */
    private String pendingExport; private boolean busy;
    /**
     * Reposts itself every 1000 ms for as long as access holds, and stops once a check fails and
     * finishes the activity.
     */
    private final Runnable accessCheck = new Runnable() {
        @Override public void run() {
            if (checkAccess()) accessHandler.postDelayed(this, 1000L);
        }
    };

    @Override protected void onProtectedCreate(final Bundle saved) {
        // On denial no views are built, so pcId and the other fields stay null.
        if (!checkAccess()) return;
        setTitle(R.string.pc_title);
        pendingExport = saved == null ? null : saved.getString("export");
        final LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; for example, a density of 2.0 gives a padding of 32 px.
        final int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        body.setPadding(pad, pad, pad, pad);
        final TextView intro = new TextView(this);
        intro.setText(R.string.pc_description); body.addView(intro);
        pcId = new EditText(this); pcId.setSingleLine(true);
        pcId.setHint(R.string.pc_id); body.addView(pcId);
        address = new EditText(this); address.setSingleLine(true);
        address.setHint(R.string.pc_address); body.addView(address);
        // Replaces the result list with one button per computer, and tapping a button fills both
        // fields and runs select.
        button(body, R.string.pc_discover, () -> request(data -> {
            results.removeAllViews();
            final JSONArray list = data.getJSONArray("computers");
            status.setText(list.length() == 0 ? getString(R.string.pc_not_found) : "");
            for (int i = 0; i < list.length(); i++) {
                final JSONObject pc = list.getJSONObject(i);
                final Button choice = new Button(this);
                // A computer entry missing name, pc_id or address makes getString throw, which
                // request reports as the generic failure.
                choice.setText(getString(R.string.pc_found,
                        pc.getString("name"), pc.getString("pc_id"),
                        pc.getString("address")));
                choice.setOnClickListener(v -> {
                    if (!busy) { pcId.setText(pc.optString("pc_id"));
                        address.setText(pc.optString("address")); select(); }
                });
                results.addView(choice);
            }
        }, "discover"));
        button(body, R.string.pc_select, this::select);
        // For connect, request shows the waiting text and PcRuntime allows 200 seconds instead of
        // 45.
        button(body, R.string.pc_connect, () -> request(data -> status.setText(
                getString(R.string.pc_connected, data.toString(2))), "connect"));
        final TextView hint = new TextView(this);
        hint.setText(R.string.pc_pair_hint); body.addView(hint);
        // The pc id is read from the field at click time and passed as the argument after pair.
        button(body, R.string.pc_pair, () -> request(data -> {
            // Stored before the picker opens so that the result handler and the saved state can
            // find it.
            pendingExport = data.getString("enrollment_path");
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, EXPORT);
        }, "pair", pcId.getText().toString().trim()));
        button(body, R.string.pc_test, () -> request(data -> status.setText(getString(
                R.string.pc_connected, data.toString(2))), "pc-status"));
        // status and results are assigned before the initial request below, because request writes
        // to status at once.
        status = new TextView(this); status.setTextIsSelectable(true); body.addView(status);
        results = new LinearLayout(this); results.setOrientation(LinearLayout.VERTICAL);
        body.addView(results);
        setSettingsContentView(body, R.string.pc_title);
        // Loads the current selection, and the isNull checks leave the fields untouched when no
        // pc_id or address is stored.
        request(data -> {
            if (!data.isNull("pc_id")) pcId.setText(data.optString("pc_id"));
            if (!data.isNull("address")) address.setText(data.optString("address"));
            status.setText(data.isNull("pc_id") ? getString(
                    R.string.pc_error_pc_not_selected) : getString(
                    R.string.pc_selected, data.getString("pc_id")));
        }, "current");
    }

    private void button(final LinearLayout body, final int title, final Runnable action) {
        final Button button = new Button(this); button.setText(title);
        button.setOnClickListener(v -> action.run()); body.addView(button); buttons.add(button);
    }

    /**
     * Builds "set <id>", adding "--address <addr>" only when the address is not blank; for
     * example, id "pc1" with an empty address gives ["set", "pc1"].
     */
    private void select() {
        final ArrayList<String> args = new ArrayList<>();
        args.add("set"); args.add(pcId.getText().toString().trim());
        if (!address.getText().toString().trim().isEmpty()) {
            args.add("--address"); args.add(address.getText().toString().trim());
        }
        request(data -> status.setText(getString(R.string.pc_selected,
                data.getString("pc_id"))), args.toArray(new String[0]));
    }

    /**
     * Drops the call silently while busy or without access, otherwise runs the CLI on the worker
     * and handles the reply back on the UI thread.
     */
    private void request(final Completion complete, final String... args) {
        if (busy || !checkAccess()) return; setBusy(true);
        status.setText(args.length > 0 && args[0].equals("connect")
                ? R.string.pc_waiting : R.string.pc_working);
        worker.execute(() -> {
            try {
                final JSONObject response = PcRuntime.run(
                        getApplicationContext(), args);
                // Reply handling goes through whenUnlocked and then rechecks that the activity is
                // alive and access still holds before it touches views.
                runOnUiThread(() -> whenUnlocked(() -> {
                    if (isDestroyed() || !checkAccess()) return;
                    // busy is cleared before complete runs, so a button created by the completion
                    // can start the next request.
                    setBusy(false); try {
                        // A reply without ok true must carry an error object, whose message and
                        // code are shown on two lines.
                        if (response.optBoolean("ok")) {
                            status.setText(""); complete.accept(
                                    response.getJSONObject("data"));
                        } else { final JSONObject error = response.getJSONObject("error");
                            status.setText(error.getString("message")
                                    + "\n" + error.getString("code")); }
                    } catch (Exception e) { status.setText(R.string.pc_failed); }
                }));
            } catch (Exception e) { runOnUiThread(() -> { if (!isDestroyed()) {
                setBusy(false); status.setText(R.string.pc_failed); } }); }
        });
    }

    private void setBusy(final boolean value) {
        busy = value; for (Button button : buttons) button.setEnabled(!value);
    }

    @Override protected void onSaveInstanceState(final Bundle state) {
        // pcId is null when the view was never built, and in that case nothing is saved.
        super.onSaveInstanceState(state); if (pcId != null) state.putString("export", pendingExport);
    }

    @Override protected void onProtectedActivityResult(final int request, final int result,
            final Intent data) {
        super.onProtectedActivityResult(request, result, data);
        // Ignores other request codes, a cancelled picker, a missing tree URI, or the absence of a
        // pending path.
        if (request != EXPORT || result != RESULT_OK || data == null || data.getData() == null
                || pendingExport == null) return;
        // The pending path is cleared before the write, so a repeated result cannot export it
        // twice.
        final String path = pendingExport; pendingExport = null; setBusy(true);
        worker.execute(() -> {
            boolean success = false; int failureText = R.string.pc_failed;
            try {
                final File file = new File(path);
                final File root = new File(getFilesDir(), "network-ssh");
                // The file must resolve inside files/network-ssh and be at most 16384 bytes; the
                // trailing slash makes a sibling such as network-ssh-old/x fail the prefix test.
                if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + "/")
                        || file.length() > 16_384) throw new IOException("invalid_export");
                PcEnrollmentExport.write(getContentResolver(), data.getData(),
                        Files.readAllBytes(file.toPath())); success = true;
            } catch (Exception e) {
                // Only the pc_export_folder code gets its own text, and every other failure shows
                // the generic text.
                if ("pc_export_folder".equals(e.getMessage())) {
                    failureText = R.string.pc_export_folder;
                }
            }
            final boolean done = success; final int failure = failureText;
            runOnUiThread(() -> { if (!isDestroyed()) { setBusy(false);
                status.setText(done ? R.string.pc_exported : failure); } });
        });
    }

    private boolean checkAccess() {
        if (!(getApplication() instanceof AccessPolicy) || !((AccessPolicy)
                getApplication()).advancedPcAvailable()) {
            // shutdownNow interrupts any running task before the activity finishes.
            worker.shutdownNow(); finish(); return false;
        }
        return true;
    }

    /**
     * Starts the one-second access polling while the screen is started, and onProtectedStop
     * cancels it.
     */
    @Override protected void onProtectedStart() { accessHandler.post(accessCheck); }

    @Override protected void onProtectedStop() { accessHandler.removeCallbacks(accessCheck); }

    @Override protected void onDestroy() {
        // Stops polling and interrupts worker work before destruction, and the isDestroyed checks
        // then skip any late UI updates.
        accessHandler.removeCallbacks(accessCheck); worker.shutdownNow(); super.onDestroy();
    }
}
