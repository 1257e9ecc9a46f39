/*
 * Answers the terminal's storage questions against the Android platform: whether broad file access
 * is granted, whether the shared-storage mode is offered on this release, and which shared root a
 * file falls under. path() first tests the legacy external-storage root, then a removable volume
 * under /storage, leaving the actual match to TerminalStorage.sharedPath.
 */
package com.brivero.next.coreterminal;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;

final class AndroidStorageAccess implements TerminalStorage.Access
{
    private final Context context;

    AndroidStorageAccess(Context context)
    {
        // The application context is kept so this object does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Opens the system page where the user grants all-files access to the given package.
     */
    static Intent settingsIntent(String packageName)
    {
        return new Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + packageName)
        );
    }

    @Override
    public boolean granted()
    {
        // Android 11 and later use the all-files-access flag; Android 10 always gets false here,
        // and 9 and earlier need both runtime read and write permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return Environment.isExternalStorageManager();
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean supported()
    {
        // Shared storage mode is not offered on Android 10.
        return Build.VERSION.SDK_INT != Build.VERSION_CODES.Q;
    }

    @Override
    public int path(File file) throws IOException
    {
        // Canonical paths resolve symbolic links and dot segments, so the prefix checks compare
        // real locations.
        String target = file.getCanonicalPath();
        String legacy = Environment.getExternalStorageDirectory().getCanonicalPath();
        int shared = TerminalStorage.sharedPath(target, legacy, context.getPackageName());
        // Inside the legacy root the match result is final, even when it is 0.
        if (shared != 0 || target.equals(legacy) || target.startsWith(legacy + "/"))
            return shared;
        // Paths outside /storage, or under its emulated and self entries, have no shared root
        // here.
        if (!target.startsWith("/storage/") || target.startsWith("/storage/emulated/") ||
                target.startsWith("/storage/self/"))
            return 0;
        // The volume root is the first segment after /storage/; e.g. /storage/ABCD-1234/Music
        // gives /storage/ABCD-1234, and a path with no further slash is its own volume.
        int separator = target.indexOf('/', "/storage/".length());
        String volume = separator < 0 ? target : target.substring(0, separator);
        return TerminalStorage.sharedPath(target, volume, context.getPackageName());
    }
}
