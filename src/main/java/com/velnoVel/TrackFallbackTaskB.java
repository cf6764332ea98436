/*
 * Fallback used when no metadata is available: closes the busy dialog and clears the pending task
 * and item. It then fills the track-info fields from the item alone, blanking artist, album, year
 * and Shoutcast text. Finally it resets the scroll and opens the info dialog.
 */
package com.velnoVel;

final class TrackFallbackTaskB implements Runnable
{
    TrackFallbackTaskB(Audio601240 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fallback scenario: get infos from item object only.
        audio.removeDialog(Audio601240.BUSY_DIALOG_ID);
        audio.pendingTask = null; audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio601240.INFO_DIALOG_ID);
    }

    private final Audio601240 audio;
    private final AudioItem item;
}
