package com.velnoVel;

final class Audio601241Helper16 implements TrackInfoCallback {
    final /* synthetic */ Audio601241 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio601241Helper16(Audio601241 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override // com.velnoVel.TrackInfoCallback
    public final void onError(String html, int type) {
        // Only types -3 and -1 store the stream URL. Other types leave lastBadHtml unchanged.
        if (type == -3 || type == -1) {
            this.this$0.lastBadHtml = html;
        }
    }

    @Override // com.velnoVel.TrackInfoCallback
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.showTrackInfo(this.val$item, info);
    }
}
