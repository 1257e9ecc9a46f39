/*
 * Turns export failure codes into localized messages and formats the success message from a job's
 * statistics and location.
 */
package com.brivero.next.coreterminal;

import android.content.Context;

final class ExportMessages {
    /**
     * Each case matches a code string used in HistoryExport.Failure; any code not listed, or a new
     * one, falls back to the generic export-failed message.
     */
    static String error(Context context, String code) {
        int message;
        switch (code) {
            case "BAD_ARGUMENTS":
                message = R.string.terminal_control_bad_arguments; break;
            case "PROTECTED_PATH":
                message = R.string.terminal_storage_protected; break;
            case "PERMISSION_REQUIRED":
                message = R.string.terminal_export_permission; break;
            case "FILE_EXISTS":
                message = R.string.terminal_export_exists; break;
            case "CANCELLED":
                message = R.string.terminal_export_cancelled; break;
            case "INVALID_RANGE":
                message = R.string.terminal_export_invalid_range; break;
            case "BUSY":
                message = R.string.terminal_export_busy; break;
            case "SOURCE_CHANGED":
                message = R.string.terminal_export_source_changed; break;
            case "CLEANUP_FAILED":
                message = R.string.terminal_export_cleanup_failed; break;
            // APP_NOT_RUNNING reuses the terminal-control unavailable string rather than an
            // export-specific one.
            case "APP_NOT_RUNNING":
                message = R.string.terminal_control_unavailable; break;
            default:
                message = R.string.terminal_export_failed;
        }
        return context.getString(message);
    }

    /**
     * Passes lines, from, to, bytes and location in that order, which must match the placeholder
     * order in the saved string resource.
     */
    static String saved(Context context, TerminalExport.Job job) {
        return context.getString(R.string.terminal_export_saved, job.stats.lines,
                job.stats.from, job.stats.to, job.stats.bytes, job.location);
    }

    private ExportMessages() {
    }
}
