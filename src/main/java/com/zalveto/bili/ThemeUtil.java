package com.zalveto.bili;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads resources and colors from a context's theme.
 */
public final class ThemeUtil {
    private ThemeUtil() {
    }

    /**
     * The resource that a theme attribute points to, for example a style; 0 when the theme does
     * not set it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /**
     * The context with the given theme laid over its own.
     */
    public static ContextThemeWrapper wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The color of a theme attribute (a color state list gives its default color); 0 when unset.
     */
    public static int getAttrColor(Context context, int attr) {
        return getAttrColor(context, attr, 0);
    }

    /**
     * The theme's primary text color.
     */
    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text color, used for controls that are off; when the theme has none,
     * the active color at half its alpha.
     */
    public static int getInactiveColor(Context context, int activeColor) {
        int halfAlpha = Color.argb(Color.alpha(activeColor) / 2,
                Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
        return getAttrColor(context, android.R.attr.textColorSecondary, halfAlpha);
    }

    private static int getAttrColor(Context context, int attr, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, defaultColor);
        values.recycle();
        return color;
    }
}
