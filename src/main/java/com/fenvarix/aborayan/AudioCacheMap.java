package com.fenvarix.aborayan;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Cache entries by key, the URI that the downloader fetches. The saver, loader and updater read
 * and write a map off the main thread, so every entry is touched under the map's lock, and the
 * listeners are called outside it.
 */
public class AudioCacheMap {
    /**
     * A shared instance with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface DeleteListener {
        void onDelete(String relativePath, String path, boolean deleted);
    }

    /**
     * Called after the status is stored, outside the lock, on the caller's thread.
     */
    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * An unknown key gets an empty item, which is not stored.
     */
    public synchronized CacheItem getItem(String relativePath) {
        // The stored item itself is returned, so fields read from it outside the lock can still
        // change.
        CacheItem item = items.get(relativePath);
        return item != null ? item : CacheItem.createEmpty();
    }

    /**
     * Callers hold the lock. An unknown key is stored with an empty item.
     */
    private CacheItem getOrCreate(String relativePath) {
        CacheItem item = items.get(relativePath);
        if (item == null) {
            item = CacheItem.createEmpty();
            items.put(relativePath, item);
        }
        return item;
    }

    public synchronized boolean isReady(String relativePath) {
        CacheItem item = items.get(relativePath);
        return item != null && item.status == CacheItem.Status.READY;
    }

    public synchronized boolean isDownloaded(String relativePath) {
        CacheItem item = items.get(relativePath);
        // Downloaded means both kept and with a path. A path alone, as setFilePath leaves it, is
        // not enough.
        return item != null && item.kept && item.path.length() > 0;
    }

    public synchronized String getPath(String relativePath) {
        CacheItem item = items.get(relativePath);
        return item != null ? item.path : "";
    }

    /**
     * The folder for downloads, on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * The whole key, URL-encoded, names the file, so two keys never share one.
     */
    public String getTempPath(String relativePath) {
        try {
            // The key "a/b c.mp3", for example, becomes "a%2Fb+c.mp3", a single file name with no
            // slash.
            return new File(getDirectory(), URLEncoder.encode(relativePath, "UTF-8")).getPath();
        } catch (IOException e) {
            // The only checked failure is an unsupported encoding, and UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A file that the entry is pointed away from is deleted, and the deletion is reported.
     */
    public void setFilePath(String relativePath, String path) {
        String oldPath;
        synchronized (this) {
            CacheItem item = getOrCreate(relativePath);
            // The old path is read under the lock, but the file is deleted outside it, so slow
            // storage does not hold up readers.
            oldPath = item.path;
            item.path = path;
        }
        File oldFile = new File(oldPath);
        // An empty old path means there is no file, and the same path means the file is still
        // wanted, so neither is deleted.
        if (oldPath.length() > 0 && !oldPath.equals(path) && oldFile.exists()) {
            boolean deleted = oldFile.delete();
            if (deleteListener != null) {
                deleteListener.onDelete(relativePath, oldPath, deleted);
            }
        }
    }

    public void setStatus(String relativePath, CacheItem.Status status) {
        synchronized (this) {
            getOrCreate(relativePath).status = status;
        }
        // The listener runs after the lock is released, so it may call back into the map.
        if (statusListener != null) {
            statusListener.onStatusChanged(relativePath, status);
        }
    }

    public synchronized void setKept(String relativePath, boolean kept) {
        getOrCreate(relativePath).kept = kept;
    }

    public synchronized void setProgress(String relativePath, int progress) {
        getOrCreate(relativePath).progress = progress;
    }

    /**
     * Takes the other map's entries that this one lacks or holds undownloaded.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken. The two locks are never held together, so two maps merging into each other cannot
        // deadlock.
        synchronized (other) {
            otherItems = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                // isDownloaded takes this lock again, which Java allows. A kept entry with a path
                // stays. The other map's item objects are put in as they are, not copied.
                if (!isDownloaded(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * The cache file holds one JSON object, with an object of path, kept, status and progress for
     * each key.
     */
    public void writeTo(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // The JSON is built under the lock and written after it is released, so a slow write does
        // not block the map.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("path", item.path)
                        .put("kept", item.kept)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        }
        // The file is truncated and rewritten in place.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public static AudioCacheMap readFrom(File file) throws IOException, JSONException {
        // A missing field or an entry that is not an object fails the whole read with
        // JSONException. An unknown status name throws IllegalArgumentException from valueOf.
        JSONObject json = new JSONObject(
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // A map read from a file has no listeners.
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = CacheItem.createEmpty();
            item.path = entry.getString("path");
            item.kept = entry.getBoolean("kept");
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.progress = entry.getInt("progress");
            cacheMap.items.put(key, item);
        }
        return cacheMap;
    }
}
