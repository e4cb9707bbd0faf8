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
 * Loads playlists in a separate thread and can report back when the load
 * completes.
 */
public class Audioplayer_1582553342_834449c216_PlaylistManager extends IntentService {
	/**
	 * Playlist actions used by Intents
	 */
	private static final String _ACTION_PREFIX = "com.obneno.app.Audioplayer_1582553342_834449c216.PlaylistManager.";
	private static final String ACTION_LOAD = _ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = _ACTION_PREFIX
			+ "action.CANCEL";
	private static final String ACTION_SAVE = _ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = _ACTION_PREFIX
			+ "action.EXPAND";

	/**
	 * Broadcast actions used by Intents
	 */
	private static final String _BROADCAST_PREFIX = _ACTION_PREFIX
			+ "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = _BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String BROADCAST_ERROR = _BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = _BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = _BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = _BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";

	public static String getActionPrefix() {
		return _ACTION_PREFIX;
	}

	/**
	 * Extras used by Intents
	 */
	private static final String _EXTRA_PREFIX = "com.obneno.app.PlaylistManager.extra.";
	/**
	 * Extra keys use a different prefix than actions and broadcasts. Senders and receivers must
	 * use these exact keys.
	 */
	private static final String EXTRA_FILENAME = _EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = _EXTRA_PREFIX
			+ "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = _EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = _EXTRA_PREFIX
			+ "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = _EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = _EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = _EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = _EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = _EXTRA_PREFIX + "STATUS";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000. This is computed in int arithmetic, which fits well under
	 * Integer.MAX_VALUE, then widened to long.
	 */
	private static final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * The app's local broadcast manager
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The current status of the playlist loading
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The loader used to load/save the playlist
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The expander used to expand the loaded playlist into a new playlist
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Whether the service has been cancelled
	 */
	private volatile boolean cancelled;

