/*
 * Checks that a downloaded archive parses as a package and hands it to the system installer
 * through a FileProvider content URI.
 */
package com.selrirex.ycbx.util.downloadfile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class InstallApkUtil {
    /** Whether the package manager can parse the archive at filePath. */
    public static boolean isApkFile(Context context, String filePath) {
        return context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES) != null;
    }

    /** Hands the file to the system installer. */
    public static void installApk(Context context, File file) {
        // The authority, package name plus .fileprovider, must match a declared FileProvider whose
        // paths cover the file.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The grant lets the installer read the URI; the new-task flag lets a non-activity context
        // start it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
