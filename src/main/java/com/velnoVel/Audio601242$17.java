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
                public final void onTrackInfoReceived(TrackInfo info) {
                        // Dialog 3 and the loading dialog are closed before dialog 2 opens.
                        activity.removeDialog(3);
                        Audio601242.dismissLoadingDialog(activity);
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
                        Audio601242.setTrackInfoRatingBar(activity);
                        activity.showingTrackInfo = true;
                        // Shared audio controls are paused before dialog 2 is shown.
                        Audio601242.pauseSharedAudioControls(activity);
                        activity.showDialog(2);
                }
        }
