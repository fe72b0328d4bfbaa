/*
 * Reads colours and resource ids from a context's theme. Both text-colour helpers share one lookup
 * of android:textColorPrimary as a ColorStateList. They derive the normal and the disabled colour
 * from it, and the disabled colour falls back to halved alpha when the theme has no distinct one.
 */
package com.caldarix.syakir.hosting_web;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour that the context's theme gives attr, or 0 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        // The TypedArray is recycled in the finally block, so it goes back to the pool even if
        // getColor throws on a value that is not a colour.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The resource (such as a style) that the context's theme names for attr, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to their final value, so an attribute that points at
        // another attribute still yields the resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }

        return 0;
    }

    public static Context createThemedContext(Context context, int themeId) {
        // Returns a new wrapper on every call, and inflating with it applies themeId without
        // changing the theme of context itself.
        return new ContextThemeWrapper(context, themeId);
    }

    /** The default colour of the context's android:textColorPrimary; black without one. */
    public static int getTextColor(Context context) {
        ColorStateList colors = getPrimaryTextColors(context);
        return colors != null ? colors.getDefaultColor() : Color.BLACK;
    }

    /**
     * The disabled colour of the context's android:textColorPrimary, or color at half its alpha
     * when that list has no separate disabled colour.
     */
    public static int getDisabledTextColor(Context context, int color) {
        ColorStateList colors = getPrimaryTextColors(context);
        if (colors != null && colors.isStateful()) {
            // A state set without state_enabled is the disabled state.
            int disabled = colors.getColorForState(new int[0], colors.getDefaultColor());
            // If the empty-state lookup returns the default colour, the list has no disabled entry
            // of its own, so the alpha fallback below is used.
            if (disabled != colors.getDefaultColor()) {
                return disabled;
            }
        }

        // Keeps the RGB bits and halves the alpha, so 0xFF202020 becomes 0x7F202020 because 255 /
        // 2 = 127.
        return (color & 0x00FFFFFF) | ((Color.alpha(color) / 2) << 24);
    }

    private static ColorStateList getPrimaryTextColors(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            return values.getColorStateList(0);
        } finally {
            values.recycle();
        }
    }
}
