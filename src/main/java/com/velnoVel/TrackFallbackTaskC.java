/*
 * A Runnable that shows the Audio601241 screen's track dialog from the playlist item alone: run
 * closes dialog 3, drops the pending lookup, copies the item's title and description and opens
 * dialog 2.
 */
package com.velnoVel;

/**
 * Shows the track dialog without any lookup result: artist, album, year and Shoutcast text are
 * always empty.
 */
final class TrackFallbackTaskC implements Runnable {
    final Audio601241 activity;
    final AudioItem item;

    TrackFallbackTaskC(Audio601241 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Nothing stays pending once the dialog is open.
        this.activity.infoTask = null; this.activity.pendingItem = null;
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        // Each showing starts scrolled to the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
