/*
 * Looks up a screen's name by its position in the activity_000_classes string array, reading the
 * array from resources on every call.
 */
package com.dorvarel.quranahmedalajmi;

import android.content.Context;

/**
 * The names of the app's screens, as listed in activity_000_classes.
 */
final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * "" for an index the list does not have.
     */
    static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        // Example: with three names, index 3 or -1 falls outside the array and gives the empty
        // string.
        return index >= 0 && index < names.length ? names[index] : "";
    }
}
