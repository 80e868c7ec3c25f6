/*
 * Looks up colours and resources through theme attributes with TypedValue. It also derives a
 * contrasting colour and an in-between colour from a background with plain arithmetic.
 */
package com.dorvarel.quranahmedalajmi;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours read from the app's themes, for the player controls.
 */
final class ThemeColors {

    private ThemeColors() {
    }

    /**
     * The resource a theme attribute points at, such as the toolbar's theme; 0 when unset.
     */
    static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute follows references here, and resourceId is 0 when the attribute holds
        // an inline value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context createThemedContext(Context context, int themeResId) {
        // The wrapper layers themeResId over the context's theme for attribute lookups.
        return new ContextThemeWrapper(context, themeResId);
    }

    private static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            // An attribute the theme does not define resolves to black.
            return Color.BLACK;
        }
        // A reference to a colour resource, which may be a state list, uses that resource's
        // default colour. An inline colour is taken from data as it is.
        return value.resourceId != 0 ? context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor() : value.data;
    }

    static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * Theme 0 is the context's own.
     */
    static int getPrimaryColor(Context context, int themeResId) {
        return resolveColor(themeResId != 0 ? createThemedContext(context, themeResId) : context, R.attr.colorPrimary);
    }

    /**
     * White on a dark colour, black on a light one.
     */
    static int getAccentColor(int background) {
        // The weights add up to 1, so luminance runs from 0 to 1. Pure red (255, 0, 0) gives 0.299
        // and gets white. Yellow (255, 255, 0) gives 0.886 and gets black.
        double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background) + 0.114 * Color.blue(background)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }

    /**
     * The accent halfway towards the background, for less prominent text.
     */
    static int getSecondaryColor(int background, int accent) {
        // Averages each channel with integer division: black with white gives 127 gray. Color.rgb
        // makes the result opaque.
        return Color.rgb((Color.red(background) + Color.red(accent)) / 2, (Color.green(background) + Color.green(accent)) / 2,
                (Color.blue(background) + Color.blue(accent)) / 2);
    }
}
