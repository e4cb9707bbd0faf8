/*
 * Saves a registered cache map to its file on a worker thread while running as a foreground
 * service. Its static helpers are shared with the loader and the updater: startForeground runs on
 * each start command, and reply sends the outcome as a local broadcast carrying every request
 * extra. The notification is removed in onDestroy, once IntentService has worked through every
 * queued request.
 */
package com.obneno.app;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getMap) to the app's file of that
 * name and replies SAVED or ERROR. It also holds what AudioCacheLoader and AudioCacheUpdater share
 * with it: the foreground notification and the reply broadcast.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.obneno.app.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts the service in the foreground with a notification on AudioCacheService's "audio_cache"
     * channel, as a service started with startForegroundService must.
     */
    static void startForeground(Service service) {
        // Every service passes this same notification id.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setOnlyAlertOnce(true)
                        .setShowWhen(false)
                        .build());
    }

    /**
     * Broadcasts locally "<service class>.broadcast.<name>", carrying the request's extras back.
     */
    static void reply(Service service, Intent request, String name) {
        // The action embeds the concrete service class, for example
        // com.obneno.app.AudioCacheSaver.broadcast.SAVED, so receivers tell each service's replies
        // apart.
        Intent intent = new Intent(service.getClass().getName() + ".broadcast." + name);
        // A receiver's filter must list CATEGORY_DEFAULT for this broadcast to match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before super queues the request, so the service is in the
        // foreground before its work begins.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only a map that something has registered can be saved; with none, the reply is ERROR and
        // no file is touched.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String reply = "ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                reply = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        reply(this, intent, reply);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
