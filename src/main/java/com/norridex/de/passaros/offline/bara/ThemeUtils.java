package com.norridex.de.passaros.offline.bara;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource (style) an attribute of the theme refers to; 0 when it has none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour an attribute of the theme holds; 0 when it has none. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }

    /** The primary and secondary text colours of a style (0 where it sets none). */
    public static int[] resolveThemeValue(Context context, int styleResId) {
        TypedArray a = context.obtainStyledAttributes(styleResId,
                new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        int[] colors = {a.getColor(0, 0), a.getColor(1, 0)};
        a.recycle();
        return colors;
    }

    public static int toColor(int[] themeValue) {
        return themeValue[0];
    }

    /** The style's secondary colour, else the given colour at 70% opacity. */
    public static int toSecondaryColor(int[] themeValue, int color) {
        return themeValue[1] != 0 ? themeValue[1] : (color & 0x00ffffff) | 0xb3000000;
    }
}
