package com.velnoVel;

        final class ShoutcastInfoCallbackD
        implements TrackInfoCallback
        {
                ShoutcastInfoCallbackD(Audio601242 activity, AudioItem item) {
                        this.activity = activity;
                        this.item = item;
                }
                final Audio601242 activity;
                final AudioItem item;

                @Override
                public final void onTrackInfo(TrackInfo info) {
                        // Passes the track info and the item on to showTrackInfo.
                        activity.showTrackInfo(item, info);
                }

                @Override
                public final void onError(String url, int errorId) {
                        // Only NO_ANSWER and NOT_7HTML keep the stream URL. Every other error is
                        // ignored here.
                        if(errorId == ShoutcastInfoTask.NO_ANSWER || errorId == ShoutcastInfoTask.NOT_7HTML) {
                                activity.lastBadHtml = url;
                        }
                }
        }
