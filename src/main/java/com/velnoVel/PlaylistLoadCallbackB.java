package com.velnoVel;

final class PlaylistLoadCallbackB implements TrackInfoCallback
{
    PlaylistLoadCallbackB(Audio601240 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        audio.loadTrackInfo(item, result);
    }

    @Override
    public final void onError(String htmlSource, int errorCode)
    {
        // Only codes -3 and -1 store the stream URL on lastFailedHtml; any other code leaves the
        // previous value.
        if (errorCode == -3 || errorCode == -1)
            audio.lastFailedHtml = htmlSource;
    }

    private final Audio601240 audio;
    private final AudioItem item;
}
