/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onStartCommand sees each intent on the main
 * thread first. A CANCEL can therefore set the volatile cancelled flag and mark the current loader
 * or expander while work is still running. Every status change goes through setStatus, which also
 * writes the status to private shared preferences, so the static queries such as getStatus can
 * read it without a service instance. The playlist last loaded or expanded is kept in a static
 * field that EXPAND and SAVE both work on, so a LOAD or setLoadedPlaylist must come first.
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

public class Audioplayer_1582553815_a0f8df8cf4_PlaylistManager extends IntentService {
	/**
	 * Doubles as the name of the shared preference file that holds the persisted status, and as
	 * the prefix of every action and broadcast string below.
	 */
	static final String CLASSNAME = "com.example.app.Audioplayer_1582553815_a0f8df8cf4.PlaylistManager";

	static final String LOAD = "com.example.app.Audioplayer_1582553815_a0f8df8cf4.PlaylistManager.action.LOAD";
	static final String EXPAND = "com.example.app.Audioplayer_1582553815_a0f8df8cf4.PlaylistManager.action.EXPAND";
	static final String SAVE = "com.example.app.Audioplayer_1582553815_a0f8df8cf4.PlaylistManager.action.SAVE";
	static final String CANCEL = "com.example.app.Audioplayer_1582553815_a0f8df8cf4.PlaylistManager.action.CANCEL";

	static final String BROADCAST_ERROR = "com.example.app.Audioplayer_1582553815_a0f8df8cf4.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_SAVED = "com.example.app.Audioplayer_1582553815_a0f8df8cf4.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.example.app.Audioplayer_1582553815_a0f8df8cf4.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.app.Audioplayer_1582553815_a0f8df8cf4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.app.Audioplayer_1582553815_a0f8df8cf4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Extra keys use a shorter prefix than the actions, so they do not start with
	 * getActionPrefix().
	 */
	static final String EXTRA_FILENAME = "com.example.app.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.example.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.example.app.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.example.app.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.example.app.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.example.app.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcastManager;
	
	 // Variables used to cancel running operations.
	private volatile boolean cancelled;
	/**
	 * Instance copy of the status, read when building broadcasts; the copy persisted by setStatus
	 * is the one the static queries see.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the current job so that onStartCommand and onDestroy, on the main thread, can mark it
	 * cancelled; savePlaylist also replaces it with a writer.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	public Audioplayer_1582553815_a0f8df8cf4_PlaylistManager() {
		super("Audioplayer_1582553815_a0f8df8cf4_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Audioplayer_1582553815_a0f8df8cf4_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// loadPlaylist accepts any age when the limit is zero or less; without this extra,
		// onHandleIntent would apply its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // ignore max age, always load

		return intent;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(CLASSNAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			// A missing key reads as UNKNOWN; a stored name is mapped back with valueOf, so it
			// must match an enum constant.
			String statusName = prefs.contains("STATUS") ? prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
					: PlaylistStatus.UNKNOWN.name();
			result = PlaylistStatus.valueOf(statusName);
		}

		return result;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		// Every action and broadcast constant starts with this string, so receivers can match them
		// all by prefix.
		return CLASSNAME + '.';
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at the moment of failure, so receivers can tell which stage failed,
		// such as ERROR_SAVING versus CANCELLED_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(CLASSNAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before setStatus
				// returns and before any broadcast that follows it is sent.
				editor.commit();
			}
		}
	}

	/**
	 * Returns null unless the file opened cleanly and passed the age check. If the loader reports
	 * a cancel, nothing is read and the status stays LOADING; an error sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;

		try {
			long timeNow = System.currentTimeMillis();
			loader.open(this, filename);

			if (!loader.isCancelled() && !loader.hasError()) {
				// With the default limit of 86,400,000 ms, a playlist written 2 hours ago has an
				// age of 7,200,000 and is read; one written 30 hours ago has an age of 108,000,000
				// and is marked STALE. A timestamp in the future gives a negative age, which is
				// rejected unless the limit is zero or less.
				long playlistAgeMillisecs = timeNow - loader.timestamp;
				if ((maxAgeMillisecs <= 0) || (playlistAgeMillisecs >= 0)
						&& (playlistAgeMillisecs <= maxAgeMillisecs)) {
					result = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService learns of the playlist here, before onHandleIntent sends the
					// loaded broadcast.
					AudioService.onPlaylistLoaded(result);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (loader.hasError()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loader is the writer created by savePlaylist, so its state is left alone.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age of a playlist: one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// Fails before any loader is created, so the cancellation check below never sees a
				// loader from this request.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// A cancel seen by the loader leaves the status at LOADING inside loadPlaylist;
				// this branch turns it into CANCELLED_LOADING.
				if (!cancelled && (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so a receiver that calls getLoadedPlaylist
						// gets this playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set by loadPlaylist, for example STALE or NOT_FOUND, tells
						// receivers why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				Playlist expanded = null;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					boolean saveAfterExpanding = false;
					// A null filename passes this check, so the flag is still read; savePlaylist
					// then reports ERROR_SAVING for it.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						Resources res = getResources();
						if (res != null) {
							// The expander takes the id and title, plus the metadata copied below,
							// from the loaded playlist so that the expanded playlist keeps them.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.author = playlist.author;
							expander.artwork = playlist.artwork;

							// The four arrays are passed side by side in the same order and are
							// handed to addTracks as they come from the resources.
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
						}
					}

					// A cancel that reaches the expander during addTracks wins over any result it
					// produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the old playlist first, then the expanded one
						// is announced as loaded.
						AudioService.onPlaylistExpanded(playlist);
						AudioService.onPlaylistLoaded(expanded);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expanded;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						// The save runs within the same request, so the status goes from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expanded, filename);
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// EXPAND needs a playlist from an earlier LOAD or setLoadedPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null loadedPlaylist is caught in savePlaylist and reported as ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The writer is stored in loader, so a CANCEL arriving during the write marks this object.
		loader = new Playlist.PlaylistLoader(playlist);
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// super.onStartCommand below still queues the CANCEL intent, and onHandleIntent
				// takes no action for it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startID);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field is set before persisting, so a broadcast built right after this call carries
		// the same status that getStatus returns.
		persistStatus("STATUS", status);
	}
}
