package com.fenvarix.aborayan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer current (SET_DOWNLOADED): KEY is
 * marked downloaded at PATH in the map registered under AUDIO_CACHE_FILENAME, or else in what the
 * file holds, and the file is written. A file marked not found is left alone (CANCELLED). Every
 * answer carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * It is started with startForegroundService, so it goes into the foreground at once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Id 2, unlike the saver's 1, so both services can be in the foreground with their own
        // notifications.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.fenvarix.aborayan.extra.AUDIO_CACHE_FILENAME");
        String relativePath = request.getStringExtra("com.fenvarix.aborayan.extra.KEY");
        String result = "SAVED";
        // A file retired by a merge is not written again, so it stays gone.
        if (AudioCacheService.isNotFound(this, filename)) {
            result = "CANCELLED";
        } else {
            try {
                File file = getFileStreamPath(filename);
                // A registered map is changed in place, so its holders see the download. Only when
                // none is registered is the file read, or a new map started if there is no file.
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) {
                    cacheMap = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
                }
                // setFilePath deletes a different file that the entry pointed at before. The entry
                // counts as downloaded only once kept is also set below.
                cacheMap.setFilePath(relativePath,
                        request.getStringExtra("com.fenvarix.aborayan.extra.PATH"));
                cacheMap.setKept(relativePath, true);
                cacheMap.setStatus(relativePath, CacheItem.Status.DOWNLOADED);
                // Written even when the map is registered, so the file is up to date without a
                // separate save.
                cacheMap.writeTo(file);
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent intent = new Intent("com.fenvarix.aborayan.AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The answer carries KEY, PATH and AUDIO_CACHE_FILENAME back, with any other extra of the
        // request.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
