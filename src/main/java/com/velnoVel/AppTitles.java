package com.velnoVel;

import android.content.Context;

/**
 * The app title that the screens put in their share text. The app has one title, its
 * application label, at index 0.
 */
public final class AppTitles
{
    private AppTitles() {}

    /** The index of the title to share. */
    public static int getDefaultIndex(Context context)
    {
        return 0;
    }

    /** The title at the given index: the application label. */
    public static String getTitle(Context context, int index)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
