package com.velnoVel;

import android.content.Context;

/**
 * The user's podcast playback settings. The app has no settings screen, so each one is its
 * default.
 */
public final class PodcastPreferences
{
    private PodcastPreferences() {}

    /** How tracks are played: streamed. */
    public static PlaybackType getPlaybackType(Context context)
    {
        return PlaybackType.STREAM;
    }
}
