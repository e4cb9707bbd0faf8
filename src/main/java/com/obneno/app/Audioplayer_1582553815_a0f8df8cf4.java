package com.obneno.app;

/**
 * The a0f8df8cf4 build of the player: the fields its helpers fill.
 */
public class Audioplayer_1582553815_a0f8df8cf4 extends AudioplayerActivity {
    String  loadErrorMessage;
    String  infoYear;
    String  infoDescription;
    boolean trackInfoShown;
}
