/*
 * Loads a saved cache map on a worker thread, one queued request at a time, and makes it the map
 * registered for its file. The outcome goes back as a local broadcast named after this class, for
 * example com.obneno.app.AudioCacheLoader.broadcast.LOADED, carrying every extra of the request.
 */
package com.obneno.app;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file named FILENAME into a new map, registers it under that name
 * (AudioCacheService.registerMap) and replies LOADED, FILE_NOT_FOUND or ERROR with the request's
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String reply = "ERROR";
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.read(this, filename));
            reply = "LOADED";
        } catch (FileNotFoundException e) {
            reply = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sent on every path for a non-null request, ERROR included, so a caller waiting on the
        // broadcast always hears back.
        AudioCacheSaver.reply(this, intent, reply);
    }
}
