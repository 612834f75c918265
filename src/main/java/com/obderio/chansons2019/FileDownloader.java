/*
 * Runs one download per request on the IntentService worker thread, streaming the HTTP response
 * body into a file and reporting each stage as a local broadcast built by reply(). A request can
 * refuse an existing file, send an Accept header and reject listed MIME types. Cancellation comes
 * only from onDestroy and is checked between reads, so the loop stops at the next buffer.
 */
package com.obderio.chansons2019;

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
import java.util.List;
import java.util.Locale;

/**
 * Downloads EXTRA_FROM_URI over HTTP(S) to EXTRA_TO_PATH. Replies DOWNLOADING, PROGRESS as bytes
 * arrive, then DOWNLOADED; ERROR with EXTRA_ERROR_MESSAGE, or CANCELLED, leave no file of its own.
 * Each reply carries the request's extras.
 */
public class FileDownloader extends IntentService {

    static final String BROADCAST_DOWNLOADING = "com.obderio.chansons2019.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.obderio.chansons2019.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.obderio.chansons2019.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.obderio.chansons2019.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.obderio.chansons2019.FileDownloader.broadcast.ERROR";

    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Without OVERWRITE, an existing file fails the request at once, before DOWNLOADING is
        // sent and before any connection is made.
        if (file.exists() && !intent.getBooleanExtra("com.obderio.chansons2019.extra.OVERWRITE", false)) {
            broadcastManager.sendBroadcast(reply(intent, BROADCAST_ERROR)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, "File exists: " + file));
            return;
        }
        broadcastManager.sendBroadcast(reply(intent, BROADCAST_DOWNLOADING));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra("com.obderio.chansons2019.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx counts; e.g. a 404 becomes an IOException with "HTTP 404" and the server's
            // message, and takes the ERROR path.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptables = intent.getStringArrayListExtra("com.obderio.chansons2019.extra.UNACCEPTABLE_MIME_TYPES");
            // The type is cut at ';', trimmed and lowercased, so "Audio/MPEG; charset=x" is
            // compared as "audio/mpeg"; listed entries match only when already lowercase and free
            // of parameters.
            if (type != null && unacceptables != null
                    && unacceptables.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable MIME type " + type);
            }
            // getContentLengthLong gives -1 when the length is unknown, and that -1 goes out as
            // TOTAL_BYTES unchanged.
            long totalBytes = connection.getContentLengthLong();
            // The result is ignored; a folder that could not be made shows up as a
            // FileNotFoundException from FileOutputStream, reported as ERROR.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                // cancelled is tested before each read, and one PROGRESS goes out per read with a
                // running total; e.g. reads of 8192, 8192 and 3616 bytes report 8192, 16384 and
                // 20000.
                for (int n; !cancelled && (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    broadcastManager.sendBroadcast(reply(intent, BROADCAST_PROGRESS)
                            .putExtra("com.obderio.chansons2019.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.obderio.chansons2019.extra.TOTAL_BYTES", totalBytes));
                }
            }
            // Both streams are closed by now, so the partial file can be deleted.
            if (cancelled) {
                file.delete();
                broadcastManager.sendBroadcast(reply(intent, BROADCAST_CANCELLED));
            } else {
                broadcastManager.sendBroadcast(reply(intent, BROADCAST_DOWNLOADED));
            }
        } catch (IOException e) {
            // Any IOException after the existence check, including the HTTP and MIME checks,
            // deletes the target file and sends e.toString() as the message.
            file.delete();
            broadcastManager.sendBroadcast(reply(intent, BROADCAST_ERROR)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent reply(Intent request, String action) {
        // With CATEGORY_DEFAULT added, a receiver's filter must list that category, since a filter
        // matches only when it holds every category of the intent.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }
}
