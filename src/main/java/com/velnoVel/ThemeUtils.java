package com.velnoVel;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colours of the music controls, taken from the theme: the toolbar theme's background, the colour
 * that stands out on it (active) and a blend of the two (inactive).
 */
public final class ThemeUtils
{
    private ThemeUtils() {}

    /** The resource id a theme attribute points to, or 0 when the theme does not set it. */
    public static int getAttributeResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The background colour (android:colorBackground) of a style, or 0 when it sets none. */
    public static int getThemeBackground(Context context, int styleResId)
    {
        TypedArray a = context.obtainStyledAttributes(styleResId, new int[] { android.R.attr.colorBackground });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** White at 87 % on a dark background, black at 87 % on a light one. */
    public static int getContrastColor(int background)
    {
        return ColorUtils.calculateLuminance(background | 0xFF000000) > 0.5 ? 0xDE000000 : 0xDFFFFFFF;
    }

    /** The colour half way between the two. */
    public static int blendColors(int color1, int color2)
    {
        return ColorUtils.blendARGB(color1, color2, 0.5f);
    }

    /** The colour a theme attribute gives, or 0 when the theme does not set it. */
    public static int getAttributeColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }
}
