/*
 * Registers itself for the cache service's local broadcasts, then asks the service to start the
 * download. Each reply is filtered by link. A finished or already-cached reply becomes a
 * LoadResult. An error, or a status change to CANCELLED, becomes an error callback. Every final
 * outcome unregisters the receiver before the listener is called. A missing service or a refused
 * start unregisters at once and reports ERROR_NOT_START.
 */
package com.obneno.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Loads one link through the bound AudioCacheService: a download into the cache, or the file
 * already there. It listens to the service's replies for that link until the first final one,
 * then hands it to its listener.
 */
final class ResultLoader extends BroadcastReceiver {
    /**
     * Receives the final outcome. onError's code is one of the constants below, and its text is
     * the service's message, the link for a cancel, or the start-failure string.
     */
    interface ResultListener {
        void onResult(LoadResult result);
        void onError(String errorText, int errorCode);
    }

    /** The cache reported an error. */
    static final int ERROR_CACHE     = -1;
    /** The download was cancelled. */
    static final int CANCELLED       = -2;
    /** The download could not start, e.g. with no network. */
    static final int ERROR_NOT_START = -3;

    /**
     * Common prefix of the service's broadcast actions; the filter in start and the checks in
     * onReceive must build the same four names from it.
     */
    private static final String PREFIX = "com.obneno.app.AudioCache.broadcast.";

    private final Context               context;
    private final AudioCacheService     service;
    private final String                link;
    private final ResultListener        listener;
    private final LocalBroadcastManager broadcastManager;

    ResultLoader(Context context, AudioCacheService service, String link, ResultListener listener) {
        this.context = context;
        this.service = service;
        this.link = link;
        this.listener = listener;
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Starts the load; with autoPlay the service sends autoPlayIntent once the download is done.
     */
    void start(boolean autoPlay, PendingIntent autoPlayIntent) {
        // Registers before starting, so a reply sent while startDownload runs is not missed.
        IntentFilter filter = new IntentFilter(PREFIX + "DOWNLOADED");
        filter.addAction(PREFIX + "ALREADY_IN_CACHE");
        filter.addAction(PREFIX + "ERROR");
        filter.addAction(PREFIX + "STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(this, filter);
        // With no service or a refused start no reply will ever come, so the receiver is dropped
        // and the error reported immediately.
        if (service == null  ||  !service.startDownload(link, false, autoPlay, autoPlayIntent)) {
            broadcastManager.unregisterReceiver(this);
            listener.onError(context.getString(R.string.unable_to_start_download, link), ERROR_NOT_START);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Completion replies carry the link as FROM_URI, while error and status replies carry it
        // as FILE, so the two groups match the link under different extras.
        if ((PREFIX + "DOWNLOADED").equals(action)  ||  (PREFIX + "ALREADY_IN_CACHE").equals(action)) {
            if (link.equals(intent.getStringExtra("com.obneno.app.extra.FROM_URI"))) {
                broadcastManager.unregisterReceiver(this);
                // The flag is true only for ALREADY_IN_CACHE, which tells a cache hit apart from a
                // fresh download.
                listener.onResult(new LoadResult(intent.getStringExtra("com.obneno.app.extra.TO_PATH"),
                        (PREFIX + "ALREADY_IN_CACHE").equals(action)));
            }
        } else if (link.equals(intent.getStringExtra("com.obneno.app.extra.FILE"))) {
            if ((PREFIX + "ERROR").equals(action)) {
                broadcastManager.unregisterReceiver(this);
                listener.onError(intent.getStringExtra("com.obneno.app.extra.ERROR_MESSAGE"), ERROR_CACHE);
            } else if ("CANCELLED".equals(intent.getStringExtra("com.obneno.app.extra.STATUS"))) {
                // A cancelled download is told only through its status change.
                broadcastManager.unregisterReceiver(this);
                listener.onError(link, CANCELLED);
            }
        }
    }
}
