package com.velnoVel;

import android.os.Environment;

/**
 * Settings of the download cache. There is no settings screen: downloaded files are kept and
 * queued downloads are resumed.
 */
public final class CacheSettings
{
    private CacheSettings() {}

    /** Downloads and deletes need external storage mounted read-write. */
    public static boolean isStorageWritable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded files are kept; when false every downloaded entry would be marked invalid. */
    public static boolean isCacheEnabled()
    {
        return true;
    }

    /** Entries left QUEUED are downloaded by the screens' cache sync task. */
    public static boolean isAutoDownloadEnabled()
    {
        return true;
    }
}
