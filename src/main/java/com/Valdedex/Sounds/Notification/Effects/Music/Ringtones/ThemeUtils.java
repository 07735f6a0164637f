package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from theme attributes, so the player controls follow the toolbar
 * theme instead of fixed colours.
 */
public final class ThemeUtils {

    /**
     * The colour an attribute has in the context's theme, 0 when the theme does not set it.
     */
    public static int getColorAttr(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /**
     * The theme or style an attribute points at, 0 when the theme does not set it.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int themeResId = values.getResourceId(0, 0);
        values.recycle();
        return themeResId;
    }

    /**
     * colorPrimary as a view styled with that theme sees it: the theme is laid over the context's
     * own, as the toolbar's android:theme is, so an overlay without colorPrimary gives the app's.
     */
    public static int getPrimaryColor(Context context, int themeResId) {
        return getColorAttr(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
    }

    /**
     * Black on light colours and white on dark ones, by the colour's perceived brightness.
     */
    public static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The accent blended halfway toward the primary colour, channel by channel, so inactive
     * icons stay visible on the toolbar colour but read weaker than the active accent.
     */
    public static int getSecondaryColor(int primaryColor, int accentColor) {
        int blended = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int primaryChannel = (primaryColor >>> shift) & 0xFF;
            int accentChannel = (accentColor >>> shift) & 0xFF;
            blended |= ((primaryChannel + accentChannel) / 2) << shift;
        }
        return blended;
    }
}
