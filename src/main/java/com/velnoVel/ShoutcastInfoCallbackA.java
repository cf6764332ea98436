package com.velnoVel;

final class ShoutcastInfoCallbackA implements TrackInfoCallback
{
    ShoutcastInfoCallbackA(Audio600338 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only NO_ANSWER and NOT_7HTML store the stream URL on lastBadHtml; any other code leaves the
        // previous value.
        if (errorCode == ShoutcastInfoTask.NO_ANSWER || errorCode == ShoutcastInfoTask.NOT_7HTML)
            audio.lastBadHtml = url;
    }

    private final Audio600338 audio;
    private final AudioItem item;
}
