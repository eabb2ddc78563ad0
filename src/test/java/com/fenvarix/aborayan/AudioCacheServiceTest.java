/*
 * Drives AudioCacheService through the Host helper under Robolectric, against a real HTTP server
 * on the loopback address. The tests cover start and destroy, bound-client queries, deletes,
 * downloads, and saving, loading and merging cache files. Each test sends intents with host.start
 * and lets the started services and main looper run with host.settle, or uses host.run on one
 * captured service intent when timing matters. It then checks the broadcasts recorded on the app
 * context, the service's maps, the files and the foreground notification. The server counts
 * requests per path and holds slow.mp3 halfway on the release latch, so a download can be
 * inspected while still in flight.
 */
package com.fenvarix.aborayan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * 150000 bytes filled with i cast to byte: the body spans more than two of the downloader's 64
     * KiB buffers, and half of it is 75000 bytes.
     */
    private static final byte[] AUDIO = new byte[150000];
    private HttpServer server;
    /**
     * Hits per request path; the handler updates it on the server's thread while the test reads
     * it, hence a concurrent map.
     */
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    /**
     * One count that holds back the second half of slow.mp3 until a test, or tearDown, counts it
     * down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Host host;
    private AudioCacheService service;

    /**
     * Serves /a.mp3 and /b.mp3 as audio (/slow.mp3 sends its second half once release is counted
     * down), /page.mp3 as HTML, and 404 for anything else.
     */
    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        // Port 0 lets the system pick a free port, which uri() reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            requests.merge(name, 1, Integer::sum);
            boolean audio = name.equals("/a.mp3") || name.equals("/b.mp3") || name.equals("/slow.mp3");
            byte[] body = audio ? AUDIO : "<html>Not here</html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html");
            // page.mp3 gets 200 with a text/html type, so its failure comes from the type check.
            // Any other non-audio name gets 404 with the same HTML body. The fixed length gives
            // the client a known total.
            exchange.sendResponseHeaders(audio || name.equals("/page.mp3") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (name.equals("/slow.mp3")) {
                    out.write(body, 0, body.length / 2);
                    // Flushing pushes the first 75000 bytes to the client before the handler
                    // blocks, so progress is visible mid-download.
                    out.flush();
                    release.await();
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        host = new Host();
        service = host.service();
    }

    @After
    public void tearDown() {
        // Frees a handler still parked on slow.mp3 before the server is stopped.
        release.countDown();
        server.stop(0);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Keeps only the service's own answers, whose actions start with AudioCache.broadcast., in the
     * order they were sent.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().equals("com.fenvarix.aborayan.AudioCache.broadcast." + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    private String extra(Intent intent, String name) {
        return intent.getStringExtra("com.fenvarix.aborayan.extra." + name);
    }

    /**
     * The STATUS values sent for one key, in order, taken from STATUS_CHANGE broadcasts whose FILE
     * extra is that key.
     */
    private List<String> statuses(String key) {
        List<String> found = new ArrayList<>();
        for (Intent intent : broadcasts("STATUS_CHANGE")) {
            if (key.equals(extra(intent, "FILE"))) found.add(extra(intent, "STATUS"));
        }
        return found;
    }

    /**
     * True only while a foreground notification has been shown and not stopped since.
     */
    private boolean inForeground() {
        return shadowOf(service).getLastForegroundNotification() != null &&
                !shadowOf(service).isForegroundStopped();
    }

    /**
     * Starts a DOWNLOAD and settles until the work is done, so the outcome is final when this
     * returns.
     */
    private void download(String name) throws Exception {
        host.start("DOWNLOAD", "FROM_URI", uri(name));
        host.settle();
    }

    // The start

    @Test
    public void startCreatesTheChannelAndRegistersTheFourReceivers() throws Exception {
        // START alone creates the audio_cache channel; destroy has to unregister every receiver,
        // so the count goes from 4 to 0.
        host.start("START");
        NotificationManager manager = (NotificationManager)
                host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        assertEquals(4, shadowOf(host.app).getRegisteredReceivers().size());

        host.controller.destroy();
        assertEquals(0, shadowOf(host.app).getRegisteredReceivers().size());
    }

    // Queries by a bound client

    @Test
    public void boundClientQueriesAndChangesTheCurrentMap() throws Exception {
        // onBind gets no intent; the binder returns the service itself, so the client acts on the
        // same map as service.cacheMap.
        AudioCacheApi client = ((ServiceBinder<AudioCacheService>) service.onBind(null)).getService();
        service.cacheMap.setFilePath("song", "/music/song.mp3");
        // A path alone is not a download: isDownloaded also needs kept, which is set just below.
        assertFalse(client.isDownloaded("song"));
        client.setKept("song", true);
        assertTrue(client.isDownloaded("song"));
        assertEquals("/music/song.mp3", client.getPath("song"));
        assertEquals("", client.getPath("other"));
        // An unknown key is not ready, even though getItem would hand back a fresh item with
        // status READY, because isReady looks only at stored entries.
        assertFalse(client.isReady("other"));

        // A status change through the client sends exactly one STATUS_CHANGE for that key.
        client.setStatus("song", CacheItem.Status.ERROR);
        host.settle();
        assertEquals(CacheItem.Status.ERROR, client.getItem("song").status);
        assertEquals(List.of("ERROR"), statuses("song"));
    }

    // Deleting

    @Test
    public void deleteRemovesACachedFile() throws Exception {
        download("a.mp3");
        String path = service.getPath(uri("a.mp3"));
        assertTrue(new File(path).exists());

        // The entry stays in the map: it loses its download and returns to READY, and DELETED
        // names both the uri and the path that was removed.
        host.start("DELETE", "FROM_URI", uri("a.mp3"));
        host.settle();
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri("a.mp3")));
        assertTrue(service.isReady(uri("a.mp3")));
        Intent deleted = broadcasts("DELETED").get(0);
        assertEquals(uri("a.mp3"), extra(deleted, "FROM_URI"));
        assertEquals(path, extra(deleted, "TO_PATH"));
    }

    @Test
    public void deleteOfNothingOrOfAnUncachedUriChangesNothing() throws Exception {
        // A DELETE with no FROM_URI and one for a uri never downloaded both leave no DELETED and
        // no status change; deleteCached returns false for such a uri.
        host.start("DELETE");
        host.start("DELETE", "FROM_URI", uri("a.mp3"));
        host.settle();
        assertFalse(service.deleteCached(uri("b.mp3")));
        assertTrue(broadcasts("DELETED").isEmpty());
        assertTrue(statuses(uri("a.mp3")).isEmpty());
    }

    // Downloading

    @Test
    public void downloadFetchesFilesIntoTheCacheWithProgressAndAutoplay() throws Exception {
        // Sending this immutable PendingIntent shows up as a test.PLAY broadcast, which marks when
        // autoplay happened.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0,
                new Intent("test.PLAY").setPackage(host.app.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE);
        host.start(new Intent("com.fenvarix.aborayan.AudioCache.action.DOWNLOAD")
                .putExtra("com.fenvarix.aborayan.extra.FROM_URI", uri("slow.mp3"))
                .putExtra("com.fenvarix.aborayan.extra.AUTOPLAY", true)
                .putExtra("com.fenvarix.aborayan.extra.AUTOPLAY_INTENT", autoplay));
        // b.mp3 is queued behind slow.mp3 and waits while slow.mp3 is blocked on release.
        assertTrue(service.queueDownload(uri("b.mp3")));

        // Half of slow.mp3 is in: the notification shows its name and progress.
        host.settle(50);
        assertTrue(inForeground());
        Notification notification = shadowOf((NotificationManager)
                host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        assertEquals(new File(service.getPath(uri("slow.mp3"))).getName(),
                notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's progress is the byte count so far: 150000 / 2 = 75000.
        assertEquals(AUDIO.length / 2, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        // Autoplay waits for the whole file, so no test.PLAY has been sent yet.
        assertFalse(shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(intent -> intent.getAction().equals("test.PLAY")));

        // Releasing the latch lets slow.mp3 finish, and then b.mp3 runs.
        release.countDown();
        host.settle();
        for (String name : new String[] {"slow.mp3", "b.mp3"}) {
            String path = service.getPath(uri(name));
            assertTrue(service.isDownloaded(uri(name)));
            assertTrue(path.startsWith(service.cacheMap.getDirectory()));
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
            // Each uri passes through QUEUED, DOWNLOADING and DOWNLOADED, once each.
            assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri(name)));
        }
        assertEquals(2, broadcasts("DOWNLOADING").size());
        assertEquals(2, broadcasts("DOWNLOADED").size());
        for (Intent downloaded : broadcasts("DOWNLOADED")) {
            assertEquals(service.getPath(extra(downloaded, "FROM_URI")), extra(downloaded, "TO_PATH"));
        }
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(intent -> intent.getAction().equals("test.PLAY")));
        // The foreground ends once the queue has drained.
        assertFalse(inForeground());
    }

    @Test
    public void htmlReplyOrMissingFileEndsInErrorWithNoFileLeft() throws Exception {
        // page.mp3 fails on its text/html type and missing.mp3 on a 404; each entry keeps ERROR
        // and points at no file.
        download("page.mp3");
        download("missing.mp3");
        for (String name : new String[] {"page.mp3", "missing.mp3"}) {
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri(name)).status);
            assertFalse(new File(service.getPath(uri(name))).exists());
        }
        List<Intent> errors = broadcasts("ERROR");
        assertEquals(2, errors.size());
        assertEquals(uri("page.mp3"), extra(errors.get(0), "FILE"));
        assertTrue(extra(errors.get(0), "ERROR_MESSAGE").contains("text/html"));
        assertEquals(uri("missing.mp3"), extra(errors.get(1), "FILE"));
        assertTrue(extra(errors.get(1), "ERROR_MESSAGE").contains("404"));
        // Neither failure leaves anything in the cache folder, not even a part file.
        assertEquals(0, new File(service.cacheMap.getDirectory()).list().length);
        assertFalse(inForeground());
    }

    @Test
    public void cachedFileIsNotFetchedAgainUnlessOverwriteIsAsked() throws Exception {
        // The second download finds the file and answers ALREADY_IN_CACHE without a request, so
        // the server sees /a.mp3 once.
        download("a.mp3");
        download("a.mp3");
        assertEquals(1, (int) requests.get("/a.mp3"));
        Intent already = broadcasts("ALREADY_IN_CACHE").get(0);
        assertEquals(service.getPath(uri("a.mp3")), extra(already, "TO_PATH"));
        assertFalse(inForeground());

        // With OVERWRITE the file is fetched again, which makes a second request.
        host.start(new Intent("com.fenvarix.aborayan.AudioCache.action.DOWNLOAD")
                .putExtra("com.fenvarix.aborayan.extra.FROM_URI", uri("a.mp3"))
                .putExtra("com.fenvarix.aborayan.extra.OVERWRITE", true));
        host.settle();
        assertEquals(2, (int) requests.get("/a.mp3"));
        assertTrue(service.isDownloaded(uri("a.mp3")));
        assertFalse(inForeground());
    }

    @Test
    public void noDownloadWhileStorageIsNotMounted() throws Exception {
        // With external storage removed, download returns false, and neither a request nor a
        // foreground notification follows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(service.download(uri("a.mp3"), false, false, null));
        host.settle();
        assertNull(requests.get("/a.mp3"));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    // Saving, opening and merging cache files

    private void startLoader(String filename, boolean merge) {
        // Runs the loader directly, as the example's MERGE step does. With merge true, the file is
        // folded into the current map and then removed.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra("com.fenvarix.aborayan.extra.FILENAME", filename)
                .putExtra("com.fenvarix.aborayan.extra.MERGE_AND_DELETE", merge));
    }

    @Test
    public void saveWritesTheCurrentMapToItsFile() throws Exception {
        download("a.mp3");
        download("b.mp3");
        // SAVE_CACHE with FILENAME writes the current map, which is read back here straight from
        // the file.
        host.start("SAVE_CACHE", "FILENAME", "save1");
        host.settle();
        AudioCacheMap saved = AudioCacheMap.readFrom(host.app.getFileStreamPath("save1"));
        assertEquals(service.getPath(uri("a.mp3")), saved.getPath(uri("a.mp3")));
        assertTrue(saved.isDownloaded(uri("a.mp3")));
        assertTrue(saved.isDownloaded(uri("b.mp3")));
        assertEquals("save1", extra(broadcasts("SAVED").get(0), "FILENAME"));
    }

    @Test
    public void saveOnlyIfChangedSkipsAnUnchangedMapAndDestroySavesAChangedOne() throws Exception {
        service.selectFile("save2", false);
        download("a.mp3");
        File file = host.app.getFileStreamPath("save2");
        // The file exists after the download, so the map was already written; deleting it shows
        // whether the next save writes again.
        assertTrue(file.delete());

        // Nothing has changed since that write, so ONLY_IF_CHANGED writes nothing and the file
        // stays gone.
        host.start(new Intent("com.fenvarix.aborayan.AudioCache.action.SAVE_CACHE")
                .putExtra("com.fenvarix.aborayan.extra.ONLY_IF_CHANGED", true));
        host.settle();
        assertFalse(file.exists());

        // This change makes destroy write the map again, with a.mp3 back at READY.
        service.setStatus(uri("a.mp3"), CacheItem.Status.READY);
        host.controller.destroy();
        host.settle();
        assertTrue(AudioCacheMap.readFrom(file).isReady(uri("a.mp3")));
    }

    @Test
    public void aChangeMadeWhileASaveIsInFlightIsStillSaved() throws Exception {
        service.selectFile("save3", false);
        download("a.mp3");
        host.start("SAVE_CACHE");
        int sent = shadowOf(host.app).getBroadcastIntents().size();
        // Runs the saver by hand, so the test can act between its write and the service's handling
        // of its answer.
        host.run(shadowOf(host.app).getNextStartedService());
        // Once the saver has written the file and sent SAVED, its reply waits on the main looper.
        while (shadowOf(host.app).getBroadcastIntents().stream().skip(sent).noneMatch(intent ->
                intent.getAction().endsWith("AudioCacheSaver.broadcast.SAVED"))) {
            Thread.sleep(10);
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        // This change comes after the file was written, so that save misses it; destroy must still
        // write it.
        service.setStatus(uri("a.mp3"), CacheItem.Status.READY);
        host.settle();
        host.controller.destroy();
        host.settle();
        assertTrue(AudioCacheMap.readFrom(host.app.getFileStreamPath("save3")).isReady(uri("a.mp3")));
    }

    @Test
    public void selectReadsASavedFileBackAndLoadCacheReadsItAgain() throws Exception {
        service.selectFile("open1", false);
        download("a.mp3");
        String path = service.getPath(uri("a.mp3"));
        host.controller.destroy();
        host.settle();

        // A new process: no map is registered yet.
        AudioCacheService.registerCacheMap("open1", null);
        Host fresh = new Host();
        fresh.service().selectFile("open1", false);
        fresh.settle();
        assertTrue(fresh.service().isDownloaded(uri("a.mp3")));
        assertEquals(path, fresh.service().getPath(uri("a.mp3")));

        fresh.start("LOAD_CACHE");
        fresh.settle();
        // Two LOADED answers, one from selectFile and one from LOAD_CACHE, both naming open1.
        assertEquals(2, broadcasts("LOADED").size());
        assertEquals("open1", extra(broadcasts("LOADED").get(1), "FILENAME"));
    }

    @Test
    public void openingAMissingFileAnswersErrorAndLeavesAnEmptyMapForDownloads() throws Exception {
        // The file does not exist, so opening answers ERROR and sends no LOADED.
        service.selectFile("missing1", false);
        host.settle();
        assertEquals(1, broadcasts("ERROR").size());
        assertTrue(broadcasts("LOADED").isEmpty());

        download("a.mp3");
        assertTrue(service.isDownloaded(uri("a.mp3")));
        // Downloads still work, into the empty map that stays registered under missing1.
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("missing1"));
    }

    @Test
    public void loadOfAFileBeingSavedWaitsForTheSave() throws Exception {
        service.selectFile("queued1", false);
        host.settle();
        service.cacheMap.setFilePath("song", "/music/song.mp3");
        host.start("SAVE_CACHE");
        host.start("LOAD_CACHE");
        // Only the saver has been started; the load waits behind it.
        Intent saver = shadowOf(host.app).getNextStartedService();
        assertNull(shadowOf(host.app).getNextStartedService());

        host.run(saver);
        host.settle();
        List<String> answers = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().matches(".*AudioCache.broadcast.(SAVED|LOADED)")) {
                answers.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }
        // SAVED comes before LOADED, and the load reads what the save wrote, so song keeps its
        // path.
        assertEquals(List.of("SAVED", "LOADED"), answers);
        assertEquals("/music/song.mp3", service.getPath("song"));
    }

    @Test
    public void mergeTakesAnotherFilesEntriesAndRetiresThatFile() throws Exception {
        // A separate map holding a downloaded song is written to old1, as the file to merge.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilePath("song", "/music/song.mp3");
        old.setKept("song", true);
        File oldFile = host.app.getFileStreamPath("old1");
        old.writeTo(oldFile);
        service.selectFile("current1", false);
        host.settle();
        service.cacheMap.setFilePath("mine", "/music/mine.mp3");

        // The merge adds song, keeps mine, leaves current1 as the registered map and deletes old1.
        startLoader("old1", true);
        host.settle();
        assertTrue(service.isDownloaded("song"));
        assertEquals("/music/mine.mp3", service.getPath("mine"));
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("current1"));
        assertEquals("old1", extra(broadcasts("LOADED").get(0), "FILENAME"));
        assertFalse(oldFile.exists());

        // Opened again, old1 is not read, even if a file of that name comes back.
        old.writeTo(oldFile);
        // old1 is now marked not found, so the file is ignored. LOADED stays at one, and ERROR
        // reaches two, counting the earlier open of the absent current1.
        service.selectFile("old1", false);
        host.settle();
        assertEquals(1, broadcasts("LOADED").size());
        assertEquals(2, broadcasts("ERROR").size());
        assertFalse(service.isDownloaded("song"));

        // Once the service saves that name again, it is read again.
        service.cacheMap.setFilePath("new", "/music/new.mp3");
        // Saving under old1 lifts the mark, so the LOAD_CACHE that follows reads it and answers
        // LOADED for old1.
        host.start("SAVE_CACHE");
        host.settle();
        host.start("LOAD_CACHE");
        host.settle();
        assertEquals("old1", extra(broadcasts("LOADED").get(1), "FILENAME"));
    }

    // Downloads for a cache file that is no longer current

    @Test
    public void downloadForAFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0,
                new Intent("test.PLAY").setPackage(host.app.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE);
        // The download starts under list1, and its fetch intent is held back until list2 is
        // current.
        service.selectFile("list1", false);
        host.settle();
        assertTrue(service.download(uri("a.mp3"), false, true, autoplay));
        Intent fetch = shadowOf(host.app).getNextStartedService();
        service.selectFile("list2", false);
        host.settle();

        // The fetch finishes after the switch. DOWNLOADED and autoplay still go out and the
        // foreground ends, but the entry lands in the list1 file, not in the list2 map.
        host.run(fetch);
        host.settle();
        assertEquals(1, broadcasts("DOWNLOADED").size());
        assertEquals(uri("a.mp3"), extra(broadcasts("DOWNLOADED").get(0), "FROM_URI"));
        String path = extra(broadcasts("DOWNLOADED").get(0), "TO_PATH");
        assertTrue(new File(path).exists());
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(intent -> intent.getAction().equals("test.PLAY")));
        assertFalse(inForeground());
        assertFalse(service.isDownloaded(uri("a.mp3")));
        AudioCacheMap list1 = AudioCacheMap.readFrom(host.app.getFileStreamPath("list1"));
        assertTrue(list1.isDownloaded(uri("a.mp3")));
        assertEquals(path, list1.getPath(uri("a.mp3")));

        // Selecting list1 again shows the entry at once, with no settle.
        service.selectFile("list1", false);
        assertTrue(service.isDownloaded(uri("a.mp3")));
    }

    @Test
    public void failedDownloadForAFileNoLongerCurrentEndsTheForeground() throws Exception {
        service.selectFile("list1", false);
        host.settle();
        // missing.mp3 fails after the switch to list2; it must not stay pending or keep the
        // service in the foreground.
        assertTrue(service.queueDownload(uri("missing.mp3")));
        service.selectFile("list2", false);
        host.settle();
        assertFalse(service.isPending(uri("missing.mp3")));
        assertFalse(inForeground());
    }

    @Test
    public void downloadForAFileRetiredByAMergeIsNotRecorded() throws Exception {
        service.selectFile("gone1", false);
        host.settle();
        // gone1 is saved, then merged into keep1 and retired, while the fetch for a.mp3 is still
        // held.
        assertTrue(service.queueDownload(uri("a.mp3")));
        Intent fetch = shadowOf(host.app).getNextStartedService();
        host.start("SAVE_CACHE");
        service.selectFile("keep1", false);
        host.settle();
        startLoader("gone1", true);
        host.settle();

        // Once the fetch runs, nothing is recorded for it: no DOWNLOADED, no pending entry, no
        // foreground and no gone1 file written back.
        host.run(fetch);
        host.settle();
        assertTrue(broadcasts("DOWNLOADED").isEmpty());
        assertFalse(service.isPending(uri("a.mp3")));
        assertFalse(inForeground());
        assertFalse(host.app.getFileStreamPath("gone1").exists());
    }
}
