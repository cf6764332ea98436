/*
 * Handles a finished metadata fetch: closes the fetch dialog, clears the pending task and item,
 * fills the track-info fields and opens the info dialog with the scroll reset to the top.
 */
package com.velnoVel;

final class TrackInfoCallbackA implements TrackInfoCallback
{
    TrackInfoCallbackA(Audio600338 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Fetch info from metadata or item.
        audio.removeDialog(Audio600338.DIALOG_FETCH_TRACK_INFO);
        audio.metadataTask = null; audio.pendingTrackItem = null;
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

        // Set before showDialog(DIALOG_TRACK_INFO), so the flag is already true when the dialog is built.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio600338.DIALOG_TRACK_INFO);
    }

    private final Audio600338 audio;
    private final AudioItem item;
}
