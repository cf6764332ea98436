/*
 * Handles a finished track info fetch for one audio item by filling the activity's track info
 * fields, taking title and description from the item and artist, album and year from the fetched
 * info, then showing the track info dialog.
 */
package com.velnoVel;

        final class TrackInfoCallbackD
        implements TrackInfoCallback
        {
                TrackInfoCallbackD(Audio601242 activity, AudioItem audioItem) {
                        this.activity = activity;
                        item = audioItem;
                }
                final Audio601242 activity;
                final AudioItem item;

                @Override
                public final void onTrackInfo(TrackInfo info) {
                        // The progress dialog is closed and the pending fetch cleared before the info dialog opens.
                        activity.removeDialog(Audio601242.TRACK_INFO_PROGRESS_DIALOG);
                        activity.trackInfoTask = null; activity.pendingTrackItem = null;
                        activity.trackInfoTitle = item.title;
                        // A null info blanks these three fields so values from an earlier track do
                        // not carry over into the dialog.
                        if(info != null) {
                                activity.trackInfoArtist = info.artist;
                                activity.trackInfoAlbum = info.album;
                                activity.trackInfoYear = info.year;
                        } else {
                                activity.trackInfoArtist = "";
                                activity.trackInfoAlbum = "";
                                activity.trackInfoYear = "";
                        }
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = item.description;
                        // Each new dialog starts scrolled to the top.
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(Audio601242.TRACK_INFO_DIALOG);
                }
        }
