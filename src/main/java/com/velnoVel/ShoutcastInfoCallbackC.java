/*
 * Routes one ShoutcastInfoTask run to the Audio601241 screen: a result goes to showTrackInfo
 * together with the item it was asked for, and a failed address can be kept in lastBadHtml.
 */
package com.velnoVel;

final class ShoutcastInfoCallbackC implements TrackInfoCallback {
    final Audio601241 activity;
    final AudioItem item;

    ShoutcastInfoCallbackC(Audio601241 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onError(String url, int type) {
        // Only NO_ANSWER and NOT_7HTML store the stream URL. Other types leave lastBadHtml unchanged.
        if (type == ShoutcastInfoTask.NO_ANSWER || type == ShoutcastInfoTask.NOT_7HTML) {
            this.activity.lastBadHtml = url;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }
}
