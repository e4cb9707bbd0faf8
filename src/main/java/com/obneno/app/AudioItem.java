/*
 * Holds one playlist track for the player grid; fileName is derived from location the same way
 * AudioCacheMap.getFilePath names the cached file, so the two agree.
 */
package com.obneno.app;

/**
 * One track of the player's grid: its title, its address, its description and the name of its
 * file.
 */
final class AudioItem {
    final String title;
    final String location;
    final String description;
    final String fileName;

    AudioItem(String title, String location, String description) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.fileName = AudioCacheService.getFileName(location);
    }
}
