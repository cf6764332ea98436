package com.velnoVel;

/**
 * Opens the same dialog as TrackInfoCallbackA does with null info: only the item's title and
 * description are filled, and every other field is blank.
 */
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
        audio.removeDialog(3);
        audio.metadataTask = null; audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    private final Audio600338 audio;
    private final AudioItem item;
}
