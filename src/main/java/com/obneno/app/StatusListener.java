/*
 * Notified with a link and its new cache status.
 */
package com.obneno.app;

public interface StatusListener {
    void onStatusChanged(String link, CacheItem.CacheStatus status);
}
