/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches on
 * the intent action. Loading and saving go through a Playlist.PlaylistLoader kept in a field.
 * Expanding rebuilds the static loadedPlaylist from four string-array resources and can then save
 * it. Every stage is recorded by setStatus both in a field and in shared preferences, so the
 * static status queries can read it from any context. Cancel intents are handled in
 * onStartCommand, before queuing: they set volatile flags and cancel the current loader or
 * expander, which the worker checks after its blocking steps.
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

public class AudioplayerPlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile. It
	 * holds the last status passed to setStatus, and broadcastError reports it.
	 */
	private volatile PlaylistStatus     status         = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand. It stays true for the rest of this instance's
	 * life, so every intent handled afterwards takes its cancelled branch.
	 */
	private volatile boolean            cancelled;
	/**
	 * Reused for both reading and writing: loadPlaylist and savePlaylist each replace it with a
	 * new loader. Cancellation marks whichever loader is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander    expander;

	private LocalBroadcastManager       broadcastMgr;
	
	/**
	 * Static, so it outlives service instances and is shared with callers of the static accessors.
	 * It is replaced after a successful load or expand.
	 */
	private static Playlist loadedPlaylist;
    
	private static final String  ACTION_LOAD            = "com.exampleuser.app.Audioplayer_1582553342_5a20ec7bc8.PlaylistManager.action.LOAD";
	private static final String  ACTION_EXPAND          = "com.exampleuser.app.Audioplayer_1582553342_5a20ec7bc8.PlaylistManager.action.EXPAND";
	private static final String  ACTION_SAVE            = "com.exampleuser.app.Audioplayer_1582553342_5a20ec7bc8.PlaylistManager.action.SAVE";
	private static final String  ACTION_CANCEL          = "com.exampleuser.app.Audioplayer_1582553342_5a20ec7bc8.PlaylistManager.action.CANCEL";
	                                                   
	private static final String  BROADCAST_PREFIX       = "com.exampleuser.app.Audioplayer_1582553342_5a20ec7bc8.PlaylistManager.broadcast.";
	
	private static final String  BROADCAST_LOADED       = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String  BROADCAST_NOT_LOADED   = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String  BROADCAST_EXPANDED     = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String  BROADCAST_SAVED        = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String  BROADCAST_ERROR        = BROADCAST_PREFIX + "ERROR";
	
	private static final String PREFS_NAME             = "com.exampleuser.app.Audioplayer_1582553342_5a20ec7bc8.PlaylistManager";
	private static final String PREFS_STATUS           = "STATUS";
	                                                   
	private static final String EXTRA_FILENAME         = "com.exampleuser.app.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS= "com.exampleuser.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID     = "com.exampleuser.app.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID    = "com.exampleuser.app.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampleuser.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampleuser.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampleuser.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS           = "com.exampleuser.app.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID      = "com.exampleuser.app.PlaylistManager.extra.PLAYLIST_ID";
	
    /**
     * Creates intent to load playlist.
     * @return intent to start the operation.
     */
    static Intent createLoadIntent(final Context ctx,
    		                       final String  filename) {
    	// No max-age extra is left to the default. 0L makes loadPlaylist accept a file of any age,
    	// because maxAgeMillisecs <= 0 skips the age check.
    	final Intent retVal = new Intent(ACTION_LOAD,
    			                         null,
    			                         ctx,
    			                         AudioplayerPlaylistManager.class);
    	retVal.putExtra(EXTRA_FILENAME,           filename);
    	retVal.putExtra(EXTRA_MAX_AGE_MILLISECS,  0L);
    	
    	return retVal;
    }
    
	/**
	 * @return the action prefix.
	 */
    public static String getActionPrefix() {
    	// Matches the leading part of the ACTION_ constants and BROADCAST_PREFIX.
    	return "com.exampleuser.app.Audioplayer_1582553342_5a20ec7bc8.PlaylistManager.";
    }
    
    /**
	 * Sets the loaded playlist.
	 * @param playlist loaded playlist.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
     * @return the loaded playlist
     */
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }

    /**
     * Reads playlist manager status from shared preferences.
     * @param cw context wrapper.
     * @return playlist manager status from shared preferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        // UNKNOWN is returned when nothing has been stored yet. Enum.valueOf throws
        // IllegalArgumentException if the stored string is not a PlaylistStatus name.
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
        	retVal = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, retVal.name()));
        }

        return retVal;
    }

    /**
     * @param cw context wrapper.
     * @return true if playlist manager is currently expanding playlist.
     */
    static boolean isExpanding(final ContextWrapper cw) {
    	return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param cw context wrapper.
     * @return true if playlist manager is currently loading or expanding playlist.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
    	final PlaylistStatus status = readStatus(cw);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param cw context wrapper.
     * @return true if playlist manager is currently saving or expanding playlist.
     */
    static boolean isSavingOrExpanding(final ContextWrapper cw) {
    	final PlaylistStatus status = readStatus(cw);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
	public AudioplayerPlaylistManager() {
		// IntentService uses this string as the name of its worker thread.
		super("Audioplayer_1582553342_5a20ec7bc8_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must be set before any broadcast, since every broadcast helper dereferences
		// broadcastMgr.
		this.broadcastMgr = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, so a write in progress does not have its loader
		// marked CANCELLED. Only a running or pending load is cancelled here.
		if (  (this.status != PlaylistStatus.SAVING)   &&
			  (this.loader != null)                    &&
			  (this.loader.isRunning() || this.loader.isPending())   ) {
			
			this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (  (this.expander != null) &&
			  (this.expander.isRunning() || this.expander.isPending())  ) {
			
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86,400,000 ms is 24 hours. This default only applies to intents without the
				// extra; createLoadIntent always supplies 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ( (filename != null) && !"".equals(filename) ) {
					Playlist retVal = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after loadPlaylist returns. A cancel that
					// arrives mid-load discards any result instead of broadcasting it, and the
					// status becomes CANCELLED_LOADING.
					if ( !this.cancelled &&
						 ( (this.loader == null) || !this.loader.isCancelled()     ) &&
						 ( (this.expander == null) || !this.expander.isCancelled() )    ) {
					    if (retVal != null) {
						    // Playlist loaded
						    final Intent broadcastIntent = new Intent();
						    broadcastIntent.setAction(BROADCAST_LOADED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // The static playlist is published before the broadcast is sent, so
						    // receivers calling getLoadedPlaylist see the new one.
						    AudioplayerPlaylistManager.loadedPlaylist = retVal;
						    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, retVal.id);
						    this.broadcastMgr.sendBroadcast(broadcastIntent);
					    } else {
					    	// Playlist not loaded
					    	final Intent broadcastIntent = new Intent();
					    	broadcastIntent.setAction(BROADCAST_NOT_LOADED);
					    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	// Carries the status left by loadPlaylist: NOT_FOUND, STALE or
					    	// ERROR_LOADING.
					    	broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					    	this.broadcastMgr.sendBroadcast(broadcastIntent);
					    }
					} else {
						//  cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);					
					}
				} else {
					//  error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getLoadedPlaylist();
				if (playlist != null) {
					// Captured before expansion so the error broadcasts below report the original
					// ID even after loadedPlaylist changes.
					final String playlistId        = playlist.id;
					// Missing extras default to 0, which is not a valid resource ID. Callers must
					// supply all four IDs, because Resources.getStringArray throws
					// Resources.NotFoundException for an unknown ID.
					final int    filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID,         0);
					final int	 titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID,        0);
					final int	 descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,  0);
					final int	 trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,   0);
					final String filename          = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs a non-empty filename. savePlaylist rejects a null filename with
					// ERROR_SAVING.
					final boolean    saveAfterExpanding = !"".equals(filename) &&
							                           intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					if (!this.cancelled) {
						final Resources r = getResources();
						if (r != null) {
						    // Assigned to the field before the arrays are read and tracks are
						    // added, so a cancel from onStartCommand can reach this expander while
						    // addTracks runs.
						    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						    final String[] files           = r.getStringArray(filesResId);
						    final String[] titles          = r.getStringArray(titlesResId);
						    final String[] descriptions    = r.getStringArray(descriptionsResId);
						    final String[] trackTypes      = r.getStringArray(trackTypesResId);

						    // Metadata is copied from the loaded playlist so the expanded one
						    // keeps its author, description, creation time and version.
						    this.expander.author      = playlist.author;
						    this.expander.description = playlist.description;
						    this.expander.created     = playlist.created;
						    this.expander.version     = playlist.version;
						    expanded = this.expander.addTracks(files,
						                                       titles,
						                                       descriptions,
						                                       trackTypes).toPlaylist();
						}
					} else {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					// Checked after addTracks returns. An expander cancelled mid-run overrides any
					// result, and no EXPANDED broadcast is sent.
					if ( (this.expander != null) && this.expander.isCancelled() ) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the original playlist first, then about
							// the expanded one as newly loaded.
							AudioService.onPlaylistExpanded(playlist);
							AudioService.onPlaylistLoaded(expanded);
							// Playlist expanded
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							AudioplayerPlaylistManager.loadedPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,  expanded.id);
							this.broadcastMgr.sendBroadcast(broadcastIntent);
							if (saveAfterExpanding) {
								savePlaylist(expanded, filename);
							}
						} else if (!this.cancelled) {
							//  error
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);					
						}
					}
					
				} else {
					//  error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently loaded. A null playlist or filename ends in
				// ERROR_SAVING.
				final Playlist playlist = getLoadedPlaylist();
				final String   filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Loads the playlist.
	 * @param playlistFilename filename
	 * @param maxAgeMillisecs playlist maximum age in milliseconds.
	 * @return loaded playlist if successful, null otherwise
	 */
	private Playlist loadPlaylist(final String playlistFilename,
			                         final long   maxAgeMillisecs) {
		Playlist retVal = null;
		
		this.loader = new Playlist.PlaylistLoader();
		try {
			// Sampled before open so the file's age is measured from when the load began, not
			// after the open's I/O.
			final long now = System.currentTimeMillis();
			this.loader.open(this, playlistFilename);
			if (      (!this.loader.isCancelled())
					&&  (!this.loader.hasError())) {
				// file opened, check its age
				final long fileAgeinMillisecs = now - this.loader.timestamp;
				if ( (maxAgeMillisecs <= 0)  ||
					  ( (fileAgeinMillisecs >= 0)              &&
					    (fileAgeinMillisecs <= maxAgeMillisecs) ) ) {
					retVal = this.loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(retVal);
				} else {
					//  file is stale
					setStatus(PlaylistStatus.STALE);
				}
			} else if (this.loader.hasError()) {
				// A loader cancelled without an error falls through with status still LOADING and
				// retVal null. onHandleIntent then sees isCancelled and sets CANCELLED_LOADING.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch ( FileNotFoundException e) {
			// File not found. Never mind. 
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			// FileNotFoundException is a subclass of IOException, so its catch must come first to
			// map a missing file to NOT_FOUND rather than ERROR_LOADING.
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return retVal;
	}

	/**
	 * Saves playlist to file.
	 * @param playlist playlist. May be NULL.
	 * @param filename filename. May be NULL.
	 */
	private void savePlaylist(final Playlist playlist,
			                  final String   filename) {
		if (  (playlist != null)       &&
			  (filename != null)       &&
			  (!"".equals(filename))     ) {
			
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field, so a cancel intent or onDestroy can find this loader. onDestroy
			// skips it while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			try {
				this.loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here is what keeps a successful save from reaching the ERROR_SAVING
				// fallthrough below. Every other path, including invalid arguments and write
				// failures, ends there.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			} 
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	           
	/**
	 * sets the status and saves it to shared prefs.
	 * @param status new status to set.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field and the preference are updated together. The field feeds broadcasts and the
		// preference feeds readStatus, possibly from another component.
		this.status = status;
        saveStatus(PREFS_STATUS, status);
	}

	/**
	 * Broadcasts message that the playlist has been saved.
	 * @param filename filename.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	this.broadcastMgr.sendBroadcast(broadcastIntent);
	}

	/**
	 * Saves status to shared prefs.
	 * @param key key to save status.
	 * @param val status value to save.
	 */
	private void saveStatus(final String key,
	                        final PlaylistStatus val) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, val.name());
				// commit writes synchronously, so a readStatus call right after setStatus sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts error.
	 * @param filename filename.
	 * @param playlistID playlist ID.
	 */
	private void broadcastError(String filename,
			                    String playlistID) {
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Reports the current status field, so callers call setStatus first to send the intended
    	// error code.
    	broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
    	if (filename != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistID != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    	}
    	this.broadcastMgr.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, outside the one-at-a-time worker queue. That is the only way a
		// cancel can reach an operation already in progress.
		if ( (intent != null)          &&
			  ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// Stops the service once the intents already started have been handled. onDestroy then
			// repeats the loader and expander cancellation.
			stopSelf();
		}
		// The cancel intent is still handed to IntentService and queued. onHandleIntent ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
