package com.velnoVel;

/**
 * What the track-info dialog shows beyond the playlist's own title and description: a live
 * stream's figures from its server's 7.html page, or a file's tags.
 */
public class TrackInfo
{
    private static final TrackInfo EMPTY = new TrackInfo();

    /** 7.html's figures in its order; streamStatus is non-zero while a source is on air. */
    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbps. */
    public int bitrate;

    /** The song title: the stream's current song, or the file's title tag; never null. */
    String description = "";

    /** A file's tags; null when the file has none. */
    public String artist;
    public String album;
    public String year;

    /**
     * The one "nothing found" result; the screens compare it by reference.
     */
    public static TrackInfo empty()
    {
        return EMPTY;
    }

    /**
     * The song title, "" when there is none.
     */
    public String getDescription()
    {
        return description;
    }
}
