/*
 * Plain holder of five tag strings; unset ones stay null.
 */
package com.obneno.app;

/**
 * Tags read from a track's file.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String genre;
    String year;
}