	/**
	 * If actions to load or expand a playlist succeed, this field contains the
	 * new playlist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1582553342_834449c216_PlaylistManager() {
		super("Audioplayer_1582553342_834449c216_PlaylistManager");
	}

	/**
	 * Creates an Intent to load a playlist with a given filename. The intent
	 * should be passed to [@link Context#startService(Intent)]. The following
	 * extras can be passed:
	 * <ul>
	 * <li>EXTRA_FILENAME - the filename of the file containing the playlist
	 * settings.</li>
	 * <li>EXTRA_MAX_AGE_MILLISECS - the maximum age in milliseconds that the
	 * playlist is considered not stale. If you specify 0, the playlist file's
	 * age will not be checked. If you do not specify this extra, a maximum age
	 * of one day is used. If the playlist is older than the maximum age then
	 * the status is set to STALE and the playlist is not loaded.</li>
	 * </ul>
	 * 
	 * @param context
	 *            the application context
	 * @param filename
	 *            the filename of the file containing the playlist's settings
	 * @return the Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1582553342_834449c216_PlaylistManager.class);

		// the filename
		intent.putExtra(EXTRA_FILENAME, filename);

		// default is playlist is never known as stale
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		// The max-age extra is always 0 here, so intents from this method skip the staleness
		// check. The one-day default in onHandleIntent applies only when the extra is absent.
		return intent;
	}

	/**
	 * loadPlaylist
	 * 
	 * Loads a playlist file and returns a Playlist object on success
	 * 
	 * @param filename
	 *            the name of the file containing the playlist settings
	 * @param maxAgeMillis
	 *            the maximum age the file can be before it's considered
	 *            stale
	 * @return the loaded Playlist, or null on error
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// create playlist loader
		loader = new Playlist.PlaylistLoader();

		try {
			// The time is taken before load(), so time spent loading does not count toward the
			// file's age.
			long currentTimeMillis = System.currentTimeMillis();
			loader.open(this, filename);

			// if loading was cancelled or failed return null
			if (loader.isCancelled() || loader.hasError()) {
				// A cancelled load returns null without changing the status. The caller then
				// checks for cancellation itself.
				if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			// loading succeeded; check file's age
			long ageMillis = currentTimeMillis - loader.timestamp;
			// A maxAgeMillis of 0 or less skips the check. A negative age means the file timestamp
			// is ahead of the clock, and that counts as stale too. Example: with a max of
			// 86,400,000 and a file written 90,000,000 ms before loading started, the playlist is
			// STALE.
			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			// build the playlist from the loaded file
			playlist = loader.read(this);

			setStatus(PlaylistStatus.FRESH);

			// register with the AudioService
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// This catch has to stay ahead of the IOException one. FileNotFoundException is a
			// subclass, so a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * readStatus
	 * 
	 * Read the app's status from Shared Preferences
	 * 
	 * @param context
	 *            the context
	 * @return the stored status, or UNKNOWN if not found
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The file name and the "STATUS" key must match writeStatus, or the stored status is never
		// found.
		SharedPreferences preferences = context
				.getSharedPreferences(
						"com.obneno.app.Audioplayer_1582553342_834449c216.PlaylistManager",
						Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for any string that is not a PlaylistStatus
			// name. Renaming an enum constant therefore breaks previously stored values.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The field is static, so the playlist is shared by all instances and outlives a stopped
	 * service within the same process.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Audioplayer_1582553342_834449c216_PlaylistManager.loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Reports ERROR_SAVING when there is no playlist or no filename. A null filename is simply
		// left out of the error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING must be set before save() starts. onDestroy leaves the loader alone while the
		// status is SAVING, so a save already in progress can finish.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);

		try {
			loader.write(this, filename);

			setStatus(PlaylistStatus.SAVED);

			// inform any listeners that the playlist has been saved
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field and the persisted copy change together. The static is...() checks read only the
	 * persisted copy, not this field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	/**
	 * broadcastPlaylistSaved()
	 * 
	 * Broadcast a message to any listeners that the playlist has been saved
	 * 
	 * @param filename
	 *            the filename of the saved playlist
	 */
	private void broadcastPlaylistSaved(String filename) {
		// inform any listeners that the playlist has been saved
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * writeStatus
	 * 
	 * Write the app's status to Shared Preferences
	 * 
	 * @param key
	 *            the preference key
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = this
				.getSharedPreferences(
						"com.obneno.app.Audioplayer_1582553342_834449c216.PlaylistManager",
						Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so other components calling readStatus see the
				// new value once setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * broadcastError
	 * 
	 * Broadcast an error notification to any listeners.
	 * 
	 * @param filename
	 *            the optional missing/invalid filename
	 * @param playlistId
	 *            the ID of the loaded playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		// unable to load playlist
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent as the reason, so setStatus must be called before every
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * getLoadedPlaylist
	 * 
	 * Returns the playlist that was loaded. If null is returned then status can
	 * be queried to determine the type of error.
	 * 
	 * @return the loadedPlaylist
	 */
	static Playlist getLoadedPlaylist() {
		// Returns null until a load or expand succeeds, or until setLoadedPlaylist is called.
		return loadedPlaylist;
	}

	/**
	 * isExpanding()
	 * 
	 * Returns true if the stored status says a playlist is being expanded.
	 * 
	 * @param context
	 *            the application context
	 * @return true if expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		// read the status
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * isLoadingOrExpanding()
	 * 
	 * Returns true if the stored status says a playlist is loading or
	 * expanding.
	 * 
	 * @param context
	 *            the application context
	 * @return true if loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// read the status
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * isSavingOrExpanding()
	 * 
	 * Returns true if the stored status says a playlist is saving or
	 * expanding.
	 * 
	 * @param context
	 *            the application context
	 * @return true if saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		// read the status
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// get local broadcast manager
		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// cancel any loading or saving operation in progress unless saving
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		// cancel any expanding operation if it's in progress
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is validated, so isLoadingOrExpanding
				// is true from this point on.
				setStatus(PlaylistStatus.LOADING);

				// parameters passed as extras
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the sender left this extra out.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

				if (filename == null || "".equals(filename)) {
					// invalid playlist filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// cancelled is set by onStartCommand on the main thread while this code runs on
				// the worker thread, which is why the fields are volatile.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					// inform any listeners that the playlist has loaded
					Intent completeIntent = new Intent();
					completeIntent
							.setAction(BROADCAST_PLAYLIST_LOADED);
					completeIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is assigned before the broadcast goes out, so receivers
					// calling getLoadedPlaylist see the new playlist.
					loadedPlaylist = playlist;
					completeIntent.putExtra(EXTRA_FILENAME, filename);
					completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(completeIntent);
				} else {
					// unable to load playlist
					Intent completeIntent = new Intent();
					completeIntent
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded, for example STALE or
					// NOT_FOUND.
					completeIntent.putExtra(EXTRA_STATUS, status.name());
					completeIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(completeIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// the playlist loaded when expanding started
				Playlist currentPlaylist = loadedPlaylist;

				// get the resource identifies for the track info
				if (currentPlaylist != null) {
					Playlist expandedPlaylist = null;
					// The ID is captured now so that error broadcasts name the playlist that
					// expansion started from.
					String loadedPlaylistId = currentPlaylist.id;
					// All four IDs must be supplied. 0 is never a valid resource ID, so
					// getStringArray would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveWhenExpanded = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else {
						Resources res = this.getResources();
						if (res != null) {
							// create a new expander
							expander = new Playlist.PlaylistExpander(
									currentPlaylist.id, currentPlaylist.name);
							String[] files = res
									.getStringArray(filesResId);
							String[] titles = res
									.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res
									.getStringArray(trackTypesResId);

							// carry the playlist's properties over to the expander
							expander.artist = currentPlaylist.artist;
							expander.composer = currentPlaylist.composer;
							expander.genre = currentPlaylist.genre;
							expander.album = currentPlaylist.album;

							// expand from those parameters into a new playlist
							expandedPlaylist = expander
									.addTracks(files, titles, descriptions, trackTypes)
									.toPlaylist();
						}
					}

					// if user cancels expanding stop here
					if (expander != null && expander.isCancelled()) {
						// Cancellation wins over a result: the loaded playlist stays unchanged
						// even if expand() returned one.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
						return;
					} else if (expandedPlaylist != null) {
						// The old playlist is removed from AudioService only after a successful
						// expansion.
						setStatus(PlaylistStatus.EXPANDED);

						// release the old playlist
						AudioService.onPlaylistExpanded(currentPlaylist);

						// new compiled playlist succeeded
						// add the playlist and inform any listeners that the
						// playlist has expanded
						AudioService.onPlaylistLoaded(expandedPlaylist);
						Intent completeIntent = new Intent();
						completeIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						completeIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expandedPlaylist;
						completeIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(completeIntent);

						// Saving runs after the EXPANDED broadcast, so the status then moves
						// on to SAVING and ends as SAVED or ERROR_SAVING.
						if (saveWhenExpanded) {
							// save the playlist
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				} else {
					// There was no loaded playlist to expand, so no playlist ID is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing has been loaded, savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.IntentService#onStartCommand(android.content.Intent, int,
	 * int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker thread is still busy. cancelled is never reset for this instance.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			// cancel any loading operation
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}

			// cancel any expanding operation
			if (expander != null) {
				expander.cancel();
			}

			// stop the service
			stopSelf();
		}
		// The super call queues every intent, including CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
