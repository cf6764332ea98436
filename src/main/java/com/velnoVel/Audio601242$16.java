package com.velnoVel;

        final class Audio601242$16
        implements TrackInfoCallback
        {
                Audio601242$16(Audio601242 activity, AudioItem item) {
                        this.activity = activity;
                        this.item = item;
                }
                final Audio601242 activity;
                final AudioItem item;

                @Override
                public final void onTrackInfo(TrackInfo download) {
                        // Passes the track info and the item on to showTrackInfo.
                        activity.showTrackInfo(item, download);
                }

                @Override
                public final void onError(String html, int errorId) {
                        // Only error ids -3 and -1 keep the stream URL. Every other error is
                        // ignored here.
                        if(errorId == -3 || errorId == -1) {
                                activity.lastBadHtml = html;
                        }
                }
        }
