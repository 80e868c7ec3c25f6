/*
 * Records one finished download in a cache file that may or may not be loaded. It uses the map
 * registered in AudioCacheService when there is one. Otherwise it loads the file, or starts an
 * empty map when the file does not exist. It then sets the path, the flag and DOWNLOADED, and
 * saves the whole map back. The broadcast carries every extra of the request, so the receiver
 * knows which key and file it concerns.
 */
package com.dorvarel.quranahmedalajmi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the active one, and broadcasts SAVED or ERROR with all the start intent's extras.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is ignored, with no broadcast.
        if (intent == null || !"com.dorvarel.quranahmedalajmi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.KEY");
        String event = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the first recorded download creates it.
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // Each setter trims on its own. With the map at capacity, setPath on a new key already
            // evicts the oldest entry, and the new key stays because it is appended last.
            map.setPath(key, intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.PATH"));
            map.setFlagged(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // A registered map is changed in place, so holders of that map see the download as
            // well as the file.
            map.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        Intent bcast = new Intent("com.dorvarel.quranahmedalajmi.AudioCacheUpdater.broadcast." + event);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras, such as KEY, PATH and AUDIO_CACHE_FILENAME, into the
        // broadcast.
        bcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
    }
}
