/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the audio item, an
 * optional asset folder and a ringtone type from prefixed extras. It copies the audio from an app
 * asset, a remote URL or a local file into the matching public folder. It then registers the copy
 * with the media store, flagged for that type, and makes it the system default. The outcome goes
 * out only as a local broadcast, so only receivers inside this app hear it.
 */
package com.dorvarel.quranahmedalajmi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder and makes it the
 * default sound of that kind (RINGTONE_TYPE is a RingtoneManager type), then broadcasts
 * RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix shared by the extra names and the broadcast actions. Senders and receivers must build
     * the same strings.
     */
    private static final String PREFIX = "com.dorvarel.quranahmedalajmi.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // With a null intent the method returns without sending any broadcast.
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type is treated as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Any type other than notification or alarm is copied into the Ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file takes the last path segment of the item's uri, so an earlier copy with the
            // same name is overwritten.
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.uri).getLastPathSegment());
            target.getParentFile().mkdirs();
            // Assets are opened under the folder when one is given: folder "audio" and uri "a.mp3"
            // open "audio/a.mp3". Remote items are read from their URL, and anything else from a
            // local path.
            try (InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : target.getName());
            // Exactly one of the three flags is true, matching the folder chosen above.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text "null", so the ERROR extra is
            // never null.
            result = new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "ERROR", String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
