package com.velnoVel;

/**
 * One entry of the download cache: where the downloaded copy of a remote track is kept, whether
 * that copy is usable, the track's cache/playback status and its saved playback position.
 */
public class CacheItem
{
    /** Status of a cached track, sent by name in AudioCacheService's STATUS_CHANGE broadcast. */
    public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    public CacheStatus status = CacheStatus.NONE;
    /** The downloaded file is present and usable. */
    public boolean valid;
    /** Absolute path of the downloaded file, "" while none was chosen. */
    public String filePath = "";
    /** Saved playback position. */
    public int progress;

    /** An entry for a track the cache does not know. */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
