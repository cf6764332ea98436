package com.velnoVel;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build does not include: it loads no ads and leaves the
 * ad slot empty.
 */
public final class AdHelper
{
    private AdHelper() {}

    /** Would load an ad into the slot; the slot stays empty. */
    public static void loadAd(Activity activity, LinearLayout adLayout)
    {
    }

    /** Would refresh the ads shown; there are none. */
    public static void refreshAds()
    {
    }
}
