package com.fenvarix.aborayan;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * No test: an example, left out of the normal test run. It plays the host (Android, through
 * Robolectric) and a client of AudioCacheService, with the client's steps taken from the system
 * property "steps", separated by spaces: ACTION or ACTION:value, where ACTION is START, DOWNLOAD,
 * DELETE, SAVE_CACHE or LOAD_CACHE (an intent to the service; the value is FROM_URI or FILENAME),
 * SELECT (selectFile(value, false)) or MERGE (AudioCacheLoader with FILENAME value and
 * MERGE_AND_DELETE). After each step the host runs what was started and idles the main looper
 * until the work is done, or for two seconds at most, so that a slower download is still in flight
 * at the next step. It prints each broadcast that the service sends, then what a bound client reads
 * of every uri named, and destroys the service at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {
    @Test
    public void run() throws Exception {
        // Robolectric prints every broadcast that it delivers to stderr.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        Host host = new Host();
        host.print = true;
        List<String> uris = new ArrayList<>();
        // With no property set, the only step is START. Splitting the trimmed text on runs of
        // spaces leaves no empty steps.
        for (String step : System.getProperty("steps", "START").trim().split("\\s+")) {
            // Split at the first colon only, so a uri value keeps its own colons.
            String[] parts = step.split(":", 2);
            String value = parts.length > 1 ? parts[1] : "";
            System.out.println("> " + step);
            if (parts[0].equals("SELECT")) {
                host.service().selectFile(value, false);
            } else if (parts[0].equals("MERGE")) {
                host.service().startService(new Intent(host.app, AudioCacheLoader.class)
                        .putExtra("com.fenvarix.aborayan.extra.FILENAME", value)
                        .putExtra("com.fenvarix.aborayan.extra.MERGE_AND_DELETE", true));
            } else if (parts[0].equals("DOWNLOAD") || parts[0].equals("DELETE")) {
                host.start(parts[0], "FROM_URI", value);
                // Each uri is reported once at the end, in the order it was first named.
                if (!uris.contains(value)) uris.add(value);
            } else {
                host.start(parts[0], "FILENAME", value);
            }
            host.settle(200);
        }
        host.settle();

        // The same ServiceBinder cast that a bound client makes.
        AudioCacheApi client = ((ServiceBinder<AudioCacheService>) host.service().onBind(null)).getService();
        for (String uri : uris) {
            System.out.println(uri + ": " + client.getItem(uri).status +
                    ", downloaded " + client.isDownloaded(uri) + ", path " + client.getPath(uri));
        }
        System.out.println("> destroy");
        // Destroying can start a save of a changed map, so the host settles once more.
        host.controller.destroy();
        host.settle();
    }
}
