/*
 * Runs the same three checks against every manager class in COPIES, one loop per test, and names
 * the class in each assertion message. Each class has differently named static methods, so they
 * are reached through reflection by the names stored in its Copy. Intents are handed straight to
 * onHandleIntent on the test thread. The playlist state in each class and AudioService.playlists
 * is shared across the loop, while setUp resets TestSupport before each test.
 */
package com.obneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The four other builds' playlist managers, each driven through its own intents as
 * AudioplayerPlaylistManagerTest drives the main one: onHandleIntent on the worker, CANCEL through
 * onStartCommand.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerCopiesTest {
    /** A build's manager: its class, the prefixes of its actions and extras, and its static calls. */
    private record Copy(Class<? extends IntentService> type, String actions, String extras,
                        String readStatus, String setPlaylist, String getPlaylist) {
    }

    /**
     * Each key is a prefix plus a name: the first entry's LOAD action is its actions string
     * followed by "LOAD". Its filename extra is its extras string followed by "FILENAME".
     */
    private static final Copy[] COPIES = {
            new Copy(Audioplayer_1582553342_834449c216_PlaylistManager.class,
                    "com.obneno.app.Audioplayer_1582553342_834449c216.PlaylistManager.action.",
                    "com.obneno.app.PlaylistManager.extra.", "readStatus", "setLoadedPlaylist", "getLoadedPlaylist"),
            new Copy(Audioplayer_1582553342_a443e57a2c_PlaylistManager.class,
                    "com.exampledev.app.Audioplayer_1582553342_a443e57a2c.PlaylistManager.action.",
                    "com.exampledev.app.PlaylistManager.extra.", "readStatus", "setCurrentPlaylist", "getCurrentPlaylist"),
            new Copy(Audioplayer_1582553342_b7951552ed_PlaylistManager.class,
                    "com.obneno.app.Audioplayer_1582553342_b7951552ed.PlaylistManager.action.",
                    "com.obneno.app.PlaylistManager.extra.", "getStatus", "setCurrentPlaylist", "getCurrentPlaylist"),
            new Copy(Audioplayer_1582553815_a0f8df8cf4_PlaylistManager.class,
                    "com.example.app.Audioplayer_1582553815_a0f8df8cf4.PlaylistManager.action.",
                    "com.example.app.PlaylistManager.extra.", "getStatus", "setLoadedPlaylist", "getLoadedPlaylist"),
    };

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * create() runs only onCreate, with no onStartCommand, so nothing is queued on the service's
     * own worker until the test delivers an intent.
     */
    private IntentService create(Copy copy) {
        return Robolectric.buildIntentService(copy.type).create().get();
    }

    private void handle(IntentService service, Intent intent) {
        // onHandleIntent is protected, so it is called by reflection; it then runs synchronously
        // on the test thread, and the status can be read right after it returns.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
    }

    private Intent action(Copy copy, String name) {
        // Every action names the file "p" in the app's files directory, the same file the
        // unreadable-file test writes.
        return new Intent(copy.actions + name, null, app, copy.type).putExtra(copy.extras + "FILENAME", "p");
    }

    /**
     * The four array resources describe the sample playlist, and expanding against them is
     * expected to yield three tracks.
     */
    private Intent expand(Copy copy) {
        return action(copy, "EXPAND").putExtra(copy.extras + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(copy.extras + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(copy.extras + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(copy.extras + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private PlaylistStatus status(Copy copy) {
        // ClassParameter passes ContextWrapper as the declared parameter type, so the static
        // method is found even though the argument is an Application.
        return ReflectionHelpers.callStaticMethod(copy.type, copy.readStatus, ClassParameter.from(ContextWrapper.class, app));
    }

    private void setPlaylist(Copy copy, Playlist playlist) {
        // Sets the loaded playlist that the EXPAND handler expands.
        ReflectionHelpers.callStaticMethod(copy.type, copy.setPlaylist, ClassParameter.from(Playlist.class, playlist));
    }

    /** A file that is not a playlist ends the load as ERROR_LOADING, not LOADING. */
    @Test
    public void anUnreadableFileEndsTheLoadWithAnError() throws IOException {
        // The file carries the same name as the FILENAME extra, so LOAD reads this text and cannot
        // parse it as a playlist.
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("p"))) {
            out.write("not a playlist\n".getBytes());
        }
        for (Copy copy : COPIES) {
            handle(create(copy), action(copy, "LOAD").putExtra(copy.extras + "MAX_AGE_MILLISECS", 0L));
            assertEquals(copy.type.getSimpleName(), PlaylistStatus.ERROR_LOADING, status(copy));
        }
    }

    /** After EXPAND, AudioService holds the expanded playlist, the one now loaded. */
    @Test
    public void expandHandsTheExpandedPlaylistToAudioService() {
        for (Copy copy : COPIES) {
            // The id holds the class name, so each copy's playlist gets its own entry in
            // AudioService.playlists and earlier loop passes cannot satisfy the check.
            Playlist base = new Playlist("id-" + copy.type.getSimpleName(), "Mix");
            // Registering the base playlist first gives AudioService an entry under base.id. The
            // check below then requires EXPAND to have replaced that entry.
            AudioService.onPlaylistLoaded(base);
            setPlaylist(copy, base);
            handle(create(copy), expand(copy));
            Playlist expanded = ReflectionHelpers.callStaticMethod(copy.type, copy.getPlaylist);
            assertEquals(3, expanded.tracks.size());
            // assertSame checks identity: AudioService must hold the very instance the manager now
            // reports as loaded, not an equal copy.
            assertSame(copy.type.getSimpleName(), expanded, AudioService.playlists.get(base.id));
        }
    }

    /** A CANCEL before a waiting EXPAND starts leaves CANCELLED_EXPANDING, not an error. */
    @Test
    public void aCancelBeforeExpandingIsNotAnError() {
        for (Copy copy : COPIES) {
            setPlaylist(copy, new Playlist("id", "Mix"));
            IntentService service = create(copy);
            // CANCEL takes the path the system uses, onStartCommand with start id 1, so it is
            // recorded before the EXPAND runs, as when a cancel arrives while EXPAND still waits
            // in the queue.
            service.onStartCommand(action(copy, "CANCEL"), 0, 1);
            handle(service, expand(copy));
            assertEquals(copy.type.getSimpleName(), PlaylistStatus.CANCELLED_EXPANDING, status(copy));
        }
    }
}
