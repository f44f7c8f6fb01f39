/*
 * Lists the single storage-write permission that downloads need, as an array ready for a
 * permission request.
 */
package util;

import android.Manifest;

/**
 * The permissions the DownloadManager downloads into the app's external files need.
 */
public final class DownloadPermissions {
    public static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
}
