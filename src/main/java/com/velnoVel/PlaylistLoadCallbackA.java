package com.velnoVel;

final class PlaylistLoadCallbackA implements TrackInfoCallback
{
    PlaylistLoadCallbackA(Audio600338 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        audio.fetchTrackInfo(item, result);
    }

    @Override
    public final void onError(String htmlSource, int errorCode)
    {
        // Only codes -3 and -1 store the stream URL on lastBadHtml; any other code leaves the
        // previous value.
        if (errorCode == -3 || errorCode == -1)
            audio.lastBadHtml = htmlSource;
    }

    private final Audio600338 audio;
    private final AudioItem item;
}
