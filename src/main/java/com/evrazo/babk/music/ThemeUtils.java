package com.evrazo.babk.music;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Each helper asks for one attribute alone, so its value sits at index 0 of the TypedArray.
 */
public class ThemeUtils {

    // the resource an attribute of the context's theme points at, or 0
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        // The array goes back to its pool here and must not be read after this.
        a.recycle();
        return resId;
    }

    // a theme made of the given style alone
    public static Resources.Theme getTheme(Context context, int resId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(resId, true);
        return theme;
    }

    public static int getTextColor(Resources.Theme theme) {
        // Black when the theme sets no primary text colour.
        return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    public static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    // the colour an attribute of the context's theme gives, or 0
    public static int getAttrColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        // The fallback applies when the attribute is unset or holds no colour.
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
