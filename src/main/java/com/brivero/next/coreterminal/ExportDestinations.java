/*
 * Chooses where a finished history export is written and returns it as a
 * TerminalExport.Destination lambda that does the writing later. The choices are: an explicit
 * absolute path through ExportFiles; a MediaStore Downloads entry on API 29 and above; a file in
 * the public Downloads directory on older versions when the write permission is granted; or a
 * user-picked document tree through folder. The content-URI routes share publish, which checks the
 * job for cancellation before creating and after copying, and deletes a partly written entry on
 * failure.
 */
package com.brivero.next.coreterminal;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

final class ExportDestinations implements TerminalExport.Destinations {
    private final Context context;
    private final TerminalStorage storage;

    ExportDestinations(Context context) {
        this(context, new TerminalStorage(new AndroidStorageAccess(context)));
    }

    ExportDestinations(Context context, TerminalStorage storage) {
        // Stores the application context, because the returned lambdas run later and use it for
        // the content resolver.
        this.context = context.getApplicationContext();
        this.storage = storage;
    }

    @Override
    public TerminalExport.Destination resolve(HistoryExport.Request request) throws IOException {
        // A relative output path is rejected with BAD_ARGUMENTS, exit code 2. storage.require is
        // checked when resolving, again right before publishing, and again after a failure; if
        // that last check throws, its error replaces the write failure.
        if (request.output != null) {
            File file = new File(request.output);
            if (!file.isAbsolute()) throw new HistoryExport.Failure("BAD_ARGUMENTS", 2);
            storage.require(file);
            TerminalExport.Destination delegate =
                    ExportFiles.destination(file, request.overwrite);
            return (complete, job) -> {
                storage.require(file);
                try {
                    return delegate.publish(complete, job);
                } catch (IOException | SecurityException failure) {
                    storage.require(file);
                    throw failure;
                }
            };
        }
        // On API 29 and above, the export goes through MediaStore into Downloads, so no storage
        // permission is checked.
        if (Build.VERSION.SDK_INT >= 29) {
            return (complete, job) -> publish(complete, job, null);
        }
        // Below API 29, writing to the public Downloads directory needs WRITE_EXTERNAL_STORAGE;
        // without it the export fails with PERMISSION_REQUIRED, exit code 3.
        if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            throw new HistoryExport.Failure("PERMISSION_REQUIRED", 3);
        }
        // overwrite is false, so in the unlikely case the generated name already exists the export
        // fails with FILE_EXISTS instead of replacing the file.
        return ExportFiles.destination(new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), name()), false);
    }

    /**
     * Writes into the given document tree URI, creating a new text document at its root.
     */
    TerminalExport.Destination folder(Uri tree) {
        return (complete, job) -> publish(complete, job, tree);
    }

    private String publish(File complete, TerminalExport.Job job, Uri tree) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = null;
        boolean ok = false;
        try {
            job.check();
            if (tree == null) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, name());
                values.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
                values.put(MediaStore.Downloads.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS);
                // IS_PENDING is set to 1 so the Downloads entry is created in the pending state
                // until the update below clears it.
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            } else {
                Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree,
                        DocumentsContract.getTreeDocumentId(tree));
                uri = DocumentsContract.createDocument(resolver, parent,
                        "text/plain", name());
            }
            // Both insert and createDocument can return null; this check makes that an
            // IOException, and the finally block then has nothing to delete.
            if (uri == null) throw new IOException("document creation failed");
            try (OutputStream stream = resolver.openOutputStream(uri, "w")) {
                ExportFiles.copy(complete, stream, job);
            }
            job.check();
            if (tree == null) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.IS_PENDING, 0);
                // The publish update must change exactly one row; any other count is treated as
                // failure, and the pending entry is deleted.
                if (resolver.update(uri, values, null, null) != 1)
                    throw new IOException("document publication failed");
            }
            ok = true;
            return uri.toString();
        } finally {
            // This runs only when a URI was created but publishing did not finish. A failed or
            // throwing delete raises CLEANUP_FAILED with exit code 1, and that exception replaces
            // whatever failure triggered the cleanup.
            if (!ok && uri != null) {
                try {
                    boolean removed = tree == null
                            ? resolver.delete(uri, null, null) > 0
                            : DocumentsContract.deleteDocument(resolver, uri);
                    if (!removed) throw new HistoryExport.Failure("CLEANUP_FAILED", 1);
                } catch (RuntimeException ignored) {
                    throw new HistoryExport.Failure("CLEANUP_FAILED", 1);
                }
            }
        }
    }

    /**
     * Builds a name from a local-time stamp in the pattern yyyyMMdd-HHmmss plus the first 8
     * characters of a random UUID, so two exports in the same second still get different names.
     * Locale.ROOT keeps the digits ASCII.
     */
    private static String name() {
        return "brivero-history-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
                .format(new Date()) + "-"
                + UUID.randomUUID().toString().substring(0, 8) + ".txt";
    }
}
