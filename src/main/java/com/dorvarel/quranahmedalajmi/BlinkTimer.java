/*
 * Repeats a task on the main looper every half second: start() runs it at once, and each tick runs
 * the task and then posts itself again until stop() removes it.
 */
package com.dorvarel.quranahmedalajmi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start() and stop().
 */
final class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        // Removing any pending tick first means a second start() restarts the chain instead of
        // running two chains side by side.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
