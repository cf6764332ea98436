package com.velnoVel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its texts, its address (an asset file name or an http URL) and its
 * kind. Parcelable, so it travels in Bundles and Intents.
 */
public class AudioItem implements Parcelable
{
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String url;
    public PlaybackType type;

    private static final AudioItem EMPTY = new AudioItem(null, "", "", PlaybackType.STREAM);

    public AudioItem(String url, String title, String description, PlaybackType type)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * "No current item": it has no address, so it matches no track.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /**
     * True when both are the same track (same address); false when either is null.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b)
    {
        return (a != null) && (b != null) && (a.url != null) && a.url.equals(b.url);
    }

    public boolean matches(AudioItem other)
    {
        return isSameTrack(this, other);
    }

    /**
     * A file bundled in the playlist's asset folder.
     */
    public boolean isAsset()
    {
        return type == PlaybackType.ASSET;
    }

    /**
     * A remote file that the cache can download.
     */
    public boolean isDownloadable()
    {
        return type == PlaybackType.REMOTE;
    }

    /**
     * Tracks on the network have an address worth sharing.
     */
    public boolean shouldShowUrl()
    {
        return type == PlaybackType.REMOTE || type == PlaybackType.LIVE;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), PlaybackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
