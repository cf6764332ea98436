package com.velnoVel;

/**
 * The kind of a track (AudioItem.type), and the player's preference STREAM.
 * ASSET, REMOTE and LIVE are the track types "asset", "remote" and "live" of the
 * AudioNNNNNN_track_types arrays.
 */
public enum PlaybackType
{
    STREAM, ASSET, REMOTE, LIVE;

    /**
     * A live stream: never downloaded, never a ringtone, its info comes from the stream server.
     */
    public boolean isLive()
    {
        return this == LIVE;
    }
}
