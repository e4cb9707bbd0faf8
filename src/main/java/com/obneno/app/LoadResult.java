package com.obneno.app;

/**
 * A track loaded through the cache: the path of its file, and whether the file was
 * already in the cache (rather than downloaded just now).
 */
final class LoadResult {
    final String  path;
    final boolean alreadyInCache;

    LoadResult(String path, boolean alreadyInCache) {
        this.path = path;
        this.alreadyInCache = alreadyInCache;
    }
}
