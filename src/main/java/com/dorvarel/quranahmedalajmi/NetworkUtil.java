/*
 * Answers connectivity questions from the active network's NetworkInfo. init must be called before
 * any query, since every query uses the context it stores.
 */
package com.dorvarel.quranahmedalajmi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network, read from ConnectivityManager.
 */
public final class NetworkUtil {

    /**
     * Stores the application context, so the static field does not keep an activity alive.
     */
    private static Context context;

    private NetworkUtil() {
    }

    static void init(Context context) {
        NetworkUtil.context = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and no active network both read as offline.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isOnline() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = getActiveNetwork();
        // A connected mobile or other non-Wi-Fi network returns false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Queued downloads may start whenever the device is online.
     */
    public static boolean isDownloadAllowed() {
        return isOnline();
    }
}
