/*
 * Lets the user pick a storage folder with the system document-tree picker, starts a PC tools job
 * into that folder through PcToolsUpdates, and shows the job's progress. While the screen is
 * started, a self-reposting Runnable calls showState every 250 ms. showState reads
 * updates.state(), switches which of the choose and cancel buttons is enabled, and sets the status
 * text. localError is set when the picker or the chosen folder fails, and it overrides the job
 * state until choose is clicked again. errorText maps job error codes to user messages.
 */
package com.brivero.next.usbwriter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivero.next.applock.ProtectedActivity;

import java.io.IOException;

public final class PcToolsActivity extends ProtectedActivity {

    private static final int PICK = 2711;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Posted in onProtectedStart and removed in onProtectedStop, so polling runs only while the
     * activity is started.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            showState();
            main.postDelayed(this, 250);
        }
    };
    private PcToolsUpdates updates;
    private String base;
    private Button choose, cancel;
    private TextView status;
    private String localError;

    @Override protected void onProtectedCreate(Bundle saved) {
        updates = PcToolsUpdates.get(this);
        base = getIntent().getStringExtra("base");
        if (base == null) base = PcToolsBundle.DEFAULT_BASE;
        // Saved state wins over the intent extra, which wins over PcToolsBundle.DEFAULT_BASE.
        if (saved != null) base = saved.getString("base", base);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView description = new TextView(this);
        description.setText(R.string.pc_tools_description);
        description.setPadding(0, pad, 0, pad);
        root.addView(description);
        choose = new Button(this);
        choose.setText(R.string.pc_tools_choose);
        root.addView(choose);
        choose.setOnClickListener(v -> {
            // Clearing the local error lets showState report the job state again.
            localError = null;
            try {
                startActivityForResult(
                        new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION),
                        PICK);
            } catch (RuntimeException e) {
                // A failure to launch the picker, for example when no app handles it, is shown as
                // the folder error.
                localError = getString(R.string.pc_tools_error_folder);
                showState();
            }
        });
        status = new TextView(this);
        status.setPadding(0, pad, 0, pad);
        root.addView(status);
        cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> {
            updates.cancel();
            showState();
        });
        root.addView(cancel);
        setSettingsContentView(root, R.string.pc_tools_title);
        showState();
    }

    @Override protected void onProtectedStart() { main.post(refresh); }
    @Override protected void onProtectedStop() { main.removeCallbacks(refresh); }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (base != null) out.putString("base", base);
    }

    @Override protected void onProtectedActivityResult(int request, int result, Intent data) {
        super.onProtectedActivityResult(request, result, data);
        if (request != PICK || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri root = data.getData();
        try {
            // The instance is discarded; only whether construction throws matters here.
            new PcToolsSafDirectory(getContentResolver(), root);
            try {
                // Only the read and write bits are passed on from the result flags. If taking
                // persistence fails, remember is skipped but the job still starts.
                getContentResolver().takePersistableUriPermission(
                        root, data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                updates.remember(root);
            } catch (SecurityException ignored) { }
            updates.start(root, base);
        } catch (IOException | RuntimeException e) {
            // PcToolsBundle.Failure carries its own code; any other failure is shown as
            // TOOLS_STORAGE.
            String code = e instanceof PcToolsBundle.Failure
                    ? ((PcToolsBundle.Failure) e).code : "TOOLS_STORAGE";
            localError = errorText(this, code);
        }
        showState();
    }

    private void showState() {
        // Returns early if called before onProtectedCreate has built the views.
        if (updates == null || status == null) return;
        PcToolsJobOwner.State value = updates.state();
        choose.setEnabled(!value.active());
        cancel.setEnabled(value.active());
        if (localError != null) { status.setText(localError); return; }
        if (!value.error.isEmpty()) {
            status.setText(errorText(this, value.error));
        } else if (value.phase.equals("done")) {
            status.setText(R.string.pc_tools_done);
        } else if (value.active()) {
            // The publishing phase gets its own text; every other active phase shows as
            // downloading, with completed and total filled in.
            status.setText(getString(value.phase.equals("publishing")
                    ? R.string.pc_tools_publishing : R.string.pc_tools_downloading,
                    value.completed, value.total));
        } else {
            status.setText(R.string.pc_tools_ready);
        }
    }

    /**
     * Any code not listed, including TOOLS_STORAGE, falls through to the generic storage message.
     */
    public static String errorText(Context context, String code) {
        int id;
        switch (code) {
            case "TOOLS_CONFIG_FOLDER":
            case "TOOLS_FOLDER_REQUIRED": id = R.string.pc_tools_error_folder; break;
            case "TOOLS_RECOVERY_FOLDER":
            case "TOOLS_RECOVERY_FAILED": id = R.string.pc_tools_error_recovery; break;
            case "TOOLS_MANIFEST_INVALID":
            case "TOOLS_VERIFY_FAILED":
            case "TOOLS_RELEASE_CHANGED":
            case "TOOLS_SIZE_LIMIT": id = R.string.pc_tools_error_release; break;
            case "TOOLS_BAD_URL":
            case "TOOLS_NETWORK": id = R.string.pc_tools_error_network; break;
            case "TOOLS_RENAME_UNSUPPORTED": id = R.string.pc_tools_error_rename; break;
            case "TOOLS_EXTRA_DIRECTORY": id = R.string.pc_tools_error_extra; break;
            case "BUSY": id = R.string.pc_tools_error_busy; break;
            case "CANCELLED": id = R.string.pc_tools_cancelled; break;
            default: id = R.string.pc_tools_error_storage;
        }
        return context.getString(id);
    }
}
