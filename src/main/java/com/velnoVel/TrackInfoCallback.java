package com.velnoVel;

/**
 * Receives what a TrackInfoTask found. Both calls come on the main thread, and none after the
 * task was cancelled.
 */
interface TrackInfoCallback
{
    /**
     * The result, once per run: TrackInfo.empty() when nothing could be had.
     */
    void onTrackInfo(TrackInfo info);

    /**
     * A failure, reported just before onTrackInfo(TrackInfo.empty()): the address that was asked
     * and a code (ShoutcastInfoTask.NOT_7HTML or NO_ANSWER).
     */
    default void onError(String url, int code)
    {
    }
}
