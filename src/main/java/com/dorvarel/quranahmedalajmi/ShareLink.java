/*
 * Gives the default colour and text used for sharing, taken from the current theme and the app
 * name.
 */
package com.dorvarel.quranahmedalajmi;

import android.content.Context;

/**
 * What a share says when nothing plays: the app's name.
 */
final class ShareLink {

    private ShareLink() {
    }

    /**
     * The theme's primary colour.
     */
    static int defaultColor(Context context) {
        // Passing theme 0 makes ThemeColors read the context's own theme.
        return ThemeColors.getPrimaryColor(context, 0);
    }

    /**
     * The colour does not change the text.
     */
    static String text(Context context, int color) {
        return context.getString(R.string.app_name);
    }
}
