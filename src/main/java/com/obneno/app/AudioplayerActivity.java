/*
 * Drives the player screen. It asks AudioplayerPlaylistManager to load the saved playlist, or to
 * expand and save the sample one, and fills the grid when the manager's broadcast arrives. It
 * starts and binds AudioCacheService, selecting the cache file once connected. A tap hands the
 * track to ResultLoader with an optional autoplay intent for AudioService. A long press reads a
 * downloaded file's tags on a background thread and shows them in managed dialog 2, with dialog 3
 * as progress; helper classes fill the info fields before applyTrackInfo and showDialog(2).
 */
package com.obneno.app;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the playlist's tracks in a grid. A tap loads a track through
 * AudioCacheService and plays it through AudioService; a long press shows the track's info.
 */
public class AudioplayerActivity extends AppCompatActivity {
    /**
     * Serves as both the playlist's id and the name of its saved file.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    /**
     * The cache file selected on AudioCacheService once it is bound.
     */
    static final String CACHE_FILENAME    = "playlist.cache";
    /** Key of the setting: play tracks as soon as they are downloaded. */
    static final String PREF_AUTOPLAY     = "autoplay";

    /**
     * Prefix of the extras of the EXPAND request.
     */
    private static final String EXTRA_PREFIX = "com.exampleuser.app.PlaylistManager.extra.";

    /**
     * Set only by AudioplayerTrackLoadListener and shown in errorView after every load error, so
     * an error with another code shows the previous text.
     */
    String  lastErrorText;
    /**
     * Title of dialog 2.
     */
    String  infoItemTitle;
    /**
     * These and the fields below are read by applyTrackInfo in this order: title, artist, album,
     * comment, location.
     */
    String  infoTitle;
    String  infoArtist;
    String  infoAlbum;
    String  infoComment;
    String  infoLocation;
    /** Set once the info fields are filled; dialog 2 is only made then (not restored empty). */
    boolean infoReady;

    /**
     * Null until the binding connects, and again after a disconnect or onDestroy; loadTrack and
     * showTrackInfo check it before use.
     */
    AudioCacheService cacheService;

    private final List<AudioItem> items = new ArrayList<>();
    private TrackAdapter      adapter;
    private TextView          errorView;
    private BroadcastReceiver playlistReceiver;
    /** The running track info lookup; only its result is shown. */
    private Object            infoLookup;
    /**
     * Starts empty, and only applyTrackInfo changes it; dialog 2 reads it when the dialog is made.
     */
    private String            infoText = "";

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @SuppressWarnings("unchecked")
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast needs the service's binder to be a ServiceBinder of AudioCacheService;
            // anything else throws ClassCastException here.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Selected on every connect, including a reconnect after the service restarts.
            cacheService.selectFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        errorView = findViewById(R.id.error_text);
        final RecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        adapter = new TrackAdapter();
        tracks.setAdapter(adapter);

