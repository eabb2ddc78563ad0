package com.fenvarix.aborayan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android for the tests and the example: starts AudioCacheService, runs every service that
 * gets started as Android would (created, started, destroyed once it stops itself) and idles the
 * main looper, moving the clock on with the time that passes.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> controller =
            Robolectric.buildService(AudioCacheService.class);
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<ServiceController<? extends Service>, Integer> startIds = new HashMap<>();
    private boolean created;
    private int startId;
    private int printed;
    boolean print;

    Host() {
        // Code that checks the external storage state sees it as mounted in every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    AudioCacheService service() {
        // Creates the service once, so onCreate never runs twice however often service() or
        // start() is called.
        if (!created) {
            controller.create();
            created = true;
        }
        return controller.get();
    }

    void start(String action, String... extras) {
        Intent intent = new Intent("com.fenvarix.aborayan.AudioCache.action." + action);
        // Extras come as name and value pairs; an odd last name is dropped.
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra("com.fenvarix.aborayan.extra." + extras[i], extras[i + 1]);
        }
        start(intent);
    }

    void start(Intent intent) {
        service();
        // One start id counter serves all services, so every id is unique and only grows.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * As on Android, a service that runs already gets the intent as a new start, and a service is
     * destroyed once it stops itself with its latest start id.
     */
    @SuppressWarnings("unchecked")
    void run(Intent intent) throws ClassNotFoundException {
        // Needs an explicit component; an intent without one throws here.
        String className = intent.getComponent().getClassName();
        ServiceController<? extends Service> started = running.get(className);
        if (started == null) {
            started = Robolectric.buildService((Class<? extends Service>) Class.forName(className), intent);
            running.put(className, started.create());
        }
        started.withIntent(intent).startCommand(0, ++startId);
        // Keeps the latest id so settle destroys a service only when it stops itself with that id,
        // not an older one.
        startIds.put(started, startId);
    }

    /**
     * Runs what gets started and idles the main looper, for at most rounds of 10 ms. Returns true
     * once nothing runs, nothing waits to start and the looper is idle.
     */
    boolean settle(int rounds) throws Exception {
        int quiet = 0;
        // Three quiet rounds in a row are needed, so work posted just after one quiet round still
        // runs.
        for (int round = 0; round < rounds && quiet < 3; round++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                run(intent);
            }
            // Real sleep lets background threads get on, since idleFor moves only the looper's
            // clock.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Removing through the values view also drops the service from running.
            running.values().removeIf(started -> {
                if (shadowOf(started.get()).getStopSelfId() != startIds.get(started)) return false;
                started.destroy();
                return true;
            });
            if (print) {
                String prefix = "com.fenvarix.aborayan.AudioCache.broadcast.";
                List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
                // printed carries over between calls, so each broadcast is printed once.
                for (; printed < broadcasts.size(); printed++) {
                    Intent broadcast = broadcasts.get(printed);
                    if (broadcast.getAction().startsWith(prefix)) {
                        System.out.println(broadcast.getAction().substring(prefix.length()) + " " +
                                broadcast.getExtras());
                    }
                }
            }
            // Any activity resets the count to zero.
            quiet = running.isEmpty() && shadowOf(app).peekNextStartedService() == null &&
                    shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
        return quiet >= 3;
    }

    void settle() throws Exception {
        // 3000 rounds give about 30 s of looper time, plus as much real sleep.
        if (!settle(3000)) throw new AssertionError("the work did not end");
    }
}
