/*
 * Each request produces a run of local broadcasts: DOWNLOADED at once for a file already present,
 * or else DOWNLOADING, then PROGRESS as bytes arrive, then DOWNLOADED or ERROR. send is the one
 * place they leave from. ACCEPT_HEADER shapes the request, and UNACCEPTABLE_MIME_TYPES rejects a
 * reply by its type. A non-2xx code, a refused type, a bad URI and a failed rename all end as
 * ERROR with ERROR_MESSAGE.
 */
package com.fenvarix.aborayan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one request at a time on the service's worker thread.
 * Every broadcast carries the request's extras. The body is written to a part file that is moved
 * to TO_PATH only when it is whole, so a failed fetch leaves no file behind.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    private void send(Intent request, String action) {
        Intent intent = new Intent("com.fenvarix.aborayan.FileDownloader.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String uri = request.getStringExtra("com.fenvarix.aborayan.extra.FROM_URI");
        File file = new File(request.getStringExtra("com.fenvarix.aborayan.extra.TO_PATH"));
        // A present file with OVERWRITE false or absent is answered as DOWNLOADED with no
        // DOWNLOADING first and no request made.
        if (file.exists() &&
                !request.getBooleanExtra("com.fenvarix.aborayan.extra.OVERWRITE", false)) {
            send(request, "DOWNLOADED");
            return;
        }
        send(request, "DOWNLOADING");

        File partFile = new File(file.getPath() + ".part");
        try {
            // A malformed URI throws MalformedURLException, an IOException, so it also ends in the
            // ERROR branch.
            URLConnection connection = new URL(uri).openConnection();
            // An ftp: or file: URL opens a connection of another kind and is refused here before
            // anything is written.
            if (!(connection instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP uri: " + uri);
            }
            HttpURLConnection http = (HttpURLConnection) connection;
            String accept = request.getStringExtra("com.fenvarix.aborayan.extra.ACCEPT_HEADER");
            if (accept != null) {
                http.setRequestProperty("Accept", accept);
            }
            try {
                int code = http.getResponseCode();
                // Only 2xx counts as success; a 404, for example, becomes an IOException whose
                // text begins "HTTP 404", and that text reaches ERROR_MESSAGE.
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage());
                }
                String type = http.getContentType();
                ArrayList<String> failMimeTypes = request.getStringArrayListExtra(
                        "com.fenvarix.aborayan.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared: "Text/HTML; charset=utf-8" is cut at the
                // semicolon, trimmed and lowered to "text/html" before the lookup. A missing
                // header or list skips the check.
                if (type != null && failMimeTypes != null &&
                        failMimeTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                    throw new IOException("Unacceptable type " + type);
                }

                // getContentLengthLong gives -1 when the length is unknown, which makes every read
                // send PROGRESS below.
                long total = http.getContentLengthLong();
                long done = 0;
                long lastPercent = -1;
                try (InputStream in = http.getInputStream();
                     OutputStream out = new FileOutputStream(partFile)) {
                    byte[] buffer = new byte[65536];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        done += count;
                        // Progress is sent once for each percent, or for each read when the
                        // length is unknown.
                        long percent = total > 0 ? done * 100 / total : -1;
                        // With total 150000, a first read of 65536 bytes gives 6553600 / 150000 =
                        // 43, so PROGRESS goes out; a later read that still yields 43 sends
                        // nothing.
                        if (percent < 0 || percent != lastPercent) {
                            lastPercent = percent;
                            // A copy takes the byte counts, so the request stays free of them for
                            // the final DOWNLOADED or ERROR.
                            Intent progress = new Intent(request);
                            progress.putExtra("com.fenvarix.aborayan.extra.PROGRESS_BYTES", done);
                            progress.putExtra("com.fenvarix.aborayan.extra.TOTAL_BYTES", total);
                            send(progress, "PROGRESS");
                        }
                    }
                }
            } finally {
                http.disconnect();
            }
            // renameTo reports failure only by returning false, so that is turned into an
            // IOException to reach the cleanup below.
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file.getPath());
            }
            send(request, "DOWNLOADED");
        } catch (IOException e) {
            // Runs on every failure, including a rename that failed after a full copy.
            partFile.delete();
            Intent error = new Intent(request);
            error.putExtra("com.fenvarix.aborayan.extra.ERROR_MESSAGE", e.toString());
            send(error, "ERROR");
        }
    }
}
