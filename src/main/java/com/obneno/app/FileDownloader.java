package com.obneno.app;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Fetches FROM_URI, one request at a time, into the partial file of TO_PATH and renames it to
 * TO_PATH when complete. It broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR
 * (com.obneno.app.FileDownloader.broadcast.*), each carrying the request's extras back.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL         = "com.obneno.app.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI        = "com.obneno.app.extra.FROM_URI";
    private static final String EXTRA_TO_PATH         = "com.obneno.app.extra.TO_PATH";
    private static final int    PROGRESS_STEP         = 65536;

    /**
     * Requests not yet taken up by the worker thread, by link. Guarded by this, as are running and
     * cancelled.
     */
    private final Map<String, Intent> queued = new HashMap<>();
    private String           running;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String link = intent.getStringExtra(EXTRA_FROM_URI);
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Handled here on the main thread, because onHandleIntent would only reach CANCEL
                // after the running download ended. A queued request is dropped and answered now;
                // the running one stops at its next read.
                Intent request;
                synchronized (this) {
                    request = queued.remove(link);
                    if (request == null  &&  link != null  &&  link.equals(running))
                        cancelled = true;
                }
                if (request != null)
                    AudioCacheSaver.reply(this, request, "CANCELLED");
            } else {
                synchronized (this) {
                    queued.put(link, intent);
                }
            }
        }
        // CANCEL is queued as well; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String link = intent.getStringExtra(EXTRA_FROM_URI);
        synchronized (this) {
            // a CANCEL, or a request cancelled while queued
            if (queued.get(link) != intent)
                return;
            queued.remove(link);
            running = link;
            cancelled = false;
        }

        File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        File partial = new File(AudioCacheMap.toPartialPath(target.getPath()));
        // Without OVERWRITE a file already at TO_PATH counts as downloaded.
        boolean fetching = intent.getBooleanExtra("com.obneno.app.extra.OVERWRITE", false)  ||  !target.exists();
        String error = null;
        if (fetching) {
            AudioCacheSaver.reply(this, intent, "DOWNLOADING");
            try {
                error = fetch(intent, link, partial);
            } catch (IOException e) {
                error = e.toString();
            }
        }

        boolean wasCancelled;
        synchronized (this) {
            // Renamed under the lock, so a CANCEL either keeps the file from landing or comes too
            // late to count.
            running = null;
            wasCancelled = cancelled;
            if (fetching  &&  error == null  &&  !wasCancelled  &&  !partial.renameTo(target))
                error = "Unable to rename " + partial + " to " + target;
        }
        if (fetching)
            partial.delete();

        if (wasCancelled)
            AudioCacheSaver.reply(this, intent, "CANCELLED");
        else if (error != null)
            AudioCacheSaver.reply(this, new Intent(intent).putExtra("com.obneno.app.extra.ERROR_MESSAGE", error), "ERROR");
        else
            AudioCacheSaver.reply(this, intent, "DOWNLOADED");
    }

    /**
     * Writes the reply's body to partial, sending PROGRESS every PROGRESS_STEP bytes and at the
     * end, until the body ends or the download is cancelled.
     *
     * @return why the reply was refused (an HTTP error status or an unacceptable MIME type), or
     *         null.
     */
    private String fetch(Intent request, String link, File partial) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.obneno.app.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            if (code < 200  ||  code >= 300)
                return "HTTP " + code + " " + connection.getResponseMessage() + ": " + link;
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.obneno.app.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null  &&  unacceptable != null) {
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType))
                    return "Unacceptable MIME type " + mimeType + ": " + link;
            }

            long total = connection.getContentLength();
            long bytes = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                for (int n; !cancelled  &&  (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes - reported >= PROGRESS_STEP) {
                        reported = bytes;
                        broadcastProgress(request, bytes, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if ( !cancelled)
                broadcastProgress(request, bytes, total);
            return null;
        } finally {
            connection.disconnect();
        }
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        AudioCacheSaver.reply(this, new Intent(request)
                .putExtra("com.obneno.app.extra.PROGRESS_BYTES", bytes)
                .putExtra("com.obneno.app.extra.TOTAL_BYTES", total), "PROGRESS");
    }
}
