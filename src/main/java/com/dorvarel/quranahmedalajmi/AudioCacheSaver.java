/*
 * Writes one registered cache map to disk on the IntentService worker thread. The map must already
 * be registered in AudioCacheService under FILENAME; if it is not, nothing is written and the
 * result is ERROR. The service goes foreground with a sync notification from creation, then
 * reports by local broadcast.
 */
package com.dorvarel.quranahmedalajmi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's files and
 * broadcasts SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheUpdater's 3 and AudioService's 4, so the services' notifications do
     * not replace one another.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The short notification that the saver and the updater show while they write.
     */
    static Notification buildNotification(Context context) {
        // Posted on the audio_cache channel. AudioCacheUpdater uses the same builder.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes foreground in onCreate, before any intent is handled.
        startForeground(NOTIFICATION_ID, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Starts as ERROR and becomes SAVED only when a map was found and written without an
        // IOException.
        String event = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                event = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent bcast = new Intent("com.dorvarel.quranahmedalajmi.AudioCacheSaver.broadcast." + event);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.dorvarel.quranahmedalajmi.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
    }
}
