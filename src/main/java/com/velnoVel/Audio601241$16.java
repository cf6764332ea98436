package com.velnoVel;

final class Audio601241$16 implements ShoutcastInfoTask.PlaylistLoadListener {
    final /* synthetic */ Audio601241 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio601241$16(Audio601241 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override // com.velnoVel.ShoutcastInfoTask.PlaylistLoadListener
    public final void onLoadStatus(String html, int type) {
        // Only types -3 and -1 store the HTML. Other types leave lastBadHtml unchanged.
        if (type == -3 || type == -1) {
            this.this$0.lastBadHtml = html;
        }
    }

    @Override // com.velnoVel.ShoutcastInfoTask.PlaylistLoadListener
    public final void onInfoLoaded(ShoutcastInfo info) {
        Audio601241.access$2900(this.this$0, this.val$item, info);
    }
}
