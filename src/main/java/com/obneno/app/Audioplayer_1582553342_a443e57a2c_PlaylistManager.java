/*
 * Runs playlist jobs on a background worker thread, one queued intent at a time, and picks load,
 * expand or save by the intent action. Each job moves a status through setStatus, which keeps it
 * in a field and also commits it to shared preferences, so the static query methods can read it
 * without the service instance. Outcomes go out as local broadcasts. A loaded or expanded playlist
 * becomes the static current playlist, which the expand and save jobs then work from. Cancel
 * requests are caught in onStartCommand on the main thread, where they set a flag and cancel the
 * active loader or expander.
 */
package com.obneno.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582553342_a443e57a2c_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.exampledev.app.Audioplayer_1582553342_a443e57a2c.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.exampledev.app.PlaylistManager.extra.";
    private static final String STATUS = "STATUS";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    /**
     * One day: 1000 * 3600 * 24 = 86,400,000 ms, used only when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 3600 * 24;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance; getCurrentPlaylist and the expand
     * and save jobs all read it.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are written on the worker thread and read from onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Audioplayer_1582553342_a443e57a2c_PlaylistManager() {
        super("Audioplayer_1582553342_a443e57a2c_PlaylistManager");
    }

    /**
     * These checks read the persisted status rather than the field, so any component holding a
     * context can use them.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582553342_a443e57a2c_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // a max age of zero disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns UNKNOWN until a status has been stored; stored strings come from name(), so valueOf
     * maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.exampledev.app.Audioplayer_1582553342_a443e57a2c.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * commit() writes synchronously, so the new status is stored before any broadcast sent after
     * setStatus, and receivers calling readStatus see it.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.exampledev.app.Audioplayer_1582553342_a443e57a2c.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        putStatus(STATUS, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a job
        // already running in onHandleIntent instead of waiting behind it; super still queues the
        // cancel intent, which onHandleIntent ignores.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader wraps the playlist being written, so it is not marked cancelled
        // on destroy; a load still pending or running is, and so is a pending or running
        // expansion.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first, so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent pass 0, which turns the age check off; without the
                // extra the one-day default applies.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after loading finishes, so a playlist read before
                    // the cancel is dropped and CANCELLED_LOADING overwrites whatever status
                    // loadPlaylist set.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            handlePlaylistLoaded(playlist, filename);
                        } else {
                            // The not-loaded broadcast carries the status loadPlaylist left, for
                            // example STALE for an old file or NOT_FOUND for a missing one.
                            handlePlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the current playlist; with none set, it reports
                // ERROR_EXPANDING with no filename or id.
                Playlist basePlaylist = currentPlaylist;

                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;
                    Playlist playlist = null;
                    // Resource id extras that are absent read as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here; a null filename with the flag
                    // set still reaches savePlaylist, which rejects it and broadcasts
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else {
                        Resources res = getResources();

                        if (res != null) {
                            // The expander goes into the field before the arrays are read and the
                            // tracks added, so a cancel arriving meanwhile can reach it.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);

                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.title = basePlaylist.title;
                            expander.author = basePlaylist.author;
                            expander.description = basePlaylist.description;
                            expander.version = basePlaylist.version;

                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }

                    // Checked after expansion, so a cancel during addTracks discards the result
                    // even when a playlist came back.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService releases the base playlist and takes the expanded one
                        // before it is broadcast and made current.
                        AudioService.onPlaylistExpanded(basePlaylist);
                        AudioService.onPlaylistLoaded(playlist);

                        // Makes the expanded playlist current, then broadcasts it.
                        handlePlaylistExpanded(playlist);

                        if (saveAfterExpanding) {
                            // Saving follows on the same worker thread and moves the status on to
                            // SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none is, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when it opens cleanly and is fresh enough; otherwise it returns
     * null and leaves the reason in the status. The loader goes into the field so a cancel can
     * reach it while the file is open.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        try {
            // now is taken before open, so time spent opening does not count toward the age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);

            // If the loader was cancelled without an error, neither branch runs: the status stays
            // LOADING and null is returned.
            if (!(loader.isCancelled() || loader.hasError())) {
                long age = now - loader.timestamp;

                // With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
                // maxAge and the file is STALE. A negative age, from a timestamp later than now,
                // is stale too, and a maxAge of 0 skips this test.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);

                    // The audio service gets the playlist before any loaded broadcast goes out.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loader.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or a failed write all fall through to
        // ERROR_SAVING and an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This loader wraps the playlist, and together with status SAVING it is what onDestroy
            // checks to leave a write alone.
            loader = new Playlist.PlaylistLoader(playlist);

            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void handlePlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            broadcastPlaylistLoaded(playlist, filename);
        }
    }

    private void handlePlaylistNotLoaded(String filename) {
        broadcastPlaylistNotLoaded(filename);
    }

    private void handlePlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            broadcastPlaylistExpanded(playlist);
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
        currentPlaylist = playlist;

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers get the status as its constant name, which tells, for example, STALE apart
        // from NOT_FOUND.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        currentPlaylist = playlist;

        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status is always attached; filename and playlist id only when known.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
