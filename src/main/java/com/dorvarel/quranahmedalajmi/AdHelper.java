/*
 * Keeps the ad calls that the screens make. Loading and resetting do nothing, and an interstitial
 * request runs its action straight away on the caller's thread.
 */
package com.dorvarel.quranahmedalajmi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: it shows no ads. An interstitial
 * request runs its action at once.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void reset() {
    }

    static void showInterstitial(Activity activity, InterstitialAction action) {
        action.run();
    }
}
