/*
 * Single-method callback that receives a TrackInfo result.
 */
package com.obneno.app;

interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
