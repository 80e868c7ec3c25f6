/*
 * Runs a download service that is driven by start intents. A plain intent with a new FROM_URI is
 * queued on one worker thread, and a CANCEL intent marks a key that is queued or running. The
 * worker checks for an existing file, streams the response into the ".part" file with throttled
 * PROGRESS broadcasts, and renames it over the destination. Each outcome is broadcast as
 * DOWNLOADED, CANCELLED or ERROR and then the key leaves the active set. The service stops itself
 * once no key is left.
 */
package com.dorvarel.quranahmedalajmi;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time, through a ".part" file that is renamed when
 * complete. Each step is sent as a local broadcast that carries the start intent's extras.
 */
public class FileDownloader extends Service {

    private static final String ACTION_CANCEL = "com.dorvarel.quranahmedalajmi.FileDownloader.action.CANCEL";
    /**
     * Event names are appended to this, so receivers listen for this prefix followed by
     * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
     */
    private static final String BROADCAST = "com.dorvarel.quranahmedalajmi.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.dorvarel.quranahmedalajmi.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.dorvarel.quranahmedalajmi.extra.TO_PATH";
    /**
     * Smallest gap between PROGRESS broadcasts, so a fast connection does not send one broadcast
     * per 16 KiB buffer.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * A single thread, so downloads run one after another in the order they were started.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Keys queued or downloading, and those of them asked to cancel. */
    private final Set<String> active = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service offers no binding interface; it is used through start
        // intents.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            // A cancel for a key that is not active is dropped, so it cannot cancel a later
            // download of the same uri.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                if (active.contains(from)) {
                    cancelled.add(from);
                }
            } else if (from != null && active.add(from)) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        download(intent);
                        // The emptiness check is posted to the main thread. That way it runs after
                        // download() has removed the key, and on the thread that handles
                        // onStartCommand, so it sees any start that queued a new key in the
                        // meantime.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (active.isEmpty()) {
                                    stopSelf();
                                }
                            }
                        });
                    }
                });
            }
        }
        // Stops at once when this intent left nothing active, for example a null intent or a
        // cancel while nothing is downloading.
        if (active.isEmpty()) {
            stopSelf();
        }
        // NOT_STICKY means that if the process is killed, the system does not restart the service
        // with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops downloads still waiting in the queue and interrupts the worker thread.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void download(Intent intent) {
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        // TO_PATH must be present: new File(null) throws NullPointerException, which the
        // IOException handler below does not catch.
        File destination = new File(intent.getStringExtra(EXTRA_TO_PATH));
        File part = new File(destination.getPath() + ".part");
        try {
            // A cancel that arrived while this job waited in the queue is honoured here, before
            // any network work.
            if (cancelled.contains(from)) {
                broadcast("CANCELLED", intent);
            } else if (!intent.getBooleanExtra("com.dorvarel.quranahmedalajmi.extra.OVERWRITE", false) && destination.exists()) {
                broadcast("DOWNLOADED", intent);
            } else {
                broadcast("DOWNLOADING", intent);
                if (fetch(intent, from, part)) {
                    // This reads as (exists and not deleted) or not renamed. An old file must be
                    // removed before renameTo is tried, and either failure ends as ERROR.
                    if (destination.exists() && !destination.delete() || !part.renameTo(destination)) {
                        throw new IOException("Unable to write " + destination);
                    }
                    broadcast("DOWNLOADED", intent);
                } else {
                    broadcast("CANCELLED", intent);
                }
            }
        } catch (IOException e) {
            // Copies the start intent's extras so receivers can tell which download failed, and
            // adds the message, falling back to toString() when getMessage() is null.
            Intent error = new Intent().putExtras(intent);
            error.putExtra("com.dorvarel.quranahmedalajmi.extra.ERROR_MESSAGE",
                    e.getMessage() != null ? e.getMessage() : e.toString());
            broadcast("ERROR", error);
        } finally {
            // Runs on every path, so a cancelled or failed download leaves no part file. After a
            // successful rename the part file is already gone and delete() just returns false.
            part.delete();
            active.remove(from);
            // Clearing the cancel mark lets a later start of the same uri download normally.
            cancelled.remove(from);
        }
    }

    /**
     * Copies the response into part; false when the download was cancelled on the way.
     */
    private boolean fetch(Intent intent, String from, File part) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            String accept = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 is accepted; any other code, including 206 or 304, ends as ERROR carrying
            // the code and message.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.dorvarel.quranahmedalajmi.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off before matching, so "text/html; charset=utf-8" is checked as
            // "text/html".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength() returns -1 when the length is unknown. It is clamped to 0, so
            // TOTAL_BYTES is 0 then and the done == total report never fires.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            // Starting at 0 makes the first buffer always report, since the current time minus 0
            // far exceeds the interval.
            long reported = 0;
            // Creates missing parent folders. If that fails, opening the FileOutputStream throws
            // and the download ends as ERROR.
            part.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked before each write, so a cancel takes effect within one buffer.
                    // Returning false leaves the partial file for download()'s finally to delete.
                    if (cancelled.contains(from)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Reports at most every 250 ms, plus once when the last byte of a known length
                    // arrives. For example, a total of 1000000 always gets a final PROGRESS of
                    // 1000000 of 1000000.
                    if (now - reported >= PROGRESS_INTERVAL_MILLIS || done == total) {
                        reported = now;
                        Intent progress = new Intent().putExtras(intent);
                        progress.putExtra("com.dorvarel.quranahmedalajmi.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.dorvarel.quranahmedalajmi.extra.TOTAL_BYTES", total);
                        broadcast("PROGRESS", progress);
                    }
                }
            }
            // A cancel that arrives after the last read still counts as cancelled, so the file is
            // not renamed into place.
            return !cancelled.contains(from);
        } finally {
            connection.disconnect();
        }
    }

    private void broadcast(String event, Intent extras) {
        // The event becomes the action's suffix, as in BROADCAST plus "DOWNLOADED". Local
        // broadcasts stay within the app's process.
        Intent bcast = new Intent(BROADCAST + event);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
    }
}
