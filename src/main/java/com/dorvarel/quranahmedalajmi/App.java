/*
 * Runs once per process, before any screen or service. It hands the application context to
 * NetworkUtil and StorageUtil, whose static methods rely on it.
 */
package com.dorvarel.quranahmedalajmi;

import android.app.Application;

/**
 * Gives the static network and storage helpers the application context, which their callers do
 * not pass.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtil.init(this);
        StorageUtil.init(this);
    }
}
