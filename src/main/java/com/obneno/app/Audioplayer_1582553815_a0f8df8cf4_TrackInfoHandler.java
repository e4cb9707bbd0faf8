/*
 * Receives a track info result, removes dialog 3 and fills the activity's info fields before
 * applying them and showing dialog 2. Title and description always come from the audio item, and
 * the comment is always blank.
 */
package com.obneno.app;

final class Audioplayer_1582553815_a0f8df8cf4_TrackInfoHandler implements TrackInfoCallback {
    final Audioplayer_1582553815_a0f8df8cf4 activity;
    final AudioItem audioItem;

    Audioplayer_1582553815_a0f8df8cf4_TrackInfoHandler(Audioplayer_1582553815_a0f8df8cf4 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.finishTrackInfoLookup();
        this.activity.infoTitle = this.audioItem.title;
        // A null result leaves artist, album and year empty, the same fields ItemInfoRunnable
        // fills when there is no result.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.audioItem.description;
        this.activity.applyTrackInfo();
        this.activity.trackInfoShown = true;
        // The refresh runs after the fields are applied and trackInfoShown is set, so it sees the
        // new values.
        this.activity.refreshTrackInfo();
        this.activity.showDialog(2);
    }
}
