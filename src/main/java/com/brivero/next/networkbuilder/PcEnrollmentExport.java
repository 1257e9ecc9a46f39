/*
 * Each failure surfaces as an IOException whose message is a short code, and PcActivity gives only
 * pc_export_folder its own text. The folder check reads the tree root's own row, while the file
 * search reads its children. An existing single match is overwritten, and otherwise a new document
 * is created and deleted again if its name comes back different. The write truncates the file and
 * is then read back in full for comparison.
 */
package com.brivero.next.networkbuilder;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Zapisuje ssh-enrollment.json w wybranym folderze pc-tools przez SAF: sprawdza nazwe
 * i typ folderu, szuka jednoznacznego pliku o tej nazwie, a po zapisie weryfikuje zawartosc.
 */
final class PcEnrollmentExport {
    private static final String NAME = "ssh-enrollment.json";
    /**
     * Column names used in the queries' projections, read by index in the order they are listed.
     */
    private static final String ID = DocumentsContract.Document.COLUMN_DOCUMENT_ID;
    private static final String DISPLAY = DocumentsContract.Document.COLUMN_DISPLAY_NAME;
    private static final String MIME = DocumentsContract.Document.COLUMN_MIME_TYPE;

    private PcEnrollmentExport() {}

    static void write(final ContentResolver resolver, final Uri tree,
                      final byte[] content) throws IOException {
        final Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree,
                DocumentsContract.getTreeDocumentId(tree));
        try (Cursor row = resolver.query(parent,
                new String[]{DISPLAY, MIME}, null, null, null)) {
            // The chosen tree root must be a directory with the display name exactly pc-tools.
            if (row == null || !row.moveToFirst() || !"pc-tools".equals(row.getString(0))
                    || !"vnd.android.document/directory".equals(row.getString(1))) {
                throw new IOException("pc_export_folder");
            }
        }
        final Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree,
                DocumentsContract.getTreeDocumentId(tree));
        Uri target = null;
        boolean created = false;
        try (Cursor scan = resolver.query(children,
                new String[]{ID, DISPLAY, MIME}, null, null, null)) {
            if (scan == null) throw new IOException("pc_export_unavailable");
            int rows = 0;
            while (scan.moveToNext()) {
                // Scanning stops with an error at the 4097th child, so huge folders are rejected.
                if (++rows > 4096) throw new IOException("pc_export_directory_limit");
                if (!NAME.equals(scan.getString(1))) continue;
                // A second match, or a directory with that name, makes the target unclear, so the
                // export refuses.
                if (target != null || "vnd.android.document/directory".equals(scan.getString(2))) {
                    throw new IOException("pc_export_ambiguous");
                }
                target = DocumentsContract.buildDocumentUriUsingTree(tree, scan.getString(0));
            }
        }
        if (target == null) {
            // If the created document's display name differs from NAME, the name check below
            // deletes it and fails.
            target = DocumentsContract.createDocument(
                    resolver, parent, "application/json", NAME);
            created = true;
        }
        if (target == null) throw new IOException("pc_export_unavailable");
        try (Cursor verify = resolver.query(target, new String[]{DISPLAY}, null, null, null)) {
            if (verify == null || !verify.moveToFirst() || !NAME.equals(verify.getString(0))) {
                if (created) DocumentsContract.deleteDocument(resolver, target);
                throw new IOException("pc_export_name");
            }
        }
        // Mode "wt" truncates, so a shorter new content leaves no old trailing bytes.
        try (OutputStream out = resolver.openOutputStream(target, "wt")) {
            if (out == null) throw new IOException("pc_export_unavailable");
            out.write(content);
            out.flush();
        }
        try (InputStream in = resolver.openInputStream(target)) {
            if (in == null) throw new IOException("pc_export_verify");
            final ByteArrayOutputStream read = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                // Stops once more bytes arrive than were written; for example, with 100 written
                // bytes a 120-byte chunk throws at once.
                if (read.size() + length > content.length) throw new IOException("pc_export_verify");
                read.write(buffer, 0, length);
            }
            // The read-back must match byte for byte, otherwise the export counts as failed.
            if (!Arrays.equals(content, read.toByteArray())) {
                throw new IOException("pc_export_verify");
            }
        }
    }
}
