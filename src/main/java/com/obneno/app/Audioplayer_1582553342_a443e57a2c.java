/*
 * Extends the player screen with the track fields and the flag that
 * Audioplayer_1582553342_a443e57a2c_ItemInfoRunnable fills.
 */
package com.obneno.app;

/**
 * The a443e57a2c build of the player: the fields its helpers fill.
 */
public class Audioplayer_1582553342_a443e57a2c extends AudioplayerActivity {
    String  statusMessage;
    String  trackTitle;
    String  trackArtist;
    String  trackAlbum;
    String  trackGenre;
    String  trackComment;
    String  trackDescription;
    boolean trackInfoShown;
}
