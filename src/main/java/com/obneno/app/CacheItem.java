package com.obneno.app;

/**
 * One entry of an AudioCacheMap: its status, whether its file is downloaded, its size and the
 * partial file its download writes.
 */
public class CacheItem {
    public enum CacheStatus {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    public CacheStatus status = CacheStatus.READY;
    public boolean     saved;
    public int         size;
    public String      partialPath = "";

    static CacheItem empty() {
        return new CacheItem();
    }
}
