/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step goes through setStatus, which stores
 * the status both in a field and in private SharedPreferences, so the static status helpers can
 * answer without a reference to the service. A loaded or expanded playlist becomes the static
 * current playlist, which expand and save then read. Cancel intents are handled in onStartCommand
 * on the main thread, so they can reach the loader or expander while another intent is still being
 * handled. The broadcast helpers need the manager that onCreate creates.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * background thread and reports the outcome through local broadcasts.
 */
public class Audioplayer_1582553342_b7951552ed_PlaylistManager extends IntentService {
    /**
     * Only getActionPrefix returns this; the action constants below spell out their full strings
     * rather than building on it.
     */
    private static final String ACTION_PREFIX = "com.obneno.app.Audioplayer_1582553342_b7951552ed.PlaylistManager.";
    /**
     * This preferences file holds only the STATUS_KEY entry, written by saveStatus and read by
     * getStatus.
     */
    private static final String PREFS_NAME = "com.obneno.app.Audioplayer_1582553342_b7951552ed.PlaylistManager";
    private static final String ACTION_BROADCAST_PREFIX = "com.obneno.app.Audioplayer_1582553342_b7951552ed.PlaylistManager.broadcast.";
    private static final String ACTION_LOAD = "com.obneno.app.Audioplayer_1582553342_b7951552ed.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.obneno.app.Audioplayer_1582553342_b7951552ed.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.obneno.app.Audioplayer_1582553342_b7951552ed.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.obneno.app.Audioplayer_1582553342_b7951552ed.PlaylistManager.action.CANCEL";
    private static final String EXTRA_PREFIX = "com.obneno.app.PlaylistManager.";
    protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_FILENAME = EXTRA_PREFIX
            + "extra.FILENAME";
    /**
     * A value of zero or less disables the age check; when the extra is missing, onHandleIntent
     * uses one day.
     */
    protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "extra.PLAYLIST_ID";
    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX
            + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX
            + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX
            + "ERROR";
    /**
     * Static, so the playlist outlives each service instance; it is replaced only through
     * setCurrentPlaylist, including from broadcastLoaded and broadcastExpanded.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; broadcastError and broadcastNotLoaded send this value as the
     * reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a cancel intent; it is an instance field, so a newly created service starts
     * uncancelled.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1582553342_b7951552ed_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super(Audioplayer_1582553342_b7951552ed_PlaylistManager.class
                .getSimpleName());
    }

    /**
     * Unlike an intent without the age extra, which gets the one-day default, this intent loads
     * the file whatever its age.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1582553342_b7951552ed_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, and also when the loader is
     * cancelled or failed. Only a cancelled loader leaves the status unchanged.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        // Kept in a field so onStartCommand and onDestroy can cancel it while open or read is
        // still running.
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus failStatus;
        try {
            // The time is taken before open, so the time open takes does not add to the measured
            // age.
            long timeBeforeMillis = System.currentTimeMillis();
            loader.open(this, playlistFileName);
            if (!loader.isCancelled() && !loader.hasError()) {
                long lastModifiedMillis = loader.timestamp;
                long ageMillis = timeBeforeMillis - lastModifiedMillis;
                // Example: maxAgeMillis 86,400,000 and a file stamped 2 hours before give an age
                // of 7,200,000, so it is read; a timestamp later than the clock gives a negative
                // age and counts as stale.
                if ((maxAgeMillis <= 0) || ((ageMillis >= 0)
                        && (ageMillis <= maxAgeMillis))) {
                    Playlist playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            // A loader that was cancelled without an error leaves the status at LOADING;
            // onHandleIntent then sets CANCELLED_LOADING.
            if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        } catch (FileNotFoundException ex) {
            // This catch must come before the IOException catch because FileNotFoundException is a
            // subclass of IOException.
            failStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException ioe) {
            // trouble opening file for reading
            ioe.printStackTrace();
            failStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(failStatus);
        return null;
    }

    /**
     * Reads the stored status, not the field, so callers get the last status even when no service
     * instance is running; the stored string must be a PlaylistStatus name or valueOf throws.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(sp.getString(
                        STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty file name, or a failed write all end in ERROR_SAVING plus
     * an error broadcast that carries the file name, possibly null, and no playlist ID.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if ((playlist != null) && (playlistFileName != null)
                && (!(""
                .equals(playlistFileName)))) {
            setStatus(PlaylistStatus.SAVING);
            // While the status is SAVING, onDestroy leaves this loader alone, so a write in
            // progress is not cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.write(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(playlistFileName);
                return; // successful save
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // and fall through
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * The field and the stored status are set together; broadcastError and broadcastNotLoaded read
     * the field, so callers set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String playlistFilePath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes to storage before returning, so getStatus called afterwards reads
                // the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Like the other two helpers, this compares the stored status, so it reflects the last status
     * written even if that step has already ended.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so none of them can be called before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save is never interrupted here; a load is cancelled by setting the loader's state
        // directly, while the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent
                        .getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((playlistFileName == null)
                        || ("".equals(playlistFileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(playlistFileName,
                        maxAgeMillis);
                // Cancellation wins over the result, so a playlist that did load is still reported
                // as CANCELLED_LOADING once the flag or a cancelled loader or expander is seen.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander
                        .isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                } else if (playlist != null) {
                    broadcastLoaded(playlist, playlistFileName);
                } else {
                    broadcastNotLoaded(playlistFileName);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                Playlist expandedPlaylist = null;
                String filePath = null;
                boolean saveAfterExpanding = false;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Resource IDs come from the intent; the four arrays are read from the app
                    // resources and passed to addTracks in this order.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    filePath = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    saveAfterExpanding = !((""
                            .equals(filePath)))
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        // cancellation was requested
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // This error is sent here; the !cancelled test further down keeps a second
                        // error broadcast from being sent.
                        broadcastError(null, playlist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a cancel intent can stop addTracks; the
                            // metadata copied next lets the expanded playlist keep the original
                            // creator, location, annotation and image.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            String[] files = resources
                                    .getStringArray(filesResId);
                            String[] titles = resources
                                    .getStringArray(titlesResId);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            String[] types = resources
                                    .getStringArray(trackTypesResId);
                            expander.creator = playlist.creator;
                            expander.location = playlist.location;
                            expander.annotation = playlist.annotation;
                            expander.image = playlist.image;
                            expandedPlaylist = expander.addTracks(files, titles,
                                    descriptions, types).toPlaylist();
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Checked after building, so a cancel that lands during addTracks discards the
                // result even when one was returned.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService releases the pre-expansion playlist and takes the expanded
                    // one, which becomes current in broadcastExpanded.
                    AudioService.onPlaylistExpanded(playlist);
                    AudioService.onPlaylistLoaded(expandedPlaylist);
                    broadcastExpanded(expandedPlaylist);
                    // The save runs after the expanded broadcast, so receivers see EXPANDED before
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filePath);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // For a valid playlist and file name, savePlaylist sets SAVING again before
                // writing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent
                        .getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private void broadcastExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is made current before the broadcast, so a receiver calling
            // getCurrentPlaylist gets the expanded one.
            setCurrentPlaylist(expandedPlaylist);
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(Playlist loadedPlaylist,
                                 String playlistFilePath) {
        if (loadedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Made current before sending, for the same reason as in broadcastExpanded.
            setCurrentPlaylist(loadedPlaylist);
            intent.putExtra(EXTRA_FILENAME, playlistFilePath);
            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onStartCommand runs on the main thread; if it went through
        // onHandleIntent, the cancel would wait in the queue behind the work it is meant to stop.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // handle cancellation request while busy
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent is still passed to super and queued, but onHandleIntent does
            // nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
