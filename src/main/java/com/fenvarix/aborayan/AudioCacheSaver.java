package com.fenvarix.aborayan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder, off the
 * main thread, and answers SAVED, CANCELLED when no map is registered, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * It is started with startForegroundService, so it goes into the foreground at once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Id 1 here and 2 in AudioCacheUpdater, so the two notifications do not replace each
        // other. On Android 8 and later the audio_cache channel must already exist.
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.fenvarix.aborayan.extra.FILENAME");
        // The map is looked up when the request is handled, not when it was sent, so a change made
        // in between is saved too.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        if (cacheMap == null) {
            // With no map under that name, the file is left untouched.
            result = "CANCELLED";
        } else {
            try {
                cacheMap.writeTo(getFileStreamPath(filename));
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent intent = new Intent("com.fenvarix.aborayan.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.aborayan.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
