/*
 * Keeps an in-memory AudioCacheMap for the selected cache file and runs the work around it:
 * downloads go to FileDownloader, and the file is loaded by AudioCacheLoader, saved by
 * AudioCacheSaver and updated by AudioCacheUpdater. Each helper replies by local broadcast. The
 * four inner receivers apply those replies to the map, then re-announce them under this service's
 * own AudioCache actions. A static registry keyed by file name holds the maps, so a map can be
 * handed to a helper by name alone. Each started download raises foregroundCount, and each
 * finished, cancelled or failed one lowers it; at zero, unsaved changes are saved and the
 * foreground notification is removed. Unsaved changes are tracked by comparing lastChangeTime with
 * lastSaveTime.
 */
package com.obneno.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheEventListener {
    /**
     * Name of the file the saver is writing, or "" when none; startSaver ignores a second request
     * for the same name until a saver reply resets this to "".
     */
    private String                        savingFilename;
    /**
     * Name of the file the loader is reading, or "" when none; loadFile ignores a repeat request
     * for it, and the loader replies reset it.
     */
    private String                        loadingFilename;

    private NotificationManager           notificationManager;
    private NotificationCompat.Builder    notificationBuilder;

    /**
     * Links with a download in flight. The set is created on first add and set back to null
     * whenever its last link is removed, so every reader checks for null first.
     */
    private Set<String>                   pendingDownloads;
    // number of startForeground() calls not yet balanced by a finished download
    private int                           foregroundCount;


    /**
     * Each receiver is non-null only while registered; onCreate registers only null ones and
     * onDestroy unregisters and nulls them, so a repeated onCreate never registers twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver  loaderReceiver;

    /**
     * Name of the cache file that cacheMap belongs to; "" means none is selected yet, a case
     * selectFile treats specially.
     */
    private String  currentFilename = "";
    /**
     * Millisecond timestamps compared by hasUnsavedChanges. Status changes and loader merges set
     * lastChangeTime, and a saver SAVED reply sets lastSaveTime.
     */
    private long    lastChangeTime;
    private long    lastSaveTime;

    /**
     * File to load once the running save replies; each saver reply loads it when non-empty and
     * then clears it, and loadFile clears it when it loads that same name.
     */
    private           String           pendingFilename     = "";
    private           AudioCacheMap    cacheMap;

    private StatusListener statusListener;

    /**
     * Capacity given to each AudioCacheMap this service creates.
     */
    static int getDefaultSize() {
        return 1024;
    }

    /**
     * Every call reuses the same notification id, so repeated calls replace one notification while
     * the counter records how many downloads still need it.
     */
    private void startForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Process-wide and shared by all instances; it stays null until the first registration with a
     * non-empty name, and getMap treats null as holding no map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty name is ignored, and a null map removes the entry, so passing null
     * unregisters a name; ConcurrentHashMap accepts neither null keys nor null values, hence both
     * checks.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename == null  ||  filename.length() <= 0)
            return;
        if ( cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (map != null)
            cacheMaps.put( filename, map);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getMap(String filename) {
        return (filename != null  &&  filename.length() > 0  &&  cacheMaps != null)
                ? cacheMaps.get(filename)
                : null;
    }

    /**
     * Stores the flag "notfound_" plus the file name in this service's private preferences, which
     * mergeAndDelete checks to skip that file later; apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null  ||  filename.length() <= 0)
            return;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Attached to every map this service creates or adopts; it turns the map's delete results into
     * a DELETED broadcast or an ERROR broadcast carrying a readable message.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onDeleteResult(final String link, final String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(link, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(link, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Every item status change counts as an unsaved change through lastChangeTime. It is
     * re-announced as STATUS_CHANGE with the enum name and link, then passed to statusListener
     * when one is set.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String link, CacheItem.CacheStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.obneno.app.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obneno.app.extra.STATUS", status.name());
            intent.putExtra("com.obneno.app.extra.FILE", link);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null)
                AudioCacheService.this.statusListener.onStatusChanged(link, status);
        }
    };

    {
        // Gives the service a map before onCreate runs; this map has no status listener yet, and
        // onCreate attaches mapStatusListener.
        this.cacheMap = new AudioCacheMap( getDefaultSize(), deleteListener);
    }

    /**
     * The map is registered under the name before the saver starts, because the intent carries
     * only the file name. Null or empty arguments and a save already running for the same name are
     * skipped.
     */
    private void startSaver( String filename, final AudioCacheMap map) {
        if (filename == null  ||  filename.length() <= 0  ||  map == null  ||  filename.equals(savingFilename))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerMap( filename, map);
        intent.putExtra("com.obneno.app.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * With no map registered under the name, this starts from an empty map (with
     * applyRetainedEntries, from the current one), registers it and loads the file in the
     * background. The loader's LOADED reply calls back here with
     * applyRetainedEntries true, so entries gathered in the meantime are merged into whatever map
     * is then registered.
     */
    private void switchToFile(String filename, boolean applyRetainedEntries) {
        AudioCacheMap newMap = getMap(filename);
        if (newMap == null) {
            // With applyRetainedEntries the existing map is kept and registered under the new
            // name, so its entries move across without being copied.
            cacheMap = (applyRetainedEntries  &&  cacheMap != null) ? cacheMap : new AudioCacheMap( getDefaultSize(), deleteListener);
            cacheMap.statusListener = mapStatusListener;
            registerMap( filename, cacheMap);
            loadFile( filename);
        } else {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = mapStatusListener;
            // Merging runs only when the registered map is a different object, so a map is never
            // merged into itself.
            if (applyRetainedEntries  &&  cacheMap != null  &&  newMap != cacheMap)
                newMap.mergeFrom(cacheMap);
            cacheMap = newMap;
        }
        currentFilename = filename;
    }

    /**
     * Called from onDestroy and whenever the last foreground download ends; it does nothing unless
     * a change is newer than the last save.
     */
    private void saveCurrent() {
        if ( hasUnsavedChanges())
            startSaver( currentFilename, cacheMap);
    }

    /**
     * Set in onCreate; every broadcast and receiver in this class goes through it, so all these
     * events stay inside this app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each broadcast helper builds an intent with this service's own action and CATEGORY_DEFAULT,
     * so listeners need not know the helper services' action names.
     */
    final void broadcastDownloaded(String link, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obneno.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obneno.app.extra.FROM_URI", link);
        intent.putExtra("com.obneno.app.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String link, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obneno.app.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obneno.app.extra.FROM_URI", link);
        intent.putExtra("com.obneno.app.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obneno.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obneno.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obneno.app.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obneno.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String link, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obneno.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obneno.app.extra.FROM_URI", link);
        intent.putExtra("com.obneno.app.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String link, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obneno.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obneno.app.extra.FROM_URI", link);
        intent.putExtra("com.obneno.app.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obneno.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obneno.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastErrorMessage but carries an empty FILE and no
     * ERROR_MESSAGE, so listeners can tell the two apart by whether a message is present.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.obneno.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obneno.app.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String link, String message) {
        Intent intent = new Intent();
        intent.setAction("com.obneno.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obneno.app.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.obneno.app.extra.FILE", link);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater: with a change at 1000 and a save at 1200 this is false, and a later
        // change at 1300 makes it true; equal stamps count as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so values set by callers, such as the content text and progress bar,
     * stay on the builder until a later caller overwrites them.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Keeps the text after the last '/', or after the last '\\' when there is no '/'. For example
     * "a/b/c.mp3" gives "c.mp3" and "a\\b.ogg" gives "b.ogg"; "a/b\\c.mp3" gives "b\\c.mp3", a
     * trailing separator gives "", and text without a separator is returned whole.
     */
    static String getFileName(String urlOrPath) {
        if (urlOrPath == null)
            return "";
        int i = urlOrPath.lastIndexOf('/');
        if (i < 0)
            i = urlOrPath.lastIndexOf('\\');
        if (i >= 0)
            urlOrPath = urlOrPath.substring(i + 1);
        return urlOrPath;
    }

    /**
     * Always saves the current cacheMap, even when the given name differs from currentFilename.
     */
    private void saveFile(String filename) {
        startSaver( filename, cacheMap);
    }

    /**
     * Adding a link that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String link) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(link);
    }

    /**
     * The loader is started as an ordinary service. A load already running for the same name is
     * not restarted, and its reply is handled by AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename) {
        if (filename == null  ||  filename.length() <= 0  ||  filename.equals(loadingFilename))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.obneno.app.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(pendingFilename))
            pendingFilename = "";
    }

    public final void setItemSize(String link, int size) {
        // Like the other item accessors, this does nothing, or returns a neutral value, once
        // onDestroy has set cacheMap to null.
        if (cacheMap != null)
            cacheMap.setSize(link, size);
    }

    public final void updateItem(String link, int size, final CacheItem.CacheStatus status) {
        if (cacheMap != null)
            cacheMap.updateItem( link, size, status);
    }

    public final void setItemStatus(String link, final CacheItem.CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setStatus( link, status);
    }

    public final void setItemSaved(String link, boolean saved) {
        if (cacheMap != null)
            cacheMap.setSaved(link, saved);
    }

    /**
     * Returns true when the link is already pending, already cached with its file still on disk,
     * or newly started. It returns false with no map or an empty link, or when the network is
     * down. The pending check comes first, so a duplicate request starts nothing and still reports
     * success.
     */
    public final boolean startDownload(String link, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPendingDownload(link))
            return true;

        if (cacheMap == null  ||  link == null  ||  link.length() <= 0)
            return false;

        if ( !overwrite  &&  cacheMap.isDownloaded(link)) {
            String path = cacheMap.getFilePath( link);
            // An item recorded as downloaded whose file has vanished falls through and is
            // downloaded again.
            if (new File(path).exists()) {
                cacheMap.setStatus(link, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(link, path);
                return true;
            }
        }
        if ( !NetworkChecker.isConnected())
            return false;

        // QUEUED is set only after the network check, so an offline request leaves the item's
        // status unchanged.
        cacheMap.setStatus(link, CacheItem.CacheStatus.QUEUED);
        // Creates the cache directory so the downloader can write into it; the mkdirs result is
        // not checked.
        new File(cacheMap.getDirectory()).mkdirs();

        // The temporary path is recorded on the item before the downloader is started.
        String partialPath = cacheMap.getTempPath( link);
        cacheMap.setTempPath( link, partialPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.obneno.app.extra.FROM_URI", link);
        intent.putExtra("com.obneno.app.extra.TO_PATH", cacheMap.getFilePath( link));
        intent.putExtra("com.obneno.app.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.obneno.app.extra.AUTOPLAY", autoPlay);
        // Tags the download with the current cache file; replies carry the tag back, so
        // FileDownloaderReceiver can tell whether a reply belongs to the current map even after
        // the selected file has changed.
        intent.putExtra("com.obneno.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra( "com.obneno.app.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null)
            intent.putExtra("com.obneno.app.extra.AUTOPLAY_INTENT", autoPlayIntent);
        intent.putExtra("com.obneno.app.extra.OVERWRITE", false);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.obneno.app.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        // One foreground start per started download. Only later DOWNLOADED, CANCELLED or ERROR
        // replies, from the downloader or the updater, lower the counter again.
        startForegroundNotification( getNotificationBuilder()
                        .setContentText( "")
                        .build());
        startService(intent);
        // Recorded after the start so that a repeat call for the same link returns true at the top
        // without starting a second download.
        addPendingDownload(link);
        return true;
    }

    public final boolean download(String link) {
        return startDownload(link, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item can be cancelled. The item's status and the counters
     * change only when a CANCELLED broadcast arrives, not in this method.
     */
    public final void cancelDownload(String link) {
        if (cacheMap == null  ||  link == null  ||  link.length() <= 0)
            return;

        CacheItem.CacheStatus status = cacheMap.getStatus( link);

        if (status != CacheItem.CacheStatus.QUEUED  &&  status != CacheItem.CacheStatus.DOWNLOADING)
            return;

        Intent intent = new Intent("com.obneno.app.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.obneno.app.extra.FROM_URI", link);
        intent.putExtra("com.obneno.app.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.obneno.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
    }

    /**
     * Returns true whenever the item is recorded as downloaded, even if its path is empty or
     * deletion is still running. A file on disk is deleted by a background FileDeleteTask whose
     * callback updates the item; a missing file is marked unsaved and READY at once.
     */
    public final boolean deleteCachedFile(String link) {
        if (cacheMap == null  ||  link == null  ||  link.length() <= 0)
            return false;

        if ( cacheMap.isDownloaded( link)) {
            final String path = cacheMap.getFilePath( link);
            if (path != null  &&  path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask( new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                cacheMap.setSaved(link, false);
                                cacheMap.setStatus( link, CacheItem.CacheStatus.READY);
                                AudioCacheService.this.broadcastDeleted(link, path);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(link, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    cacheMap.setSaved(link, false);
                    cacheMap.setStatus(link, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getCacheItem(String link) {
        // Without a map this returns CacheItem.empty() rather than null.
        return cacheMap != null ? cacheMap.getItem(link) : CacheItem.empty();
    }

    public final boolean isInCache(String link) {
        return cacheMap != null ? cacheMap.isInCache( link) : false;
    }

    public final boolean isDownloaded(String link) {
        return cacheMap != null ? cacheMap.isDownloaded( link) : false;
    }
    public final String getFilePath(String link) {
        return cacheMap != null ? cacheMap.getFilePath( link) : "";
    }
    public final String getPartialPath(String link) {
        return cacheMap != null ? cacheMap.getPartialPath( link) : "";
    }

    final boolean isPendingDownload(String link) {
        // False for a null link and whenever no download is pending, since the set is null then.
        return (pendingDownloads != null  &&  link != null  &&  pendingDownloads.contains( link));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service, so clients call its public methods
        // directly.
        return new ServiceBinder<>( this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on, where the builder's "audio_cache" channel
        // must be created first. It uses low importance, stays hidden on the lock screen, and has
        // no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    name,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map, so status listeners are never attached
        // to the shared empty instance.
        if (cacheMap == null  ||  cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap( getDefaultSize(), deleteListener);
        cacheMap.statusListener = mapStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obneno.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obneno.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obneno.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obneno.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obneno.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver( downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obneno.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obneno.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obneno.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver( saverReceiver, filter);
            // A fresh registration starts with no save in flight, so replies from before cannot
            // match.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obneno.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obneno.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obneno.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obneno.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Likewise, a fresh registration starts with no load in flight.
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obneno.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obneno.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obneno.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver( updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM take no action here. SAVE_CACHE and LOAD_CACHE fall back to
        // currentFilename when the FILENAME extra is missing or empty.
        String action = intent.getAction();
        if (action.equals("com.obneno.app.AudioCache.action.START")) {

        } else if (action.equals("com.obneno.app.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.obneno.app.extra.FILENAME");
            if ((filename == null  ||  filename.length() == 0)  &&  currentFilename != null  &&  currentFilename.length() > 0)
                filename = currentFilename;
            // Without ONLY_IF_CHANGED the save always starts; with it, the save starts only when a
            // change is newer than the last save.
            if ( !intent.getBooleanExtra("com.obneno.app.extra.ONLY_IF_CHANGED", false)
                 ||  hasUnsavedChanges())
                saveFile(filename);
        } else if (action.equals("com.obneno.app.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.obneno.app.extra.FILENAME");
            if ((filename == null  ||  filename.length() == 0)  &&  currentFilename != null  &&  currentFilename.length() > 0)
                filename = currentFilename;
            loadFile(filename);
        } else if (action.equals("com.obneno.app.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.obneno.app.AudioCache.action.DOWNLOAD")) {
            String link = intent.getStringExtra("com.obneno.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.obneno.app.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.obneno.app.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.obneno.app.extra.AUTOPLAY_INTENT");
            startDownload( link, overwrite, autoPlay, pendingIntent);
        } else if (action.equals("com.obneno.app.AudioCache.action.DELETE")) {
            String link = intent.getStringExtra("com.obneno.app.extra.FROM_URI");
            deleteCachedFile(link);
        }

        // Not recreated by the system if it is killed, so work is restarted only by new start or
        // bind calls.
        return START_NOT_STICKY;
    }

    /**
     * filename must be non-null. Selecting the current file does nothing. When no file was
     * selected yet, the existing entries move to the new name; otherwise the old map is registered
     * and saved under its own name before a fresh map is used for the new file.
     */
    public final void selectFile(String filename) {
        if (filename.length() <= 0)
            return;
        else if (cacheMap != null) {
            if (filename.equals(currentFilename))
                return;
            else if (currentFilename == null  ||  currentFilename.length() <= 0) {
                switchToFile(filename, true);
                return;
            }
            registerMap(currentFilename, cacheMap);
            saveFile(currentFilename);
        }

        // Also reached when cacheMap is null, in which case switchToFile starts from a new empty
        // map.
        switchToFile(filename, false);
    }

    /**
     * Skips a file already flagged as not found, and the current file. Otherwise the loader reads
     * the file with MERGE_AND_DELETE, and AudioCacheLoaderReceiver merges the result and deletes
     * the file.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() <= 0)
            return;

        SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            boolean notFound = preferences.getBoolean("notfound_" + filename, false);
            if (notFound)
                return;
        }
        if (filename.equals(currentFilename))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.obneno.app.extra.FILENAME", filename);
        intent.putExtra("com.obneno.app.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again later.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before saveCurrent, so the saver's reply to this final save is not
        // handled by this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrent();

        // Detaching the listeners stops a map still in the static registry from calling back into
        // this destroyed service; with cacheMap null, the public item methods then do nothing.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.obneno.app.extra.AUDIO_CACHE_FILENAME");
            // True only for downloads started while the same cache file was current; replies for
            // other files are still applied when the link is also in the current map.
            boolean isCurrent = (cacheFilename != null  &&  cacheFilename.equals(currentFilename));

            if ("com.obneno.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String link = intent.getStringExtra("com.obneno.app.extra.FROM_URI");
                // A DOWNLOADING report also adds the link to pendingDownloads, so downloads seen
                // here are treated as pending by the later handlers.
                if (link != null  &&  link.length() > 0  &&  (isCurrent  ||  cacheMap.isInCache(link))) {
                    String path = intent.getStringExtra("com.obneno.app.extra.TO_PATH");
                    cacheMap.setStatus( link, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload( link);
                    broadcastDownloading( link, path);
                }
            }

            if ("com.obneno.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String link = intent.getStringExtra("com.obneno.app.extra.FROM_URI");
                if (link != null  &&  link.length() > 0  &&  (isCurrent  ||  cacheMap.isInCache(link))) {
                        String path = intent.getStringExtra("com.obneno.app.extra.TO_PATH");
                        cacheMap.setSaved( link, true);
                        cacheMap.setStatus( link, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.obneno.app.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.obneno.app.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the link is removed below, since the removal would make
                        // isPendingDownload false.
                        boolean pending = (isCurrent  ||  isPendingDownload( link));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(link);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(link, path);
                        // Only counted downloads lower the counter; at zero it is clamped, unsaved
                        // changes are saved, and stopForeground(true) removes the notification.
                        if (pending) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrent();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                }
                // the download belongs to another cache file: let the updater record it there
                if ( !isCurrent) {
                    // For a non-current download whose link is also in the current map, both this
                    // block and the one above run. All extras are copied so that AUTOPLAY and
                    // AUTOPLAY_INTENT reach the updater along with the cache file name, key and
                    // path.
                    String path = intent.getStringExtra("com.obneno.app.extra.TO_PATH");
                    if (cacheFilename != null  &&  cacheFilename.length() > 0
                        &&  link != null  &&  link.length() > 0
                        &&  path != null  &&  path.length() > 0) {
                        Intent updaterIntent = new Intent("com.obneno.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra( "com.obneno.app.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                        updaterIntent.putExtra("com.obneno.app.extra.KEY", link);
                        updaterIntent.putExtra("com.obneno.app.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            if ("com.obneno.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String link = intent.getStringExtra("com.obneno.app.extra.FROM_URI");
                // Updates the foreground notification in place under its id, showing only the last
                // part of TO_PATH, for example "x.mp3" for "d/x.mp3". Byte counts are cast to int
                // for setProgress.
                if (link != null  &&  link.length() > 0  &&  (isCurrent  ||  cacheMap.isInCache(link))) {
                    long progress = intent.getLongExtra("com.obneno.app.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.obneno.app.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.obneno.app.extra.TO_PATH");
                    String filename = path != null ? getFileName(path) : "";

                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                   notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.obneno.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String link = intent.getStringExtra("com.obneno.app.extra.FROM_URI");
                if (link != null  &&  link.length() > 0  &&  (isCurrent  ||  cacheMap.isInCache(link))) {
                    // The item is marked CANCELLED whenever it matches; the counters change only
                    // for a download that was counted.
                    cacheMap.setStatus( link, CacheItem.CacheStatus.CANCELLED);
                    if (isCurrent  ||  isPendingDownload(link)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(link);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            if ("com.obneno.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String link = intent.getStringExtra("com.obneno.app.extra.FROM_URI");
                if (link != null  &&  link.length() > 0  &&  (isCurrent  ||  cacheMap.isInCache(link))) {
                    // A message from the downloader is passed on with the link; without one, the
                    // bare ERROR broadcast is sent.
                    cacheMap.setStatus( link, CacheItem.CacheStatus.ERROR);
                    String error = intent.getStringExtra("com.obneno.app.extra.ERROR_MESSAGE");
                    if (error != null  &&  error.length() > 0)
                        broadcastErrorMessage(link, error);
                    else
                        broadcastError();
                    if (isCurrent  ||  isPendingDownload(link)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(link);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obneno.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.obneno.app.extra.FILENAME");
                if (filename != null  &&  filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null  &&  pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.obneno.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obneno.app.extra.FILENAME");
                if (filename != null  &&  filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null  &&  pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.obneno.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obneno.app.extra.FILENAME");
                if (filename != null  &&  filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null  &&  pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obneno.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.obneno.app.extra.FILENAME");
                if (filename != null  &&  filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.obneno.app.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean changedFile = false;

                        // merge the loaded map into the current one, then delete the loaded file
                        if ( !filename.equals(currentFilename)) {

                            AudioCacheMap newMap = getMap(filename);
                            if (newMap != null ) {
                                newMap.deleteListener = deleteListener;
                                newMap.statusListener = mapStatusListener;
                                if (newMap != cacheMap  &&  cacheMap != null)
                                    newMap.mergeFrom(cacheMap);
                                cacheMap = newMap;
                                registerMap(currentFilename, cacheMap);
                                // The file is looked up in the app's private files directory; the
                                // delete result is ignored, and the not-found flag below keeps
                                // later mergeAndDelete calls from loading it again.
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }

                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null)
                                    cacheMaps.remove( filename);
                                changedFile = true;
                            }
                        }
                        if (changedFile) {
                            // Stamped as a change so the next save writes the merged entries to
                            // the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        switchToFile(filename, true);
                        if (filename.equals(pendingFilename))
                            pendingFilename = "";

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // The load slot is cleared only for the current file, which ends the
                        // duplicate guard in loadFile.
                        loadingFilename = "";
                    }
                }
            }

            if ("com.obneno.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obneno.app.extra.FILENAME");
                if (filename != null  &&  filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.obneno.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.obneno.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.obneno.app.extra.MERGE_AND_DELETE", false);
                // A missing file asked for by mergeAndDelete is flagged so it is not requested
                // again; for a normal load it becomes an ERROR broadcast, but only for the file
                // being loaded.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null  &&  filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            if ("com.obneno.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obneno.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.obneno.app.extra.MERGE_AND_DELETE", false);
                // Errors from a merge-and-delete load are dropped without being flagged, so a
                // later mergeAndDelete for that file tries it again.
                if ( !mergeAndDelete) {
                    if (filename != null  &&  filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obneno.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.obneno.app.extra.KEY");
                if (key != null  &&  key.length() > 0) {
                    String path = intent.getStringExtra("com.obneno.app.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.obneno.app.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.obneno.app.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a link in pendingDownloads was counted in foregroundCount, so only such
                    // links lower it here.
                    if (isPendingDownload( key )) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrent() ;
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.obneno.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.obneno.app.extra.KEY");
                if (key != null  &&  key.length() > 0
                        &&  isPendingDownload( key )) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrent();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }

            if ("com.obneno.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.obneno.app.extra.KEY");
                if (key != null  &&  key.length() > 0
                        &&  isPendingDownload( key )) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrent();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
}
