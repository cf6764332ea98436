/*
 * Shows the Audio601242 track-info dialog from the playlist item alone. Run closes the progress
 * dialog and drops the pending lookup. It takes the title and description from the item and opens
 * the info dialog with artist, album, year and Shoutcast text empty.
 */
package com.velnoVel;

        final class TrackFallbackTaskD
        implements Runnable
        {
                TrackFallbackTaskD(Audio601242 activity, AudioItem item) {
                        this.activity = activity;
                        this.item = item;
                }
                final Audio601242 activity;
                final AudioItem item;

                @Override
                public final void run() {
                        activity.removeDialog(Audio601242.TRACK_INFO_PROGRESS_DIALOG);
                        // Neither the task nor the item stays pending once the dialog is open.
                        activity.trackInfoTask = null; activity.pendingTrackItem = null;
                        activity.trackInfoTitle = item.title;
                        activity.trackInfoArtist = "";
                        activity.trackInfoAlbum = "";
                        activity.trackInfoYear = "";
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = item.description;
                        // Each showing starts scrolled to the top.
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(Audio601242.TRACK_INFO_DIALOG);
                }
        }
