/*
 * Plays one audio file at a time with MediaPlayer: each PLAY start replaces the previous player,
 * and the player is released on failure or when the service is destroyed. The static playlists map
 * is shared process-wide and is filled and emptied by the playlist managers through
 * onPlaylistLoaded and onPlaylistExpanded.
 */
package com.obneno.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the audio file it is started with, and keeps the playlists the playlist managers have
 * loaded, by id.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.obneno.app.AudioService.action.PLAY";
    static final String EXTRA_PATH  = "com.obneno.app.extra.PATH";

    /**
     * A ConcurrentHashMap, which rejects null keys; this is why playlists without an id are
     * skipped.
     */
    static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();

    MediaPlayer player;

    /**
     * Registers a playlist that a playlist manager has loaded.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null  &&  playlist.id != null)
            playlists.put(playlist.id, playlist);
    }

    /**
     * Releases the playlist that a playlist manager has expanded into a new one.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        if (playlist != null  &&  playlist.id != null)
            playlists.remove(playlist.id, playlist);
    }

    static Intent createPlayIntent(Context context, String path) {
        return new Intent(ACTION_PLAY, null, context, AudioService.class).putExtra(EXTRA_PATH, path);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null  &&  ACTION_PLAY.equals(intent.getAction()))
            play(intent.getStringExtra(EXTRA_PATH));
        // START_NOT_STICKY: if the process is killed, the service is not restarted to replay the
        // last file.
        return START_NOT_STICKY;
    }

    private void play(String path) {
        // Releasing first keeps at most one player alive and stops any track still playing.
        release();
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            // prepare is the blocking form, so start runs only once the file is ready; a bad path
            // or an unreadable file ends in the catch.
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            release();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