        final String prefix = AudioplayerPlaylistManager.getActionPrefix() + "broadcast.";
        final IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only NOT_LOADED is told apart: LOADED and EXPANDED both mean the manager's
                // loaded playlist is ready to show.
                if ((prefix + "PLAYLIST_NOT_LOADED").equals(intent.getAction()))
                    expandPlaylist();
                else
                    showPlaylist(AudioplayerPlaylistManager.getLoadedPlaylist());
            }
        };
        // Registered before the load starts, so its reply cannot arrive while nothing listens.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));

        // Started as well as bound, so the service keeps running after this screen unbinds.
        startService(new Intent("com.obneno.app.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Clearing the token first keeps a lookup that finishes later from touching this screen's
        // dialogs.
        finishTrackInfoLookup();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        cacheService = null;
        super.onDestroy();
    }

    /**
     * No playlist saved yet: the sample playlist is built from the string arrays and saved.
     */
    private void expandPlaylist() {
        // An empty playlist under PLAYLIST_FILENAME is set as loaded first; the EXPAND request
        // names the resource arrays, and its EXPANDED broadcast then shows getLoadedPlaylist().
        AudioplayerPlaylistManager.setLoadedPlaylist(new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
        final Intent intent = new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND", null,
                this, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        // Rebuilds the whole list and redraws every cell; grid positions follow the playlist's
        // track order.
        items.clear();
        for (Playlist.Track track : playlist.tracks)
            items.add(new AudioItem(track.title, track.file, track.description));
        adapter.notifyDataSetChanged();
    }

    private void loadTrack(AudioItem item, int position) {
        final ResultLoader.ResultListener listener = new AudioplayerTrackLoadListener(this, item);
        // Autoplay is on when the setting was never saved.
        final boolean autoPlay = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_AUTOPLAY, true);
        // The request code is the grid position, so each position keeps its own PendingIntent and
        // FLAG_UPDATE_CURRENT refreshes its path extra; tapping position 3 twice reuses one
        // PendingIntent. With no bound cache service, no play intent is made even with autoplay
        // on.
        final PendingIntent playIntent = (autoPlay  &&  cacheService != null)
                ? PendingIntent.getService(this, position,
                        AudioService.createPlayIntent(this, cacheService.getFilePath(item.location)),
                        PendingIntent.FLAG_UPDATE_CURRENT)
                : null;
        new ResultLoader(this, cacheService, item.location, new ResultLoader.ResultListener() {
            @Override
            public void onResult(LoadResult result) {
                listener.onResult(result);
            }

            @Override
            public void onError(String errorText, int errorCode) {
                // The listener goes first because it may set lastErrorText, which the next line
                // shows.
                listener.onError(errorText, errorCode);
                errorView.setText(lastErrorText);
            }
        }).start(autoPlay, playIntent);
    }

    /**
     * A file found in the cache plays now; a file downloaded just now was played by the autoplay
     * intent if that is on, and is only kept in the cache otherwise.
     */
    void handleLoadResult(AudioItem item, LoadResult result) {
        if (result.alreadyInCache)
            startService(AudioService.createPlayIntent(this, result.path));
    }

    private void showTrackInfo(final AudioItem item) {
        // A path is used only for a link the cache marks as downloaded and whose file exists;
        // otherwise the info comes from the item alone, at once.
        final String path = (cacheService != null  &&  cacheService.isDownloaded(item.location))
                ? cacheService.getFilePath(item.location) : null;
        if (path == null  ||  !new File(path).exists()) {
            new AudioplayerItemInfoRunnable(this, item).run();
            return;
        }
        // Each lookup gets a fresh token. A newer long press, a cancelled progress dialog or
        // onDestroy replaces or clears infoLookup, and the stale lookup's result is then dropped.
        final Object lookup = new Object();
        infoLookup = lookup;
        // Dialog 3 is made only while infoLookup is set, so the token must be stored before this
        // call.
        showDialog(3);
        new Thread(() -> {
            final TrackInfo info = new TrackInfo();
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            Runnable done;
            try {
                try {
                    // Any IOException or runtime exception from reading the file or from release
                    // leads to the error runnable instead of the handler.
                    retriever.setDataSource(path);
                    info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
                    info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
                    info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
                } finally {
                    // Released in finally so the retriever is freed even when reading fails.
                    retriever.release();
                }
                done = () -> new AudioplayerTrackInfoHandler(this, item).onTrackInfo(info);
            } catch (IOException | RuntimeException e) {
                done = new AudioplayerTrackInfoErrorRunnable(this);
            }
            final Runnable result = done;
            runOnUiThread(() -> {
                // Runs on the UI thread, the same thread that sets and clears infoLookup, so the
                // check sees the latest token.
                if (infoLookup == lookup)
                    result.run();
            });
        }).start();
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata returns null for a missing tag; turning it into "" keeps the info text
        // from printing null.
        final String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /** Ends the running lookup: its result, if any comes, is not shown. */
    void finishTrackInfoLookup() {
        infoLookup = null;
    }

    /** Makes dialog 2's text from the info fields. */
    void applyTrackInfo() {
        // Must run after the helpers fill the fields and before dialog 2 is made, since
        // onCreateDialog reads infoText only then.
        infoText = getString(R.string.track_info, infoTitle, infoArtist, infoAlbum, infoComment, infoLocation);
    }

    /** Drops dialog 2, so that the next showDialog(2) makes it with the new text. */
    void refreshTrackInfo() {
        // A managed dialog is kept once made, so without this step showDialog(2) would show the
        // old text.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2  &&  infoReady) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoItemTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // Dialog 3 is likewise made only while a lookup runs; cancelling it ends the lookup, so
        // its result is dropped.
        if (id == 3  &&  infoLookup != null) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setOnCancelListener(d -> finishTrackInfoLookup());
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audioplayer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, final int position) {
            final AudioItem item = items.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // The item and its position are captured at bind time; the position becomes the
            // request code of loadTrack's PendingIntent.
            holder.itemView.setOnClickListener(v -> loadTrack(item, position));
            holder.itemView.setOnLongClickListener(v -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
