package com.obneno.app;

/**
 * Marks a holder of cache events; AudioCacheService implements it.
 */
public interface CacheEventListener {
}
