/*
 * Tests the manager's status sequence and its static loaded playlist. setUp clears that playlist
 * and builds a fresh service. run delivers intents directly and renders the replies as a compact
 * string such as "PLAYLIST_NOT_LOADED:STALE". Playlists are filled and compared by reflection over
 * their public String fields, so a new field is covered without changing the tests. Status is read
 * back from shared preferences through readStatus and the other static queries.
 */
package com.obneno.app;

import static android.os.Looper.getMainLooper;
import static com.obneno.app.AudioplayerPlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * LOAD, EXPAND and SAVE run through AudioplayerPlaylistManager's own intents: the worker's
 * onHandleIntent, CANCEL through onStartCommand, replies caught as local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerPlaylistManagerTest {
    /**
     * Prefix of every extra the manager reads and writes; actions are built from getActionPrefix
     * instead.
     */
    private static final String EXTRA = "com.exampleuser.app.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> replies = new ArrayList<>();
    private AudioplayerPlaylistManager service;

    @Before
    public void setUp() {
        TestSupport.reset();
        // The loaded playlist is static, so each test starts with none.
        setLoadedPlaylist(null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String reply : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(getActionPrefix() + "broadcast." + reply);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
        // Only created, so no intent is handled until run hands one over.
        service = Robolectric.buildIntentService(AudioplayerPlaylistManager.class).create().get();
    }

    /** Hands the intents to the service as the system would; returns the replies, as NAME:STATUS. */
    private String run(Intent... intents) {
        replies.clear();
        for (Intent intent : intents) {
            // Intents are handled in the given order, all on this thread.
            if (intent.getAction().endsWith("CANCEL"))
                service.onStartCommand(intent, 0, 1);
            else
                service.onHandleIntent(intent);
        }
        // Local broadcasts are delivered through the main looper, so it is idled before the
        // replies are read.
        shadowOf(getMainLooper()).idle();
        StringBuilder text = new StringBuilder();
        for (Intent reply : replies) {
            String status = reply.getStringExtra(EXTRA + "STATUS");
            // Drops the prefix plus 10 characters, the length of "broadcast."; for example, a
            // broadcast ERROR with status ERROR_SAVING becomes "ERROR:ERROR_SAVING".
            text.append(text.length() > 0 ? " " : "").append(reply.getAction().substring(getActionPrefix().length() + 10))
                    .append(status != null ? ":" + status : "");
        }
        return text.toString();
    }

    private Intent action(String name) {
        return new Intent(getActionPrefix() + "action." + name, null, app, AudioplayerPlaylistManager.class);
    }

    private Intent expand(String filename) {
        // The four resource arrays give the tracks' files, titles, descriptions and types by
        // index; SAVE_AFTER_EXPANDING makes a save follow the EXPAND reply.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** A playlist with every field set and one track. */
    private static Playlist sample() throws Exception {
        Playlist playlist = new Playlist("id1", "Mix");
        // Sets every public String field that is still null to its own name plus "!", so each
        // field carries a distinct value that dump can compare.
        for (Field field : Playlist.class.getFields())
            if (field.getType() == String.class && field.get(playlist) == null)
                field.set(playlist, field.getName() + "!");
        Playlist.Track track = new Playlist.Track();
        track.file = "a.wav";
        track.title = "A";
        track.trackType = "audio";
        playlist.tracks.add(track);
        return playlist;
    }

    private static String dump(Object object) throws Exception {
        StringBuilder text = new StringBuilder();
        // Lists the public String fields as name=value, then each track in brackets, so two dumps
        // match only if all those fields and the tracks in order match.
        for (Field field : object.getClass().getFields())
            if (field.getType() == String.class)
                text.append(field.getName()).append('=').append(field.get(object)).append(' ');
        if (object instanceof Playlist)
            for (Playlist.Track track : ((Playlist) object).tracks)
                text.append('[').append(dump(track)).append(']');
        return text.toString();
    }

    /** SAVE writes the loaded playlist; a LOAD in a new service reads it back, FRESH. */
    @Test
    public void saveThenLoadInANewService() throws Exception {
        Intent save = action("SAVE").putExtra(EXTRA + "FILENAME", "p");
        // With no loaded playlist, SAVE has nothing to write and reports ERROR_SAVING.
        assertEquals("ERROR:ERROR_SAVING", run(save));
        Playlist playlist = sample();
        setLoadedPlaylist(playlist);
        assertEquals("PLAYLIST_SAVED", run(save));

        setLoadedPlaylist(null);
        // A new service with the static playlist cleared, as after a restart, so only the file can
        // supply the playlist.
        service = Robolectric.buildIntentService(AudioplayerPlaylistManager.class).create().get();
        assertEquals("PLAYLIST_LOADED", run(createLoadIntent(app, "p")));
        assertEquals("id1", replies.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(dump(playlist), dump(getLoadedPlaylist()));
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
    }

    /** A missing, stale or unreadable file, or no filename, loads nothing and says why. */
    @Test
    public void loadReportsWhyNothingLoaded() throws Exception {
        // No file p yet gives NOT_FOUND; an empty filename is an error rather than a missing file.
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", run(createLoadIntent(app, "p")));
        assertEquals("ERROR:ERROR_LOADING", run(createLoadIntent(app, "")));

        new Playlist.PlaylistLoader(sample()).write(app, "p");
        // With a one-hour limit, a file 59m50s old loads, while one 60m10s old or one dated an
        // hour ahead is stale. With no max age, a 25-hour-old file is stale, so a default limit
        // below that applies; 0 here lets any age load.
        long now = System.currentTimeMillis(), hour = 3600000;
        assertEquals("PLAYLIST_LOADED", load(now - hour + 10000, hour));
        assertEquals("PLAYLIST_NOT_LOADED:STALE", load(now - hour - 10000, hour));
        assertEquals("PLAYLIST_NOT_LOADED:STALE", load(now + hour, hour));
        assertEquals("PLAYLIST_NOT_LOADED:STALE", load(now - 25 * hour, null));
        assertEquals("PLAYLIST_LOADED", load(now - 25 * hour, 0L));

        setLoadedPlaylist(null);
        // Overwrites p with text that is not a playlist; the load fails with ERROR_LOADING and
        // leaves no playlist.
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("p"))) {
            out.write("not a playlist\n".getBytes());
        }
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", load(now, 0L));
        assertNull(getLoadedPlaylist());
    }

    /** Loads file p, last written at the given time, with the given max age (null: none given). */
    private String load(long written, Long maxAge) {
        // The file's modification time is the age that staleness is judged by.
        assertTrue(app.getFileStreamPath("p").setLastModified(written));
        Intent load = createLoadIntent(app, "p");
        // Null removes any MAX_AGE extra that createLoadIntent set, which tests the manager's
        // default.
        if (maxAge == null)
            load.removeExtra(EXTRA + "MAX_AGE_MILLISECS");
        else
            load.putExtra(EXTRA + "MAX_AGE_MILLISECS", (long) maxAge);
        return run(load);
    }

    /** The loaded playlist plus the app's four string arrays, then saved. */
    @Test
    public void expandAddsTheArraysTracksAndSaves() throws Exception {
        // EXPAND with no loaded playlist fails.
        assertEquals("ERROR:ERROR_EXPANDING", run(expand("p")));

        Playlist base = sample();
        setLoadedPlaylist(base);
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", run(expand("p")));
        assertTrue(app.getFileStreamPath("p").isFile());

        // The expected playlist keeps the sample's header fields, but its tracks come only from
        // the resource arrays; the sample's own a.wav track is not in it.
        Playlist expected = new Playlist(base.id, base.name);
        expected.author = base.author;
        expected.description = base.description;
        expected.created = base.created;
        expected.version = base.version;
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.playlist_files);
        for (int i = 0; i < files.length; i++) {
            Playlist.Track track = new Playlist.Track();
            track.file = files[i];
            track.title = res.getStringArray(R.array.playlist_titles)[i];
            track.description = res.getStringArray(R.array.playlist_descriptions)[i];
            track.trackType = res.getStringArray(R.array.playlist_track_types)[i];
            expected.tracks.add(track);
        }
        assertEquals(dump(expected), dump(getLoadedPlaylist()));
        // The expanded playlist is also registered, as the same object, in AudioService's
        // playlists map under its id.
        assertSame(getLoadedPlaylist(), AudioService.playlists.get(base.id));
    }

    /** A CANCEL that reaches the service while a LOAD or EXPAND waits or runs ends it. */
    @Test
    public void cancelEndsLoadAndExpand() throws Exception {
        new Playlist.PlaylistLoader(sample()).write(app, "p");
        // CANCEL first, then LOAD: the load ends with CANCELLED_LOADING and loads nothing.
        assertEquals("ERROR:CANCELLED_LOADING", run(action("CANCEL"), createLoadIntent(app, "p")));
        assertNull(getLoadedPlaylist());

        setLoadedPlaylist(sample());
        // No new CANCEL is sent, yet the expand still ends cancelled, so the earlier cancel is
        // still in effect here.
        assertEquals("ERROR:CANCELLED_EXPANDING", run(expand("p")));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
    }

    /** The static queries answer, at each step of a LOAD, EXPAND or SAVE, from the status stored. */
    @Test
    public void statusQueriesFollowTheStoredStatus() throws Exception {
        List<String> seen = new ArrayList<>();
        // Each write to the manager's preferences records the status and the three queries
        // isExpanding, isLoadingOrExpanding and isSavingOrExpanding.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> seen.add(readStatus(app)
                + " " + isExpanding(app) + " " + isLoadingOrExpanding(app) + " " + isSavingOrExpanding(app));
        app.getSharedPreferences("com.exampleuser.app.Audioplayer_1582553342_5a20ec7bc8.PlaylistManager", 0)
                .registerOnSharedPreferenceChangeListener(listener);
        setLoadedPlaylist(sample());
        run(expand("p"), createLoadIntent(app, "p"));
        // For example, during SAVING only isSavingOrExpanding is true, and during LOADING only
        // isLoadingOrExpanding is.
        assertEquals(Arrays.asList("EXPANDING true true true", "EXPANDED false false false",
                "SAVING false false true", "SAVED false false false",
                "LOADING false true false", "FRESH false false false"), seen);
    }

    /** A cancel set while the loader reads stops it: no playlist, and no error. */
    @Test
    public void cancelDuringReadStopsTheLoader() throws Exception {
        new Playlist.PlaylistLoader(sample()).write(app, "p");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The wrapped context's stream sets the loader's state to CANCELLED on every read, as if a
        // cancel arrived in the middle of reading.
        Context context = new ContextWrapper(app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                return new FileInputStream(getFileStreamPath(name)) {
                    @Override
                    public int read(byte[] bytes, int offset, int length) throws IOException {
                        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                        return super.read(bytes, offset, length);
                    }
                };
            }
        };
        loader.open(context, "p");
        // open reads the file, so the cancel lands during it: the loader ends cancelled without an
        // error, and read then returns no playlist.
        assertTrue(loader.isCancelled());
        assertFalse(loader.hasError());
        assertNull(loader.read(context));
    }
}
