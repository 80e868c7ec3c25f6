/*
 * Keeps the application context set by init and uses it to pick the download cache folder. init
 * must run before getCacheDirectory is called.
 */
package com.dorvarel.quranahmedalajmi;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the download cache keeps its files: the app's podcast folder on external storage.
 */
public final class StorageUtil {

    private static Context context;

    private StorageUtil() {
    }

    static void init(Context context) {
        // Keeps the application context, so the static field never holds on to an activity.
        StorageUtil.context = context.getApplicationContext();
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Falls back to the app's cache folder while external storage is missing.
     */
    static String getCacheDirectory() {
        // getExternalFilesDir returns null while shared storage is unavailable, which triggers the
        // fallback.
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        return (directory != null ? directory : context.getCacheDir()).getPath();
    }
}
