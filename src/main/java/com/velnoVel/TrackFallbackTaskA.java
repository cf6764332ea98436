/*
 * Fallback used when no metadata is available: closes the fetch dialog and clears the pending task
 * and item. It then fills the track-info fields from the item alone, blanking artist, album, year
 * and Shoutcast text. Finally it resets the scroll and opens the info dialog.
 */
package com.velnoVel;

final class TrackFallbackTaskA implements Runnable
{
    TrackFallbackTaskA(Audio600338 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fallback scenario: get infos from item object only.
        audio.removeDialog(Audio600338.DIALOG_FETCH_TRACK_INFO);
        audio.metadataTask = null; audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio600338.DIALOG_TRACK_INFO);
    }

    private final Audio600338 audio;
    private final AudioItem item;
}
