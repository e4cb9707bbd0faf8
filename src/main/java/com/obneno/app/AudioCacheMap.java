/*
 * Keeps per-link download state in insertion order, bounded by a size fixed at construction, and
 * saves or restores it as a binary file in app storage. Reads and writes hold the map's monitor.
 * Status changes reach statusListener outside that monitor. A dropped entry's file is deleted by a
 * FileDeleteTask whose result goes to deleteListener. getFilePath ties each link to one file in
 * getDirectory(), and the loader, saver and updater services share maps through write, read and
 * AudioCacheService's registry.
 */
package com.obneno.app;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by link, in the order they were added. It holds at most its size of entries: past
 * that the eldest is dropped and, when its file is downloaded, that file is deleted and the result
 * reported to deleteListener. Downloaded files live in getDirectory(), under the link's file name.
 */
public class AudioCacheMap {
    /**
     * Hears the outcome of deleting the file of an entry dropped for space; path is that file's
     * full path.
     */
    public interface FileDeleteListener {
        void onDeleteResult(String link, String path, boolean success);
    }

    /**
     * Shared stand-in that holds nothing; it never gets a service's listeners.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Set by the owner after construction; while it is null, status changes go unreported.
     */
    StatusListener     statusListener;
    FileDeleteListener deleteListener;

    /**
     * Default insertion order, so get and a re-put of an existing link never move it: the eldest
     * is always the earliest added link still present.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // LinkedHashMap consults this after every put that adds a link. With size 2 and links a
        // and b present, adding c makes size() 3, so a is removed, and its file is deleted if a is
        // saved. With size 0, as in EMPTY, every added link is removed at once, and obtain then
        // hands back an item the map no longer holds.
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= size)
                    return false;
                // Only downloaded files are deleted; an entry that is not saved is dropped without
                // touching any file.
                if (eldest.getValue().saved)
                    deleteFile(eldest.getKey());
                return true;
            }
        };
    }

    private void deleteFile(final String link) {
        final String path = getFilePath(link);
        // The path is computed now, while the entry is being dropped; the deletion itself runs in
        // a FileDeleteTask.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleteResult(boolean success) {
                // deleteListener is read when the result arrives, so whichever listener is set
                // then hears it. With none, the file is still deleted and only the report is
                // skipped.
                FileDeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDeleteResult(link, path, success);
            }
        }).execute(path);
    }

    /**
     * The entry of the link, added as READY if it is missing.
     */
    private synchronized CacheItem obtain(String link) {
        // Adding a link here can drop the eldest entry, so every caller of obtain may start a file
        // deletion.
        CacheItem item = items.get(link);
        if (item == null) {
            item = CacheItem.empty();
            items.put(link, item);
        }
        return item;
    }

    public synchronized boolean isInCache(String link) {
        return items.containsKey(link);
    }

    public synchronized boolean isDownloaded(String link) {
        CacheItem item = items.get(link);
        return item != null  &&  item.saved;
    }

    /**
     * An empty item when the link has no entry.
     */
    public synchronized CacheItem getItem(String link) {
        CacheItem item = items.get(link);
        // The empty item is returned but never put in the map, so the link stays absent.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String link) {
        return getItem(link).status;
    }

    /**
     * statusListener hears of the status only when it differs from the entry's.
     */
    public void setStatus(String link, CacheItem.CacheStatus status) {
        boolean changed;
        // The compare and the store share the lock, so of two callers setting the same new status
        // only the first sees a change. The listener is then called after the lock is released.
        synchronized (this) {
            CacheItem item = obtain(link);
            changed = item.status != status;
            item.status = status;
        }
        // Read once, so the null check and the call use the same listener.
        StatusListener listener = statusListener;
        if (changed  &&  listener != null)
            listener.onStatusChanged(link, status);
    }

    public synchronized void setSaved(String link, boolean saved) {
        obtain(link).saved = saved;
    }

    public synchronized void setSize(String link, int size) {
        obtain(link).size = size;
    }

    /**
     * Two separately locked steps: another thread may act between them, and the listener fires
     * after the size is already stored.
     */
    public void updateItem(String link, int size, CacheItem.CacheStatus status) {
        setSize(link, size);
        setStatus(link, status);
    }

    /**
     * Adds the other map's entries; where both hold a link, the other's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Locks other and then this, and copies entry references, so afterwards both maps share
        // the same CacheItem objects. Links new to this map go last and may push out its eldest
        // entries.
        synchronized (other) {
            synchronized (this) {
                items.putAll(other.items);
            }
        }
    }

    public String getDirectory() {
        // Under the JVM's temporary directory; every map returns the same directory, whatever its
        // size or file.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    public String getFilePath(String link) {
        return new File(getDirectory(), AudioCacheService.getFileName(link)).getAbsolutePath();
    }

    /**
     * The partial file a download of the link writes before renaming it to getFilePath(link).
     */
    public String getTempPath(String link) {
        return toPartialPath(getFilePath(link));
    }

    /**
     * For example, <dir>/audio_cache/<name> becomes <dir>/audio_cache/<name>.part.
     */
    static String toPartialPath(String path) {
        return path + ".part";
    }

    public synchronized void setTempPath(String link, String path) {
        obtain(link).partialPath = path;
    }

    public synchronized String getPartialPath(String link) {
        return getItem(link).partialPath;
    }

    /**
     * Writes the entries to the app's private file of that name.
     */
    void write(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier file of that name as it is opened.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // One lock covers the count and the loop, so the count written matches the entries
            // that follow.
            synchronized (this) {
                // Layout: the entry count, then for each entry its link, status name, saved flag,
                // size and partial path; read consumes them in this same order. writeUTF throws on
                // null and on strings over 65535 encoded bytes, so every entry needs a status and
                // a partial path.
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.status.name());
                    out.writeBoolean(item.saved);
                    out.writeInt(item.size);
                    out.writeUTF(item.partialPath);
                }
            }
        } finally {
            // Closing flushes the buffer; after an exception midway, the file keeps whatever was
            // written.
            out.close();
        }
    }

    /**
     * Reads the app's private file of that name into a new map of the default size.
     *
     * @throws java.io.FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The map gets no listeners.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // A count of zero or less gives an empty map. A file cut short ends in EOFException,
            // and an unknown status name makes valueOf throw IllegalArgumentException.
            for (int count = in.readInt(); count > 0; --count) {
                // Entries go through obtain, so a repeated link overwrites its first entry in
                // place. A file with more entries than the default size drops the earliest ones as
                // later ones are read, deleting the files of those already marked saved.
                CacheItem item = map.obtain(in.readUTF());
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.saved = in.readBoolean();
                item.size = in.readInt();
                item.partialPath = in.readUTF();
            }
        } finally {
            in.close();
        }
        return map;
    }
}
