package com.fenvarix.aborayan;

import android.os.Environment;

/**
 * Downloads are allowed only while external storage, which holds the cache, is mounted.
 */
public class DownloadPolicy {
    public static boolean canDownload() {
        // Read-only, removed or shared storage all count as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
