/*
 * Records a finished download: on a worker thread it flags the link as saved and DOWNLOADED in its
 * cache map, then writes that map back to its file. When no map is registered for the file, it
 * reads one from disk for this request only, so the change reaches the file but no registered map.
 */
package com.obneno.app;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded in the map of the cache file AUDIO_CACHE_FILENAME (the
 * registered map, else the one in the file), saves that file and replies SAVED or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.obneno.app.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions and a null restart intent are dropped with no reply.
        if (intent == null  ||  !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.obneno.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.obneno.app.extra.KEY");
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            // A missing file throws FileNotFoundException, an IOException, so the reply is ERROR.
            if (map == null)
                map = AudioCacheMap.read(this, filename);
            // Saved is set before the status, so a status listener that hears DOWNLOADED finds the
            // item already saved.
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.write(this, filename);
            AudioCacheSaver.reply(this, intent, "SAVED");
        } catch (IOException e) {
            e.printStackTrace();
            AudioCacheSaver.reply(this, intent, "ERROR");
        }
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
