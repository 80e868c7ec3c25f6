/*
 * Loads a saved cache map on the IntentService worker thread and registers it in AudioCacheService
 * under its file name. It reports the outcome in a local broadcast whose action ends in the event
 * name. The MERGE_AND_DELETE flag is not acted on here; it is only echoed back, so the receiver
 * decides what to do with the loaded map.
 */
package com.dorvarel.quranahmedalajmi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map stored under FILENAME, registers it with AudioCacheService.putCache and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // A null intent does nothing and sends no broadcast.
            return;
        }
        String filename = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FILENAME");
        String event;
        try {
            // putCache runs only when load succeeds, so a failed load leaves any map already
            // registered untouched.
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
            event = "LOADED";
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        Intent bcast = new Intent("com.dorvarel.quranahmedalajmi.AudioCacheLoader.broadcast." + event);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.dorvarel.quranahmedalajmi.extra.FILENAME", filename);
        bcast.putExtra("com.dorvarel.quranahmedalajmi.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.dorvarel.quranahmedalajmi.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
    }
}
