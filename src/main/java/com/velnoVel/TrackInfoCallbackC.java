/*
 * Hands a finished track-info lookup to an Audio601241 screen: it removes dialog 3, clears the
 * screen's running task and pending item, fills the track fields from the item and the result,
 * then shows dialog 2.
 */
package com.velnoVel;

final class TrackInfoCallbackC implements TrackInfoCallback {
    final Audio601241 activity;
    final AudioItem item;

    TrackInfoCallbackC(Audio601241 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.infoTask = null; this.activity.pendingItem = null;
        this.activity.trackTitle = this.item.title;
        // TrackInfo.empty() is not null, so its null tags are copied as they are; only a null info
        // gives blank strings.
        if (info != null) {
            this.activity.trackArtist = info.artist;
            this.activity.trackAlbum = info.album;
            this.activity.trackYear = info.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
