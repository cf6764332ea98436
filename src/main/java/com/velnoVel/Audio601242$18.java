package com.velnoVel;

        final class Audio601242$18
        implements Runnable
        {
                Audio601242$18(Audio601242 activity, AudioItem item) {
                        this.activity = activity;
                        this.item = item;
                }
                final Audio601242 activity;
                final AudioItem item;

                @Override
                public final void run() {
                        activity.removeDialog(3);
                        activity.trackInfoTask = null; activity.pendingTrackItem = null;
                        activity.trackInfoTitle = item.title;
                        activity.trackInfoArtist = "";
                        activity.trackInfoAlbum = "";
                        activity.trackInfoYear = "";
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = item.description;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(2);
                }
        }
