package com.fenvarix.aborayan;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache. Every answer comes from the current cache map.
 */
public interface AudioCacheApi {
    /**
     * The filename passed here is the entry's key, the same one given to setStatus.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.Status status);
    }

    void setStatus(String relativePath, CacheItem.Status status);

    void setKept(String relativePath, boolean kept);

    void setProgress2(String relativePath, int progress);

    /**
     * Answers false for a key with no cached file, such as a uri never fetched.
     */
    boolean deleteCached(String relativePath);

    boolean queueDownload(String relativePath);

    /**
     * Answers false, and fetches nothing, while external storage is not mounted.
     */
    boolean download(
        String relativePath,
        boolean shouldOverwrite,
        boolean shouldPlay,
        PendingIntent autoplayIntent);

    CacheItem getItem(String relativePath);

    boolean isReady(String relativePath);

    boolean isDownloaded(String relativePath);

    String getPath(String relativePath);
}
