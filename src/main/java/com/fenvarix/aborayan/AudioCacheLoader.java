package com.fenvarix.aborayan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder off the main thread, registers what
 * it read under that name and answers LOADED. A missing file, or one marked not found, answers
 * FILE_NOT_FOUND, and an unreadable one ERROR. Every answer echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.fenvarix.aborayan.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        // The not-found mark is checked first, so a file retired by a merge is not read even when
        // a file of that name has come back.
        if (AudioCacheService.isNotFound(this, filename) || !file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // A map is registered only when the whole file parsed; on any failure nothing is
                // registered.
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.readFrom(file));
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent intent = new Intent("com.fenvarix.aborayan.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.aborayan.extra.FILENAME", filename);
        // Echoed so that the receiver can tell a merge from a plain load.
        intent.putExtra("com.fenvarix.aborayan.extra.MERGE_AND_DELETE",
                request.getBooleanExtra("com.fenvarix.aborayan.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
