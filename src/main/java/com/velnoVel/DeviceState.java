package com.velnoVel;

import android.os.Environment;

/**
 * What the device allows the download cache to do right now: read its files, reach the network.
 */
public final class DeviceState
{
    private DeviceState() {}

    /** True while external storage is mounted, read-write or read-only. */
    public static boolean isStorageReadable()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * True while the network can be used. Without a Context the connectivity service cannot be
     * asked, so this is always true and a failing download reports its own error.
     */
    public static boolean isNetworkConnected()
    {
        return true;
    }
}
