package com.velnoVel;

final class Audio601241Helper17 implements TrackInfoCallback {
    final /* synthetic */ Audio601241 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio601241Helper17(Audio601241 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override // com.velnoVel.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null; this.this$0.pendingItem = null;
        this.this$0.trackTitle = this.val$item.title;
        // A null lookup result still shows the dialog, with artist, album and year as empty
        // strings.
        if (trackinfo != null) {
            this.this$0.trackArtist = trackinfo.artist;
            this.this$0.trackAlbum = trackinfo.album;
            this.this$0.trackYear = trackinfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // The Shoutcast text is always cleared, whatever the lookup returned.
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
