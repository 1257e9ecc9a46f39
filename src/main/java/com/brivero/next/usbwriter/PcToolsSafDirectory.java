/*
 * Implements the publisher's Directory over Android's Storage Access Framework, with each instance
 * standing for one document folder inside a granted tree URI. The public constructor accepts only
 * a tree whose root is a folder named config. Child folders are opened through the private
 * constructor with the same resolver and tree. Every operation lists the folder again through
 * items, which rejects unusable or duplicate names. Created and renamed documents are confirmed by
 * querying the display name the provider stored.
 */
package com.brivero.next.usbwriter;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

final class PcToolsSafDirectory implements PcToolsPublisher.Directory {
    private static final String ID = DocumentsContract.Document.COLUMN_DOCUMENT_ID;
    private static final String NAME = DocumentsContract.Document.COLUMN_DISPLAY_NAME;
    private static final String MIME = DocumentsContract.Document.COLUMN_MIME_TYPE;
    private static final String DIR = DocumentsContract.Document.MIME_TYPE_DIR;
    /**
     * Holds a child's document URI and whether its MIME type is the folder type.
     */
    private static final class Item { final Uri uri; final boolean directory; Item(Uri u, boolean d) {uri=u;directory=d;} }
    private final ContentResolver resolver;
    private final Uri tree, document;

    PcToolsSafDirectory(ContentResolver resolver, Uri tree) throws IOException {
        this(resolver, tree, DocumentsContract.buildDocumentUriUsingTree(
                tree, DocumentsContract.getTreeDocumentId(tree)));
        // Checks the tree root itself: its display name must be config and its MIME type must be
        // the folder type.
        try (Cursor cursor = resolver.query(document,
                new String[]{NAME, MIME}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst() || !"config".equals(cursor.getString(0))
                    || !DIR.equals(cursor.getString(1))) {
                throw failure("TOOLS_CONFIG_FOLDER");
            }
        }
    }

    private PcToolsSafDirectory(ContentResolver resolver, Uri tree, Uri document) {
        this.resolver = resolver;
        this.tree = tree;
        this.document = document;
    }

    /**
     * The scope is this folder's document URI; the publisher records it in its journal, so
     * recovery refuses a different folder.
     */
    public String scope() { return document.toString(); }

    private Map<String, Item> items() throws IOException {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(
                tree, DocumentsContract.getDocumentId(document));
        LinkedHashMap<String, Item> result = new LinkedHashMap<>();
        try (Cursor cursor = resolver.query(children,
                new String[]{ID, NAME, MIME}, null, null, null)) {
            if (cursor == null) throw failure("TOOLS_STORAGE");
            while (cursor.moveToNext()) {
                // A listing of more than 256 entries fails instead of being read in full.
                if (result.size() >= 256) {
                    throw failure("TOOLS_SIZE_LIMIT");
                }
                String name = cursor.getString(1);
                // Names containing a slash, or equal to . or .., are refused. Because the name is
                // the map key, a duplicate name also fails below.
                if (name == null || name.contains("/") || name.equals(".")
                        || name.equals("..")) throw failure("TOOLS_TARGET_INVALID");
                Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0));
                if (result.put(name, new Item(uri, DIR.equals(cursor.getString(2)))) != null) {
                    throw failure("TOOLS_TARGET_INVALID");
                }
            }
        }
        return result;
    }

    public Map<String, Boolean> children() throws IOException {
        LinkedHashMap<String, Boolean> result = new LinkedHashMap<>();
        for (Map.Entry<String, Item> child : items().entrySet()) {
            result.put(child.getKey(), child.getValue().directory);
        }
        return result;
    }

    public PcToolsPublisher.Directory directory(String name, boolean create) throws IOException {
        Item child = items().get(name);
        // A missing folder is created only on request, and an existing file of that name still
        // fails the folder check below.
        if (child == null && create) {
            Uri parent = DocumentsContract.createDocument(
                    resolver, document, DIR, name);
            if (parent == null) throw failure("TOOLS_STORAGE");
            // Later lookups go by display name, so checkName confirms the provider kept the
            // requested name.
            checkName(parent, name);
            child = new Item(parent, true);
        }
        if (child == null || !child.directory) throw failure("TOOLS_TARGET_INVALID");
        return new PcToolsSafDirectory(resolver, tree, child.uri);
    }

    public byte[] read(String name, int limit) throws IOException {
        Item item = items().get(name);
        if (item == null || item.directory) throw failure("TOOLS_STORAGE");
        try (InputStream input = resolver.openInputStream(item.uri);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) throw failure("TOOLS_STORAGE");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The size is checked before each append, so the buffer never holds more than
                // limit bytes.
                if (output.size() + read > limit) throw failure("TOOLS_SIZE_LIMIT");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    public void write(String name, byte[] data) throws IOException {
        // Only new files are written, and an existing name fails rather than being overwritten.
        if (items().containsKey(name)) throw failure("TOOLS_TARGET_INVALID");
        Uri file = DocumentsContract.createDocument(
                resolver, document, "application/octet-stream", name);
        if (file == null) throw failure("TOOLS_STORAGE");
        checkName(file, name);
        // Mode wt opens the document for writing with truncation.
        try (OutputStream output = resolver.openOutputStream(file, "wt")) {
            if (output == null) throw failure("TOOLS_STORAGE");
            output.write(data);
            output.flush();
        }
    }

    public void rename(String from, String to) throws IOException {
        Map<String, Item> current = items();
        Item item = current.get(from);
        if (item == null || current.containsKey(to)) throw failure("TOOLS_TARGET_INVALID");
        Uri renamed = DocumentsContract.renameDocument(resolver, item.uri, to);
        if (renamed == null) throw failure("TOOLS_RENAME_UNSUPPORTED");
        checkName(renamed, to);
        // The new document must carry the requested name and the old name must be gone from the
        // listing; otherwise the rename counts as unsupported.
        if (items().containsKey(from)) throw failure("TOOLS_RENAME_UNSUPPORTED");
    }

    public void remove(String name) throws IOException {
        Item item = items().get(name);
        // A false result from deleteDocument is reported the same way as a missing item.
        if (item == null || !DocumentsContract.deleteDocument(resolver, item.uri)) {
            throw failure("TOOLS_STORAGE");
        }
    }

    private void checkName(Uri document, String expected) throws IOException {
        try (Cursor cursor = resolver.query(
                document, new String[]{NAME}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()
                    || !expected.equals(cursor.getString(0))) {
                throw failure("TOOLS_RENAME_UNSUPPORTED");
            }
        }
    }

    private static PcToolsBundle.Failure failure(String code) {
        return new PcToolsBundle.Failure(code);
    }
}
