package com.obneno.app;

/**
 * A track loaded through the cache: its link, the path of its file, and whether the file was
 * already in the cache (rather than downloaded just now).
 */
final class LoadResult {
    final String  link;
    final String  path;
    final boolean alreadyInCache;

    LoadResult(String link, String path, boolean alreadyInCache) {
        this.link = link;
        this.path = path;
        this.alreadyInCache = alreadyInCache;
    }
}
