package com.velnoVel;

/**
 * Shows the track dialog without any lookup result: artist, album, year and Shoutcast text are
 * always empty.
 */
final class Audio601241Helper18 implements Runnable {
    final /* synthetic */ Audio601241 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio601241Helper18(Audio601241 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null; this.this$0.pendingItem = null;
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
