package com.velnoVel;

final class ShoutcastInfoCallbackB implements TrackInfoCallback
{
    ShoutcastInfoCallbackB(Audio601240 audio, AudioItem item)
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
    public final void onError(String url, int errorCode)
    {
        // Only NO_ANSWER and NOT_7HTML store the stream URL on lastFailedHtml; any other code leaves the
        // previous value.
        if (errorCode == ShoutcastInfoTask.NO_ANSWER || errorCode == ShoutcastInfoTask.NOT_7HTML)
            audio.lastFailedHtml = url;
    }

    private final Audio601240 audio;
    private final AudioItem item;
}
