/*
 * Holds an activity and an intent until run(), so starting the screen can be handed to anything
 * that accepts a Runnable.
 */
package com.dorvarel.quranahmedalajmi;

import android.app.Activity;
import android.content.Intent;

/**
 * What follows an interstitial ad: starting the screen the user asked for.
 */
final class InterstitialAction implements Runnable {

    private final Activity activity;
    private final Intent intent;

    InterstitialAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
