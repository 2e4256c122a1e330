/*
 * Static helpers that read attributes from a context's theme: a resource id, a color with a black
 * fallback, and a color scaled by the theme's disabledAlpha; createThemedContext wraps a context
 * in a given theme.
 */
package com.cynelor.laguratihpurwasih;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and resource ids from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id the theme gives attr, or 0 when it gives none.
     */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are not resolved, so a reference attribute keeps TYPE_REFERENCE with the id
        // in data; a literal value such as a raw color gives 0.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    static int getColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, Color.BLACK);
        array.recycle();
        return color;
    }

    static Context createThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * color at the theme's disabled alpha.
     */
    static int getDisabledColor(Context context, int color) {
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = array.getFloat(0, 0.5f);
        array.recycle();
        // Only the alpha is scaled: an opaque 255 at the default 0.5 gives round(127.5) = 128.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
