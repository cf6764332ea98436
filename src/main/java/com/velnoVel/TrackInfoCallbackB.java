/*
 * Handles a finished metadata fetch: closes the busy dialog, clears the pending task and item,
 * fills the track-info fields and opens the info dialog with the scroll reset to the top.
 */
package com.velnoVel;

final class TrackInfoCallbackB implements TrackInfoCallback
{
    TrackInfoCallbackB(Audio601240 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Fetch info from metadata or item.
        audio.removeDialog(Audio601240.BUSY_DIALOG_ID);
        audio.pendingTask = null; audio.pendingItem = null;
        audio.trackInfoTitle = item.title;

        // A null info still opens the dialog, with artist, album and year blanked; title and
        // description always come from the item, and the Shoutcast text is always blank.
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;

        // Set before showDialog, so the flag is already true when the dialog is built.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio601240.INFO_DIALOG_ID);
    }

    private final Audio601240 audio;
    private final AudioItem item;
}
