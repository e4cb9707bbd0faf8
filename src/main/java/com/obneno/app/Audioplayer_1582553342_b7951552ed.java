package com.obneno.app;

/**
 * The b7951552ed build of the player: the fields its helpers fill.
 */
public class Audioplayer_1582553342_b7951552ed extends AudioplayerActivity {
    String  errorMessage;
    String  infoGenre;
    String  infoFileName;
    boolean trackInfoShowing;
}
