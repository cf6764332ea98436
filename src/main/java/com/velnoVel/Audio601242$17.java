package com.velnoVel;

        final class Audio601242$17
        implements TrackInfoCallback
        {
                Audio601242$17(Audio601242 activity, AudioItem audioItem) {
                        this.activity = activity;
                        item = audioItem;
                }
                final Audio601242 activity;
                final AudioItem item;

                @Override
                public final void onTrackInfo(TrackInfo info) {
                        // Dialog 3 is closed and the pending fetch cleared before dialog 2 opens.
                        activity.removeDialog(3);
                        activity.trackInfoTask = null; activity.pendingTrackItem = null;
                        activity.trackInfoTitle = item.title;
                        // With no track info, artist, album and year are blank, so the dialog
                        // shows only title and description.
                        if(info != null) {
                                activity.trackInfoArtist = info.artist;
                                activity.trackInfoAlbum = info.album;
                                activity.trackInfoYear = info.year;
                        } else {
                                activity.trackInfoArtist = "";
                                activity.trackInfoAlbum = "";
                                activity.trackInfoYear = "";
                        }
                        // Always cleared on this path.
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = item.description;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(2);
                }
        }
