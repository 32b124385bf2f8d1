/*
 * Static helpers that read colours, resource ids and the disabled alpha from a context's theme, or
 * wrap a context in another theme.
 */
package com.telsara.music.davido;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    static int getAttrColor(Context context, int attr) {
        // Only one attribute is asked for, so its value sits at index 0; an unset attribute yields
        // 0, which is transparent black.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        // The array goes back to a shared pool, so it must be read before this call.
        values.recycle();
        return color;
    }

    /**
     * The resource id the attribute points to, or 0.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of references is followed to the final resource; an
        // attribute the theme lacks gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour at the theme's disabled alpha.
     */
    static int getInactiveColor(Context context, int activeColor) {
        TypedValue value = new TypedValue();
        // Without the attribute, half alpha is used, so an opaque colour with alpha 255 becomes
        // round(127.5) = 128.
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                ? value.getFloat() : 0.5f;
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor),
                Color.green(activeColor), Color.blue(activeColor));
    }
}
