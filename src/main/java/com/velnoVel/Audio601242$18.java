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
                        Audio601242.dismissLoadingDialog(activity);
                        // Shared controls are paused before any fields are set or dialog 2
                        // appears.
                        Audio601242.pauseSharedAudioControls(activity);
                        activity.trackInfoTitle = item.title;
                        activity.trackInfoArtist = "";
                        activity.trackInfoAlbum = "";
                        activity.trackInfoYear = "";
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = item.description;
                        Audio601242.setTrackInfoRatingBar(activity);
                        activity.showingTrackInfo = true;
                        activity.showDialog(2);
                }
        }
