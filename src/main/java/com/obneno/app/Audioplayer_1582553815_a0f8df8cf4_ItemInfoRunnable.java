/*
 * Runs on the activity to show track info built from the audio item alone: it removes dialog 3,
 * ends the lookup, fills title and description from the item, blanks the other fields, applies
 * them and shows dialog 2.
 */
package com.obneno.app;

final class Audioplayer_1582553815_a0f8df8cf4_ItemInfoRunnable implements Runnable {
    final Audioplayer_1582553815_a0f8df8cf4 activity;
    final AudioItem audioItem;

    Audioplayer_1582553815_a0f8df8cf4_ItemInfoRunnable(Audioplayer_1582553815_a0f8df8cf4 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.finishTrackInfoLookup();
        // Unlike TrackInfoHandler, the refresh here runs before the info fields are set and
        // applied.
        this.activity.refreshTrackInfo();
        this.activity.infoTitle = this.audioItem.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.audioItem.description;
        this.activity.applyTrackInfo();
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
