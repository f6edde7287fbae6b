package com.welronor.com;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme and screen values for the app's views.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour that a theme attribute of the context's theme names, or 0 when it names none.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * The resource (such as a style) that a theme attribute names, or 0 when it names none.
     */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context with the given style laid over its theme.
     */
    public static Context createThemedContext(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    /**
     * The context's primary text colour.
     */
    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The context's secondary text colour, for inactive controls; the given primary colour when
     * the theme has none.
     */
    public static int getSecondaryTextColor(Context context, int primaryColor) {
        int color = getAttrColor(context, android.R.attr.textColorSecondary);
        return color != 0 ? color : primaryColor;
    }

    /**
     * Whether grids widen their column count with the screen (R.bool.adaptive_columns).
     */
    public static boolean hasAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * The display's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
