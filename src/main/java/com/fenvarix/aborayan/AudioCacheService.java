/*
 * Keeps the AudioCacheMap for the current cache file inside an Android service and coordinates the
 * services that download audio files and save, load and update cache files. Requests arrive as
 * start intents or as direct calls and are passed on to FileDownloader, AudioCacheSaver,
 * AudioCacheLoader or AudioCacheUpdater by intent. Their replies return as local broadcasts to
 * four inner receivers, which update the map and rebroadcast AudioCache events. A static registry
 * holds maps by cache file name so they can be found again after a switch or a load. The pending
 * set and counter hold the service in the foreground while downloads run, the saving, loading and
 * queued names keep a load from overlapping a save of the same file, and the activity and change
 * times decide when a save is owed; onCreate must run first, since it sets broadcastManager and
 * registers the receivers.
 */
package com.fenvarix.aborayan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Each receiver field is non-null only while that receiver is registered with
     * broadcastManager: onCreate creates and registers it when null, and onDestroy unregisters it
     * and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Keys handed to FileDownloader whose final reply has not been handled yet. The set is created
     * on first add and set back to null whenever a receiver empties it, so isPending treats null
     * as empty. Because it is a set, re-adding a key from a DOWNLOADING event changes nothing.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads started by download() and not yet answered. Example: two calls raise it to 2 and
     * put the service in the foreground. A DOWNLOADED reply brings it to 1 and an ERROR reply to
     * 0, and at 0 the receiver saves if needed and calls stopForeground(true), which also removes
     * the notification.
     */
    private int activeDownloads;
    /**
     * lastActivityTime and lastChangeTime are compared by hasChanged. Activity is bumped on every
     * status change or load. When a save is confirmed, change time becomes saveStartTime, the time
     * that save was started, so a save is owed while activity is newer, also for a change made
     * while the save was in flight.
     */
    private long lastActivityTime;
    private long lastChangeTime;
    /**
     * Example: a save starts at 1000, a status change at 1200 sets activity to 1200, and SAVED
     * arrives at 1500. lastChangeTime becomes 1000, which is below 1200, so hasChanged stays true
     * and the next saveIfChanged writes the file again.
     */
    private long saveStartTime;

    /**
     * Name of the cache file whose map is in cacheMap, empty until a file is selected. It is the
     * fallback name for SAVE_CACHE and LOAD_CACHE, and download() tags each downloader intent with
     * it so replies can be matched to the file that started them.
     */
    String currentFilename = "";
    /**
     * Name of the load in flight, or empty. loadFile starts no second load for it, and the
     * loader's CANCELLED, plain FILE_NOT_FOUND and plain ERROR replies are acted on only when they
     * carry this name.
     */
    private String loadingFilename;
    /**
     * A load asked for while the same name was being saved. The saver receiver starts it after any
     * reply to that save, and loadFile or a LOADED reply clears it once the load has run.
     */
    private String queuedFilename = "";
    /**
     * Name of the save in flight, or empty. saveCache starts no second save for it, loadFile
     * queues a load of it, and the saver receiver ignores replies for any other name.
     */
    private String savingFilename;
    /**
     * Built once by getNotificationBuilder and reused for the foreground notification and every
     * progress update.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Static, so the maps outlive a single service instance. Keys are cache file names, and the
     * values are the maps that selectFile reuses and the loader receiver picks up after a merge
     * load.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Adds, replaces or removes the map for a name. A null map removes the entry, which also keeps
     * nulls out of the ConcurrentHashMap, since that map does not accept null values. Null or
     * empty names are ignored, so no map is ever kept under an empty key.
     */
    public static
    void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() == 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is kept
     * under the name.
     */
    public static
    AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() == 0) return null;
        if (cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Reads the flag that markNotFound writes and that the saver receiver removes after a
     * confirmed save of the same name. An empty name answers false without opening the
     * preferences.
     */
    static
    boolean isNotFound(Context context, String filename) {
        if (filename.length() == 0) return false;
        boolean isNotFound = false;
        SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", MODE_PRIVATE
        );
        if (prefs != null) {
            isNotFound = prefs.getBoolean("notfound_" + filename, false);
        }
        return isNotFound;
    }

    /**
     * Persists a flag that the named cache file is gone, so later isNotFound checks skip it until
     * the service saves that name again. apply() writes the flag asynchronously.
     */
    private static
    void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) return;
        SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putBoolean("notfound_" + filename, true);
                ed.apply();
            }
        }
    }

    /**
     * Saves the current file only when activity is newer than the start of the last confirmed save.
     * The saver's SAVED reply then advances lastChangeTime.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            saveCache(currentFilename, cacheMap);
        }
    }

    /**
     * Turns the map's delete results into broadcasts. Success sends DELETED with oldPath as
     * FROM_URI and newPath as TO_PATH, and failure sends ERROR for oldPath with a message naming
     * newPath. It is also set on each map taken from the registry, so deletes in that map report
     * here.
     */
    private AudioCacheMap.DeleteListener deleteListener
            = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String oldPath, String newPath, boolean deleted) {
            if (deleted) {
                sendDeleted(oldPath, newPath);
            } else {
                sendErrorFor(
                        oldPath,
                        getString(R.string.unable_to_delete_file, newPath)
                );
            }
        }
    };

    /**
     * Field initializers run in declaration order, so deleteListener above is already set when
     * this map is made. statusListener is declared further down and is still null here, which is
     * why onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Like every broadcast here, this goes through LocalBroadcastManager, so only receivers in
     * this process get it. broadcastManager is set in onCreate, so these senders must not run
     * before it.
     */
    final void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.aborayan.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.aborayan.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.aborayan.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.aborayan.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String relativePath, String path) {
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.aborayan.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.aborayan.extra.FROM_URI", relativePath);
        intent.putExtra("com.fenvarix.aborayan.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloaded(String relativePath, String path) {
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.aborayan.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.aborayan.extra.FROM_URI", relativePath);
        intent.putExtra("com.fenvarix.aborayan.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error: FILE is empty, so listeners cannot tie it to one item. Used when the
     * downloader gave no message and for saver and loader failures.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.aborayan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.aborayan.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to one item, carrying the item key in FILE and a readable message.
     */
    final void sendErrorFor(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.aborayan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.aborayan.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.fenvarix.aborayan.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Set once in onCreate and used both for sending AudioCache broadcasts and for registering the
     * four receivers.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public
    IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service, through which clients reach it
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Assigned first, because the receiver registrations below and the listener broadcasts
        // depend on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. The channel id must equal the one
        // passed to the builder in getNotificationBuilder, and low importance with no lights,
        // vibration, badge or lock-screen display keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Swaps AudioCacheMap.EMPTY or a missing map for a new one, so the status listener below
        // is never attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // From here on, each status change the map reports bumps lastActivityTime and is
        // rebroadcast as STATUS_CHANGE.
        cacheMap.statusListener = statusListener;

        // The filter lists the downloader actions that FileDownloaderReceiver handles; the three
        // blocks below do the same for the saver, loader and updater.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvarix.aborayan.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fenvarix.aborayan.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fenvarix.aborayan.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fenvarix.aborayan.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fenvarix.aborayan.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvarix.aborayan.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fenvarix.aborayan.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fenvarix.aborayan.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Starts as empty so no name matches a save in flight; loadingFilename below is set
            // the same way.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvarix.aborayan.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fenvarix.aborayan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.fenvarix.aborayan.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fenvarix.aborayan.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvarix.aborayan.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fenvarix.aborayan.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fenvarix.aborayan.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START needs no work of its own, since starting a service that
        // is not running calls onCreate first, and that registers the receivers.
        String action = intent.getAction();
        if (action.equals("com.fenvarix.aborayan.AudioCache.action.START")) {
        } else if (action.equals("com.fenvarix.aborayan.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.fenvarix.aborayan.extra.FILENAME");
            // With no FILENAME extra the current file is used. If both are empty, the name stays
            // null or empty and saveCache ignores it.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED, the save is skipped unless activity is newer than the start of
            // the last confirmed save.
            boolean changedOnly = intent.getBooleanExtra("com.fenvarix.aborayan.extra.ONLY_IF_CHANGED", false);
            if (!changedOnly || hasChanged()) {
                saveFile(filename);
            }
        } else if (action.equals("com.fenvarix.aborayan.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.fenvarix.aborayan.extra.FILENAME");
            // Same fallback as for saving; loadFile ignores a null name and starts no loader for
            // an empty one.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            loadFile(filename);
        } else if (action.equals("com.fenvarix.aborayan.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.fenvarix.aborayan.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false, and a missing FROM_URI makes download()
            // return false without any effect.
            download(
                    intent.getStringExtra("com.fenvarix.aborayan.extra.FROM_URI"),
                    intent.getBooleanExtra("com.fenvarix.aborayan.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.fenvarix.aborayan.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.fenvarix.aborayan.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.fenvarix.aborayan.AudioCache.action.DELETE")) {
            // A missing FROM_URI makes deleteCached return false without any effect.
            deleteCached(
                    intent.getStringExtra("com.fenvarix.aborayan.extra.FROM_URI")
            );
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service on
        // its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no downloader, saver, loader or updater reply reaches
        // this instance after it is destroyed. savingFilename and loadingFilename are reset along
        // with their receivers.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before the map is cleared. If a save starts here, saveCache has just registered the
        // map under currentFilename, so it stays reachable through getCacheMap after the field is
        // set to null.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may live on in the static registry, so its listeners are cleared to stop it
            // calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private AudioCacheApi.StatusListener statusListener =
            new AudioCacheApi.StatusListener() {
                @Override
                public void onStatusChanged(
                        String filename, CacheItem.Status status) {
                    // Every status change counts as activity, which keeps hasChanged true until a
                    // save started after it is confirmed.
                    lastActivityTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction("com.fenvarix.aborayan.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.fenvarix.aborayan.extra.STATUS", status.name());
                    intent.putExtra("com.fenvarix.aborayan.extra.FILE", filename);
                    broadcastManager.sendBroadcast(intent);
                    // The listener is called only when set; the broadcast above goes out either
                    // way.
                    if (listener != null) {
                        listener.onStatusChanged(filename, status);
                    }
                }
            };

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    private
    boolean hasChanged() {
        // Strictly greater: both times start at 0, so nothing is owed until the first status
        // change or load bumps activity.
        return lastActivityTime > lastChangeTime;
    }

    final
    void saveFile(String filename) {
        // Unlike saveIfChanged, this saves whether or not anything changed, though saveCache still
        // starts nothing while the same name is being saved.
        saveCache(filename, cacheMap);
    }

    /**
     * Starts the loader only when the name differs from the load in flight. Otherwise a repeated
     * LOAD_CACHE would start duplicate loads. A load of the name being saved waits in
     * queuedFilename until the saver answers. Starting a load directly also drops the same name
     * from the queue.
     */
    final
    void loadFile(String filename) {
        // An empty name while no save runs matches the empty savingFilename and only sets
        // queuedFilename to empty, which the saver receiver treats as nothing queued.
        if (filename == null) return;
        if (filename.equals(savingFilename)) {
            queuedFilename = filename;
        } else if (filename.length() != 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.fenvarix.aborayan.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }
    final
    void selectFile(String filename, boolean resetIfAlone) {
        // A name with no registered map gets a new map, registered at once, and loadFile starts a
        // load of that name. A registered map is reused and rebound to this service's listeners.
        // With resetIfAlone, the map in use is merged into it with mergeFrom before it replaces
        // cacheMap. Either way, currentFilename changes last.
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(deleteListener);
            this.cacheMap.statusListener = statusListener;
            registerCacheMap(filename, this.cacheMap);
            loadFile(filename);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;
            if (resetIfAlone && this.cacheMap != null &&
                            cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }

        currentFilename = filename;
    }

    /**
     * This setter and the two below only delegate to the current map and do nothing when there is
     * none.
     */
    public final void setStatus(String relativePath, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(relativePath, status);
        }
    }

    public final void setKept(String relativePath, boolean kept) {
        if (cacheMap != null) {
            cacheMap.setKept(relativePath, kept);
        }
    }

    public final void setProgress2(String relativePath, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(relativePath, progress);
        }
    }

    private AudioCacheApi.StatusListener listener;

    /**
     * Returns false when nothing can be done: no map, no key, downloads not allowed by
     * DownloadPolicy, or the key not marked downloaded. Otherwise it returns true at once, and an
     * actual file removal finishes later in FileDeleteTask.
     */
    public final boolean deleteCached(String relativePath) {
        if (cacheMap == null || relativePath == null || relativePath.length() == 0 ||
                !DownloadPolicy.canDownload() ||
                !cacheMap.isDownloaded(relativePath)) {
            return false;
        }
        final String path = cacheMap.getPath(relativePath);
        // A downloaded item with no path has nothing on disk to remove, so it counts as handled
        // with no change.
        if (path == null || path.length() == 0) {
            return true;
        }

        File file = new File(path);
        // The file is already gone, so the item is reset to not kept and READY at once, with no
        // DELETED broadcast.
        if (!file.exists()) {
            cacheMap.setKept(relativePath, false);
            cacheMap.setStatus(relativePath, CacheItem.Status.READY);
            return true;
        }

        // The callback reads the cacheMap field when it runs, not when the delete starts, so the
        // update lands on whichever map is current at that time.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    cacheMap.setKept(relativePath, false);
                    cacheMap.setStatus(relativePath, CacheItem.Status.READY);
                    sendDeleted(relativePath, path);
                } else {
                    sendErrorFor(
                            relativePath,
                            getString(R.string.unable_to_delete_file, path)
                    );
                }
            }
        }).execute(path);
        return true;
    }

    public final
    boolean queueDownload(String relativePath) {
        // Plain download with no overwrite and no autoplay; returns download()'s result.
        return download(relativePath, false, false, null);
    }

    private NotificationManager notificationManager;

    /**
     * Created once with the audio_cache channel id from onCreate. setOnlyAlertOnce keeps repeated
     * progress updates from alerting again, and setOngoing keeps the user from swiping it away
     * while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
            )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private
    void addPending(String relativePath) {
        // Created on first use, because receivers set the field to null when the last key leaves.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(relativePath);
    }

    public final
    boolean download(
        String relativePath,
        boolean shouldOverwrite,
        boolean shouldPlay,
        PendingIntent autoplayIntent) {
        // A key already handed to the downloader reports success again without a second download
        // or a second count, so activeDownloads stays matched to replies.
        if (isPending(relativePath)) {
            return true;
        }

        if (cacheMap != null &&
                relativePath != null && relativePath.length() != 0) {
            // Without overwrite, a key marked downloaded whose file still exists is answered from
            // the cache with status READY and an ALREADY_IN_CACHE broadcast. If the file has
            // vanished, the code falls through and downloads it again.
            if (!shouldOverwrite &&
                    cacheMap.isDownloaded(relativePath)) {
                String path = cacheMap.getPath(relativePath);

                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(relativePath, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.fenvarix.aborayan.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.fenvarix.aborayan.extra.FROM_URI", relativePath);
                    intent.putExtra("com.fenvarix.aborayan.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);

                    return true;
                }
            }

            // Checked after the cache hit, so cached files are still served when downloads are not
            // allowed. Nothing has been counted yet, so returning false here needs no undo.
            if (!DownloadPolicy.canDownload()) {
                return false;
            }

            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The counter is bumped and the service put in the foreground only once the download
            // is really handed on, so every bump is taken back by a downloader or updater reply.
            activeDownloads += 1;

            // Same id that the PROGRESS handler notifies with, so progress updates replace this
            // notification in place.
            startForeground(
                    R.id.audio_download_notification,
                    notification
            );

            // QUEUED until the downloader's DOWNLOADING event moves the item to DOWNLOADING.
            cacheMap.setStatus(relativePath, CacheItem.Status.QUEUED);

            // The cache directory is made before the downloader is started; mkdirs does nothing if
            // it already exists.
            File cacheDirFile = new File(cacheMap.getDirectory());
            cacheDirFile.mkdirs();

            // The item is pointed at its temp path first, and TO_PATH below is read back with
            // getPath after this change.
            String tempPath = cacheMap.getTempPath(relativePath);
            cacheMap.setFilePath(relativePath, tempPath);

            Intent downloaderIntent = new Intent(this, FileDownloader.class);
            downloaderIntent.putExtra("com.fenvarix.aborayan.extra.FROM_URI", relativePath);
            downloaderIntent.putExtra("com.fenvarix.aborayan.extra.TO_PATH", cacheMap.getPath(relativePath));
            downloaderIntent.putExtra("com.fenvarix.aborayan.extra.ACCEPT_HEADER", "audio/*");
            downloaderIntent.putExtra("com.fenvarix.aborayan.extra.AUTOPLAY", shouldPlay);

            // Tags the download with the file it belongs to. FileDownloaderReceiver compares the
            // tag with currentFilename to decide whether the reply is for the current map or must
            // go to AudioCacheUpdater.
            downloaderIntent.putExtra("com.fenvarix.aborayan.extra.AUDIO_CACHE_FILENAME", currentFilename);

            downloaderIntent.putExtra("com.fenvarix.aborayan.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoplayIntent != null) {
                downloaderIntent.putExtra("com.fenvarix.aborayan.extra.AUTOPLAY_INTENT", autoplayIntent);
            }

            // The downloader overwrites the file only when the caller asked for it.
            downloaderIntent.putExtra("com.fenvarix.aborayan.extra.OVERWRITE", shouldOverwrite);

            ArrayList<String> failMimeTypes = new ArrayList<>();
            failMimeTypes.add("text/html");

            downloaderIntent.putStringArrayListExtra(
                    "com.fenvarix.aborayan.extra.UNACCEPTABLE_MIME_TYPES",
                    failMimeTypes
            );

            startService(downloaderIntent);

            // Marked pending only after the downloader is started. From then on, the isPending
            // check at the top blocks repeats until a reply removes the key.
            addPending(relativePath);

            return true;
        }

        // Reached only with no map or a null or empty key; nothing was counted or started.
        return false;
    }

    private
    void saveCache(String filename, AudioCacheMap cacheMap) {
        // Starts AudioCacheSaver for a name unless that name is already being saved. The map is
        // registered under the name first so getCacheMap returns it for that name. saveStartTime
        // records when this save began, for the SAVED reply to copy into lastChangeTime.
        // ContextCompat.startForegroundService uses the foreground start on Android O and later.
        if (filename == null || filename.length() == 0 ||
                cacheMap == null) { return; }
        if (!filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            saverIntent.putExtra("com.fenvarix.aborayan.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    final boolean isPending(String relativePath) {
        // A null set or a null key counts as not pending.
        return pendingDownloads != null &&
                relativePath != null &&
                pendingDownloads.contains(relativePath);
    }

    public final CacheItem getItem(String relativePath) {
        // With no map an empty item is returned instead of null; in the same case isReady and
        // isDownloaded answer false and getPath an empty string.
        return cacheMap != null ?
                cacheMap.getItem(relativePath) :
                CacheItem.createEmpty();
    }

    public final boolean isReady(String relativePath) {
        if (cacheMap != null) {
            return cacheMap.isReady(relativePath);
        }
        return false;
    }

    public final boolean isDownloaded(String relativePath) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(relativePath);
        }
        return false;
    }

    public final String getPath(String relativePath) {
        if (cacheMap != null) {
            return cacheMap.getPath(relativePath);
        }
        return "";
    }

    /**
     * Handles replies from AudioCacheUpdater, which the downloader receiver starts for downloads
     * tagged with a file other than the current one. Only a key still pending gives back its
     * count; for a key the downloader receiver already settled, SAVED only repeats the DOWNLOADED
     * broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvarix.aborayan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String relativePath = intent.getStringExtra("com.fenvarix.aborayan.extra.KEY");
                if (relativePath != null && relativePath.length() > 0) {
                    String path = intent.getStringExtra("com.fenvarix.aborayan.extra.PATH");
                    boolean shouldPlay = intent.getBooleanExtra("com.fenvarix.aborayan.extra.AUTOPLAY", false);
                    // Fires the autoplay intent when the reply asks for it; a cancelled
                    // PendingIntent is ignored.
                    if (shouldPlay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenvarix.aborayan.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // The key is removed before the count drops, and the set is nulled when empty,
                    // as in every receiver here.
                    if (isPending(relativePath)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(relativePath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloaded(relativePath, path);

                        activeDownloads--;

                        // At zero the count is clamped, a save is made if owed, and the foreground
                        // notification is removed. The clamp keeps a surplus reply from leaving
                        // the count negative. At -1, two new downloads would bring it only to 1,
                        // and the first reply would stop the foreground while the other still
                        // runs.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(relativePath, path);
                    }
                }
            } else if ("com.fenvarix.aborayan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String relativePath = intent.getStringExtra("com.fenvarix.aborayan.extra.KEY");
                if (relativePath != null && relativePath.length() > 0) {
                    if (isPending(relativePath)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(relativePath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.fenvarix.aborayan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String relativePath = intent.getStringExtra("com.fenvarix.aborayan.extra.KEY");
                if (relativePath != null && relativePath.length() > 0 &&
                        isPending(relativePath)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(relativePath);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Handles downloader events. Events are acted on when they are tagged with the current file or
     * the key is ready in the current map, and CANCELLED and ERROR also while the key is pending, so
     * a download for a file no longer current still gives back its count. This receiver is
     * registered in onCreate and removed in onDestroy, so it never runs after cacheMap is set to
     * null.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String relativePath;

            // Cache file name that download() tagged the download with; null when the extra is
            // missing.
            String filename = intent.getStringExtra("com.fenvarix.aborayan.extra.AUDIO_CACHE_FILENAME");

            // Replies for the current file are acted on directly. Other replies are acted on only
            // when the key is ready in the current map or, for CANCELLED and ERROR, still pending.
            boolean current = filename != null && filename.equals(currentFilename);

            // DOWNLOADING marks the item and re-adds the key, which changes nothing for a key
            // download() already added.
            if ("com.fenvarix.aborayan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                relativePath = intent.getStringExtra("com.fenvarix.aborayan.extra.FROM_URI");
                if (relativePath != null && relativePath.length() > 0 &&
                        (current || cacheMap.isReady(relativePath))) {
                    String path = intent.getStringExtra("com.fenvarix.aborayan.extra.TO_PATH");
                    cacheMap.setStatus(relativePath, CacheItem.Status.DOWNLOADING);
                    addPending(relativePath);
                    Intent retIntent = new Intent();
                    retIntent.setAction("com.fenvarix.aborayan.AudioCache.broadcast.DOWNLOADING");
                    retIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    retIntent.putExtra("com.fenvarix.aborayan.extra.FROM_URI", relativePath);
                    retIntent.putExtra("com.fenvarix.aborayan.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(retIntent);
                }
            }
            if ("com.fenvarix.aborayan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                relativePath = intent.getStringExtra("com.fenvarix.aborayan.extra.FROM_URI");
                if (relativePath != null && relativePath.length() > 0 &&
                        (current || cacheMap.isReady(relativePath))) {
                    String path = intent.getStringExtra("com.fenvarix.aborayan.extra.TO_PATH");
                    // Marks the item kept and DOWNLOADED in the current map before the broadcasts
                    // go out.
                    cacheMap.setKept(relativePath, true);
                    cacheMap.setStatus(relativePath, CacheItem.Status.DOWNLOADED);
                    boolean shouldPlay = intent.getBooleanExtra("com.fenvarix.aborayan.extra.AUTOPLAY", false);
                    if (shouldPlay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenvarix.aborayan.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Read before the key is removed below, since after that isPending would be
                    // false. A reply for the current file counts even if its key is no longer
                    // pending.
                    boolean fromPending = current || isPending(relativePath);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(relativePath);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    sendDownloaded(relativePath, path);

                    if (fromPending) {
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A download for another cache file is recorded in that file by the updater.
                if (!current) {
                    String path = intent.getStringExtra("com.fenvarix.aborayan.extra.TO_PATH");
                    // Returns without starting the updater when the tag, key or path is missing.
                    if (filename == null || filename.isEmpty() ||
                            relativePath == null || relativePath.isEmpty() ||
                            path == null || path.isEmpty()) return;
                    Intent updaterIntent = new Intent(
                            "com.fenvarix.aborayan.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class
                    );
                    // All downloader extras, autoplay included, are copied first. Then the file
                    // name, KEY and PATH are set explicitly.
                    updaterIntent.putExtras(intent.getExtras());
                    updaterIntent.putExtra("com.fenvarix.aborayan.extra.AUDIO_CACHE_FILENAME", filename);
                    updaterIntent.putExtra("com.fenvarix.aborayan.extra.KEY", relativePath);
                    updaterIntent.putExtra("com.fenvarix.aborayan.extra.PATH", path);
                    // Started as a foreground service; AudioCacheUpdaterReceiver handles its
                    // SAVED, CANCELLED and ERROR replies.
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            } else if ("com.fenvarix.aborayan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                relativePath = intent.getStringExtra("com.fenvarix.aborayan.extra.FROM_URI");
                if (relativePath != null && relativePath.length() > 0 &&
                        (current || cacheMap.isReady(relativePath))) {
                    // Progress and total default to 0 when the extras are absent.
                    long progress = intent.getLongExtra("com.fenvarix.aborayan.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.fenvarix.aborayan.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.fenvarix.aborayan.extra.TO_PATH");
                    if (path != null) {
                        // Shows only the file name: '/cache/a/song.mp3' becomes 'song.mp3'. With
                        // no slash a backslash is tried, so 'dir\x.mp3' becomes 'x.mp3', and a
                        // path with neither is shown whole.
                        int i = path.lastIndexOf('/');
                        if (i < 0) i = path.lastIndexOf('\\');
                        if (i >= 0) path = path.substring(i + 1);
                    } else {
                        path = "";
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress(
                                    (int) total,
                                    (int) progress,
                                    false
                            ).build();
                    // Re-posts under the foreground notification's id, so the running notification
                    // is updated instead of a second one appearing.
                    notificationManager.notify(
                            R.id.audio_download_notification,
                            notification
                    );
                }
            } else if ("com.fenvarix.aborayan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                relativePath = intent.getStringExtra("com.fenvarix.aborayan.extra.FROM_URI");
                if (relativePath != null && relativePath.length() > 0 &&
                        (current || cacheMap.isReady(relativePath) || isPending(relativePath))) {
                    // The item is marked CANCELLED in the current map even when the reply got in
                    // only through its pending key.
                    cacheMap.setStatus(relativePath, CacheItem.Status.CANCELLED);
                    // A key let in only because it is ready in the map, neither current nor
                    // pending, changes status but returns no count.
                    boolean fromPending = current || isPending(relativePath);
                    if (fromPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(relativePath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.fenvarix.aborayan.FileDownloader.broadcast.ERROR".equals(action)) {
                relativePath = intent.getStringExtra("com.fenvarix.aborayan.extra.FROM_URI");
                if (relativePath != null && relativePath.length() > 0 &&
                        (current || cacheMap.isReady(relativePath) || isPending(relativePath))) {
                    cacheMap.setStatus(relativePath, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.fenvarix.aborayan.extra.ERROR_MESSAGE");
                    // With no message the generic error is sent; otherwise the error is tied to
                    // the key.
                    if (message == null || message.length() == 0) {
                        sendError();
                    } else {
                        sendErrorFor(relativePath, message);
                    }
                    boolean fromPending = current || isPending(relativePath);
                    if (fromPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(relativePath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Every accepted outcome clears savingFilename and then
     * starts any load queued behind the save, and only SAVED advances the change time.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvarix.aborayan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvarix.aborayan.extra.FILENAME");
                // Replies for a name other than the save in flight are dropped.
                if (filename == null ||
                        !filename.equals(savingFilename)) { return; }

                // Only a confirmed save advances lastChangeTime, so a cancelled or failed save
                // leaves the cache marked as changed. It goes to the time the save started, not
                // to now, so changes made since then still count.
                lastChangeTime = saveStartTime;
                // The file is written again, so a name that a merge marked not found is read again.
                context.getSharedPreferences("AudioCacheService", MODE_PRIVATE).edit()
                        .remove("notfound_" + filename).apply();
                Intent retIntent = new Intent();
                retIntent.setAction("com.fenvarix.aborayan.AudioCache.broadcast.SAVED");
                retIntent.addCategory(Intent.CATEGORY_DEFAULT);
                retIntent.putExtra("com.fenvarix.aborayan.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(retIntent);

                // Cleared before loadFile runs, because loadFile queues any name equal to
                // savingFilename; with the old value still set, the queued load would just be
                // queued again.
                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadFile(queuedFilename);
                    // Also cleared when loadFile started nothing because the same load was already
                    // in flight.
                    queuedFilename = "";
                }
            } else if ("com.fenvarix.aborayan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvarix.aborayan.extra.FILENAME");
                if (filename == null ||
                        !filename.equals(savingFilename)) { return; }

                // Reported as cancelled to listeners. lastChangeTime is left as it was, so the
                // cache still counts as changed.
                sendCancelled(filename);

                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
            } else if ("com.fenvarix.aborayan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fenvarix.aborayan.extra.FILENAME");
                if (filename == null ||
                        !filename.equals(savingFilename)) { return; }

                // Generic ERROR with an empty FILE, since the failure concerns the whole cache
                // file.
                sendError();

                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
            }
        }
    }
    /**
     * Handles AudioCacheLoader replies. MERGE_AND_DELETE replies concern another cache file, whose
     * map becomes the current one and whose file is removed. Plain replies concern the load named
     * by loadingFilename or the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvarix.aborayan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvarix.aborayan.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.fenvarix.aborayan.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file.
                        if (!filename.equals(currentFilename)) {
                            // Uses the map registered under the loaded name; with none registered,
                            // the reply has no effect.
                            AudioCacheMap loadedCacheMap = getCacheMap(filename);

                            if (loadedCacheMap != null) {
                                loadedCacheMap.deleteListener = deleteListener;
                                loadedCacheMap.statusListener = statusListener;

                                // The map in use is merged into the loaded map, which then becomes
                                // cacheMap under currentFilename. Both names point at it until the
                                // loaded name is removed from the registry below.
                                if (loadedCacheMap != cacheMap && cacheMap != null) {
                                    loadedCacheMap.mergeFrom(cacheMap);
                                }
                                cacheMap = loadedCacheMap;
                                registerCacheMap(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in FileDeleteTask, and its
                                // result is not used.
                                File fileToDelete = getFileStreamPath(filename);
                                if (fileToDelete.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {

                                        }
                                    }).execute(fileToDelete.getAbsolutePath());
                                }

                                // Flags the loaded name, so isNotFound reports it gone until a
                                // confirmed save of that name clears the flag.
                                markNotFound(AudioCacheService.this, filename);

                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                // Counts as activity, so hasChanged is true and the next
                                // saveIfChanged writes the merged map under the current name.
                                lastActivityTime = System.currentTimeMillis();
                                sendLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Only the load of the current file is applied; a plain LOADED for any
                        // other name is dropped. If no map is registered under the name, the
                        // loadFile call inside selectFile starts nothing as long as
                        // loadingFilename still holds this name, which is why loadingFilename is
                        // cleared only after this call.
                        selectFile(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        // Activity is bumped so the loaded state counts as changed for the next
                        // saveIfChanged.
                        lastActivityTime = System.currentTimeMillis();
                        sendLoaded(filename);

                        loadingFilename = "";
                    }
                }
            } else if ("com.fenvarix.aborayan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvarix.aborayan.extra.FILENAME");
                // Only the load in flight can be cancelled; replies for any other name are
                // ignored.
                if (filename == null ||
                        !filename.equals(loadingFilename)) { return; }

                sendCancelled(filename);

                loadingFilename = "";
            } else if ("com.fenvarix.aborayan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.fenvarix.aborayan.extra.FILENAME");
                // A missing file to merge is only flagged, with no error sent; markNotFound
                // ignores a null or empty name.
                if (intent.getBooleanExtra("com.fenvarix.aborayan.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // For a plain load, only the load in flight is reported, as a generic error,
                    // and then cleared.
                    if (filename == null || !filename.equals(loadingFilename)) {
                        return;
                    }

                    sendError();

                    loadingFilename = "";
                }
            } else if ("com.fenvarix.aborayan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fenvarix.aborayan.extra.FILENAME");
                // A failure while merging another file is ignored entirely, and no not-found flag
                // is set for it.
                if (intent.getBooleanExtra("com.fenvarix.aborayan.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (filename == null ||
                        !filename.equals(loadingFilename)) { return; }

                sendError();

                loadingFilename = "";
            }
        }
    }
}
