/*
 * Maps each id that insert hands out to a file and a MIME type in two in-memory maps, which
 * openFile, update, delete and getType read; where a name is already taken, the device's provider
 * picks a free name instead, while insert here gives null.
 */
package com.brivero.next.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's Downloads collection of MediaStore (the "media" provider): entries
 * inserted into MediaStore.Downloads.EXTERNAL_CONTENT_URI are files in the shared storage's folder
 * named by RELATIVE_PATH ("Download" when none). A pending entry is written under a hidden
 * ".pending-" name and takes its own name when IS_PENDING is set back to 0, as on the device. The
 * host ({@link AppHost}) registers it with {@link #register()}.
 */
public final class MediaDownloads extends ContentProvider {
    private final Map<Long, File> files = new HashMap<>();
    private final Map<Long, String> types = new HashMap<>();
    private long next;

    /** Registers the provider under the media authority, as the device has it. */
    public static void register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        info.exported = true;
        Robolectric.buildContentProvider(MediaDownloads.class).create(info);
    }

    @Override public boolean onCreate() { return true; }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        if (!MediaStore.Downloads.EXTERNAL_CONTENT_URI.equals(uri)) return null;
        String folder = values.getAsString(MediaStore.Downloads.RELATIVE_PATH);
        File parent = Environment.getExternalStoragePublicDirectory(
                folder == null ? Environment.DIRECTORY_DOWNLOADS : folder);
        String name = values.getAsString(MediaStore.Downloads.DISPLAY_NAME);
        Integer pending = values.getAsInteger(MediaStore.Downloads.IS_PENDING);
        File file = new File(parent, pending != null && pending == 1 ? ".pending-" + name : name);
        if (name == null || file.exists() || !parent.isDirectory() && !parent.mkdirs()) return null;
        files.put(++next, file);
        types.put(next, values.getAsString(MediaStore.Downloads.MIME_TYPE));
        return ContentUris.withAppendedId(uri, next);
    }

    @Override public synchronized ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        File file = files.get(id(uri));
        if (file == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        File file = files.get(id(uri));
        if (file == null) return 0;
        Integer pending = values.getAsInteger(MediaStore.Downloads.IS_PENDING);
        if (pending != null && pending == 0 && file.getName().startsWith(".pending-")) {
            File published = new File(file.getParentFile(), file.getName().substring(".pending-".length()));
            if (published.exists() || !file.renameTo(published)) return 0;
            files.put(id(uri), published);
        }
        return 1;
    }

    @Override public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = files.remove(id(uri));
        types.remove(id(uri));
        return file != null && (file.delete() || !file.exists()) ? 1 : 0;
    }

    @Override public synchronized String getType(Uri uri) { return types.get(id(uri)); }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Queries always give null here, where the device's provider returns a cursor over its
        // rows.
        return null;
    }

    private static long id(Uri uri) {
        try {
            return ContentUris.parseId(uri);
        } catch (RuntimeException notAnEntry) {
            return -1;
        }
    }
}
