/*
 * Runs an Android service that keeps an in-memory map of cached audio items keyed by source URI,
 * keeps one map per cache file name in a static registry, and drives worker services to load,
 * save, download and delete. startDownload puts the service in the foreground and records the key
 * as pending. FileDownloaderReceiver then follows the downloader's broadcasts, updates item
 * status, and leaves the foreground once the count of active downloads reaches zero. A save is due
 * when changedAt, stamped on every status change, is newer than savedAt, which is stamped when the
 * saver reports SAVED. Receivers are registered in onCreate, and every outcome is re-broadcast
 * locally under the AudioCache action prefix.
 */
package com.dorvarel.quranahmedalajmi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheServiceApi {

    /**
     * Downloads that have raised the service into the foreground and not yet ended. Each end
     * decrements it, and once it is at or below zero it is reset to 0, the map is saved if
     * changed, and the notification is removed.
     */
    private int foregroundCount;
    /**
     * Time in milliseconds of the last status change or merge. hasChanges compares it with
     * savedAt, so changedAt 5000 against savedAt 4000 means a save is due.
     */
    private long changedAt;
    private long savedAt;
    /**
     * Starts empty, so the first setCurrentFile takes the branch that merges the entries gathered
     * so far into the selected file's map.
     */
    private String currentFile = "";
    /**
     * Name the saver is writing, or "" when none. startSaver sets it, and it is cleared when the
     * saver reports SAVED, CANCELLED or ERROR for that same name.
     */
    private String savingFile;
    /**
     * Name the loader is reading, or "" when none. startLoader ignores a request for this same
     * name until a LOADED, CANCELLED or error result clears it.
     */
    private String loadingFile;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * A file to load once the running save ends; each saver outcome starts the loader for it, and
     * startLoader clears it when it starts that name.
     */
    private String pendingFile = "";
    /**
     * Shared by all instances and keyed by cache file name. It stays null until the first
     * putCache, so getCache returns null before then.
     */
    private static Map<String, AudioCacheMap> caches;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys of downloads this service started or saw begin. It is null rather than empty when none
     * remain, because each removal resets it to null once it empties.
     */
    private Set<String> pendingDownloads;
    /**
     * When not null, receives each status change after the local STATUS_CHANGE broadcast has been
     * sent.
     */
    private StatusListener statusListener;
    /**
     * Set in onCreate; every broadcast and receiver registration goes through it, so they stay
     * within the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Called by a map after it removes an entry's file. Success becomes a DELETED broadcast;
     * failure becomes an ERROR broadcast with the key and a message naming the path. selectCache
     * and the loader receiver attach it to each map they make active.
     */
    private AudioCacheMap.RemoveListener deleteListener = new AudioCacheMap.RemoveListener() {
        @Override
        public final void onRemove(String key, String path, boolean removed) {
            if (removed)
                broadcastDeleted(key, path);
            else broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Fields initialize in declaration order, so deleteListener already exists here but
     * statusCallback, declared below, is still null; onCreate attaches the callback afterwards.
     */
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), this.deleteListener);
    /**
     * Each status change stamps changedAt, which makes hasChanges true, and broadcasts
     * STATUS_CHANGE with the status name and the key.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // This stamp is how any status change eventually leads saveIfChanged to write the map.
            changedAt = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dorvarel.quranahmedalajmi.extra.STATUS", status.name());
            intent.putExtra("com.dorvarel.quranahmedalajmi.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }

        }
    };

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Each call raises foregroundCount by one. startForeground with the same id replaces the
     * existing notification, so the count tracks downloads, not notifications.
     */
    private void showForeground(Notification notification) {
        ++this.foregroundCount;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance it saves directly, but only if changed. Otherwise it starts the service
     * with SAVE_CACHE and ONLY_IF_CHANGED so onStartCommand applies the same check. A freshly
     * created instance has changedAt and savedAt both 0, so 0 > 0 is false and nothing is saved.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent("com.dorvarel.quranahmedalajmi.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.dorvarel.quranahmedalajmi.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Null or empty names are ignored. A null map removes the entry for that name instead of
     * storing it. The registry is created lazily as a ConcurrentHashMap.
     */
    public static void putCache(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {
                if (map != null) {
                    caches.put(file, map);
                } else {
                    caches.remove(file);
                }
            }
        }

    }

    /**
     * Stores a true flag under "notfound_" plus the name in the private "AudioCacheService"
     * preferences; for "a.map" the key is "notfound_a.map". mergeAndDelete reads this flag and
     * skips flagged names. Null or empty names write nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }

    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel on Android 8 and later, the map and
     * the four receivers. Each receiver is created only when its field is null, and onDestroy
     * nulls those fields again.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // No sound, and nothing shown on the lock screen. The id "audio_cache" must match the
            // one used in getNotificationBuilder.
            channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally leaves a map here; a new one is made only when it is null
        // or the shared EMPTY instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), this.deleteListener);
        }

        // Without this the initial map would change statuses without stamping changedAt or
        // broadcasting, because statusCallback was still null when the map was built.
        this.cache.statusCallback = this.statusCallback;
        IntentFilter filter;
        // Covers the five downloader outcomes handled by FileDownloaderReceiver.
        if (this.downloaderReceiver == null) {
            filter = new IntentFilter("com.dorvarel.quranahmedalajmi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dorvarel.quranahmedalajmi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dorvarel.quranahmedalajmi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dorvarel.quranahmedalajmi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dorvarel.quranahmedalajmi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            filter = new IntentFilter("com.dorvarel.quranahmedalajmi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorvarel.quranahmedalajmi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorvarel.quranahmedalajmi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // savingFile starts as null; it is set to "" here to mean no save is running.
                this.savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            filter = new IntentFilter("com.dorvarel.quranahmedalajmi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorvarel.quranahmedalajmi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dorvarel.quranahmedalajmi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorvarel.quranahmedalajmi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Same for loadingFile: "" means no load is running.
                this.loadingFile = "";
            }
        }

        // Results from the updater, which records a download under a cache file other than the
        // active one.
        if (this.updaterReceiver == null) {
            filter = new IntentFilter("com.dorvarel.quranahmedalajmi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dorvarel.quranahmedalajmi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dorvarel.quranahmedalajmi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }

    }

    /**
     * Skips a null or empty name, a null map, and a name already being saved. Only the name goes
     * in the intent; the map is first stored in the static registry under that name. ContextCompat
     * starts it as a foreground service on Android 8 and later.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(this.savingFile)) {
            Intent service = new Intent(this, AudioCacheSaver.class);
            putCache(filename, map);
            service.putExtra("com.dorvarel.quranahmedalajmi.extra.FILENAME", filename);
            // Set before the start, so a second request for the same name is ignored until the
            // saver reports back.
            this.savingFile = filename;
            ContextCompat.startForegroundService(this, service);
        }

    }

    /**
     * With no registered map, a new one is registered and the loader is started; when load is
     * true it takes the entries of the map being replaced. Its LOADED broadcast later calls back
     * here with load true. With a registered map, the listeners are moved onto it, and when load
     * is true the entries of the map being replaced are merged in.
     */
    private void selectCache(String filename, boolean load) {
        AudioCacheMap newMap = getCache(filename);
        if (newMap == null) {
            // Kept so its entries can be merged into the new map when load is true.
            AudioCacheMap oldMap = this.cache;
            this.cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), this.deleteListener);
            if (load && oldMap != null) {
                this.cache.mergeFrom(oldMap);
            }
            this.cache.statusCallback = this.statusCallback;
            // Registered before the loader starts, so a later call for this name finds the map
            // through getCache and takes the other branch.
            putCache(filename, this.cache);
            this.startLoader(filename);
        } else {
            newMap.removeListener = this.deleteListener;
            newMap.statusCallback = this.statusCallback;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already the active one.
            if (load && this.cache != null && newMap != this.cache) {
                newMap.mergeFrom(this.cache);
            }

            this.cache = newMap;
        }

        this.currentFile = filename;
    }

    /**
     * Null for a null or empty name, and before the registry has been created.
     */
    public static AudioCacheMap getCache(String file) {
        return file != null && file.length() > 0 && caches != null ? caches.get(file) : null;
    }

    /**
     * Writes the active map under currentFile; startSaver drops the request when currentFile is
     * empty.
     */
    private void saveIfChanged() {
        if (this.hasChanges()) {
            this.startSaver(this.currentFile, this.cache);
        }

    }

    /**
     * Receivers are unregistered first, so this instance gets no result from the save started
     * below. savingFile is reset to "" before that save, so startSaver cannot skip currentFile as
     * already saving. The listeners are then detached because the map can stay in the static
     * registry after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveIfChanged();
        if (this.cache != null) {
            this.cache.statusCallback = null;
            this.cache.removeListener = null;
        }

        // With no map, the public getters return their defaults and the setters do nothing.
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches on the intent action and returns START_NOT_STICKY, so the system does not
     * recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.dorvarel.quranahmedalajmi.AudioCache.action.START")) {
            // Starting the service is all this action does.
        } else if (action.equals("com.dorvarel.quranahmedalajmi.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile; if both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }

            // Without ONLY_IF_CHANGED the save always runs; with it, the save runs only when
            // changedAt is newer than savedAt.
            if (!intent.getBooleanExtra("com.dorvarel.quranahmedalajmi.extra.ONLY_IF_CHANGED", false) || this.hasChanges()) {
                this.save(filename);
            }
        } else if (action.equals("com.dorvarel.quranahmedalajmi.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FILENAME");
            // Same fallback as for SAVE_CACHE; startLoader then ignores an empty name or one
            // already loading.
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }

            this.startLoader(filename);
        } else if (action.equals("com.dorvarel.quranahmedalajmi.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.dorvarel.quranahmedalajmi.AudioCache.action.DOWNLOAD")) {
            // Passes the URI, overwrite flag, autoplay flag and pending intent straight to
            // startDownload.
            this.startDownload(intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI"), intent.getBooleanExtra("com.dorvarel.quranahmedalajmi.extra.OVERWRITE", false), intent.getBooleanExtra("com.dorvarel.quranahmedalajmi.extra.AUTOPLAY", false), intent.getParcelableExtra("com.dorvarel.quranahmedalajmi.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.dorvarel.quranahmedalajmi.AudioCache.action.DELETE")) {
            // Deletes the file of the given URI from the active map; see deleteCachedFile for its
            // conditions.
            this.deleteCachedFile(intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * A downloader broadcast touches the active map only when its cache file name equals
     * currentFile or the key is already in the active map. Otherwise only DOWNLOADED has an
     * effect: it is forwarded to the updater for its own file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.AUDIO_CACHE_FILENAME");
            // A null file name never counts as current.
            boolean current = filename != null && filename.equals(currentFile);
            if ("com.dorvarel.quranahmedalajmi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI");
                // Marks the key DOWNLOADING, adds it to the pending set and re-broadcasts. The set
                // holds each key once, so a repeated DOWNLOADING broadcast is harmless.
                // foregroundCount is not raised here, and the clamp to zero on each decrement
                // keeps the count from going negative.
                if (key != null && key.length() > 0 && (current || cache.isCached(key))) {
                    String to = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPending(key);
                    Intent bcast = new Intent();
                    bcast.setAction("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.DOWNLOADING");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI", key);
                    bcast.putExtra("com.dorvarel.quranahmedalajmi.extra.TO_PATH", to);
                    broadcastManager.sendBroadcast(bcast);
                }
            }

            if ("com.dorvarel.quranahmedalajmi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.isCached(fromUri)) {
                        String toPath = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.TO_PATH");
                        // The key is flagged before its status changes, so the status broadcast
                        // already sees the flag.
                        cache.setFlagged(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // A cancelled PendingIntent is ignored, and the remaining steps still run.
                        if (intent.getBooleanExtra("com.dorvarel.quranahmedalajmi.extra.AUTOPLAY", false)) {
                            PendingIntent autostart = intent.getParcelableExtra("com.dorvarel.quranahmedalajmi.extra.AUTOPLAY_INTENT");
                            if (autostart != null) {
                                try {
                                    autostart.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Computed before the key is removed below; after removal, isPending would
                        // return false.
                        boolean decr = current || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);
                        // For example, with two downloads started the count is 2. The first
                        // DOWNLOADED leaves 1, and the service stays in the foreground. The second
                        // reaches 0, saves if changed and removes the notification.
                        if (decr) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    if (!current) {
                        // The download belongs to another cache file; let the updater record it there.
                        String toPath = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.TO_PATH");
                        // This also runs when the key was found in the active map under another
                        // file name, so both the active map and the updater record the download.
                        // All four values must be non-empty.
                        if (filename != null && filename.length() > 0 && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.dorvarel.quranahmedalajmi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies the downloader's extras, such as the autoplay flag and
                                // intent, onto the updater request before the explicit values
                                // below.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.KEY", fromUri);
                            updateIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // Shows progress for the file. The name shown is the part after the last '/' or, if
            // there is none, after the last '\'. For example, "/data/audio/001.mp3" shows
            // "001.mp3", and a null TO_PATH shows "".
            if ("com.dorvarel.quranahmedalajmi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || cache.isCached(key))) {
                    long progressBytes = intent.getLongExtra("com.dorvarel.quranahmedalajmi.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.dorvarel.quranahmedalajmi.extra.TOTAL_BYTES", 0L);
                    String displayName = "";
                    String to = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.TO_PATH");
                    int pos;
                    if (to != null) {
                        displayName = to;
                        pos = to.lastIndexOf('/');
                        if (pos < 0) {
                            pos = to.lastIndexOf('\\');
                        }

                        if (pos >= 0) {
                            displayName = to.substring(pos + 1);
                        }
                    }

                    Notification notification = getNotificationBuilder().setContentText(displayName).setProgress((int)total, (int)progressBytes, false).build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Marks the key CANCELLED. The foreground share ends only for the current file or a
            // pending key. No DOWNLOADED broadcast is sent.
            if ("com.dorvarel.quranahmedalajmi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || cache.isCached(key))) {
                    cache.setStatus(key, CacheItem.Status.CANCELLED);
                    if (current || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Marks the key ERROR and broadcasts an error. The foreground share ends only for the
            // current file or a pending key.
            if ("com.dorvarel.quranahmedalajmi.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || cache.isCached(key))) {
                    cache.setStatus(key, CacheItem.Status.ERROR);
                    // Without a message the generic error broadcast is sent.
                    String message = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        broadcastErrorFor(key, message);
                    } else {
                        broadcastError();
                    }

                    if (current || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles two kinds of load: a plain load of currentFile, and a merge-and-delete load
     * requested by mergeAndDelete for another file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.dorvarel.quranahmedalajmi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean update;
                    AudioCacheMap oldCache;
                    if (intent.getBooleanExtra("com.dorvarel.quranahmedalajmi.extra.MERGE_AND_DELETE", false)) {
                        update = false;
                        // When the registry holds a map for the other file, that map absorbs the
                        // active map's entries and becomes the active one, registered under
                        // currentFile. The old file is then deleted, flagged as not found, and its
                        // registry entry dropped. A merge result for currentFile itself changes
                        // nothing.
                        if (!filename.equals(currentFile)) {
                            oldCache = AudioCacheService.getCache(filename);
                            if (oldCache != null) {
                                oldCache.removeListener = deleteListener;
                                oldCache.statusCallback = statusCallback;
                                if (oldCache != cache && cache != null) {
                                    oldCache.mergeFrom(cache);
                                }

                                cache = oldCache;
                                AudioCacheService.putCache(currentFile, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File mapfile = getFileStreamPath(filename);
                                String mapfilePath = mapfile.getAbsolutePath();
                                if (mapfile.exists()) {
                                    // Deletes in a FileDeleteTask; its listener does nothing with
                                    // the result.
                                    new FileDeleteTask(new AudioCacheDeleteListener(AudioCacheService.this, mapfilePath)).execute(mapfilePath);
                                }

                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (AudioCacheService.caches != null) {
                                    AudioCacheService.caches.remove(filename);
                                }

                                update = true;
                            }
                        }

                        // Only a merge that happened stamps changedAt, so the next saveIfChanged
                        // writes the merged map, and sends LOADED.
                        if (update) {
                            changedAt = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // Passing true combines the loaded entries with those gathered in the
                        // active map while the load ran.
                        selectCache(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }

                        changedAt = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last, so a later startLoader for the same name is accepted
                        // again.
                        loadingFile = "";
                    }
                }
            } else if ("com.dorvarel.quranahmedalajmi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FILENAME");
                // Reported only for the file being loaded; stale cancellations are ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.dorvarel.quranahmedalajmi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FILENAME");
                boolean mergeDelete = intent.getBooleanExtra("com.dorvarel.quranahmedalajmi.extra.MERGE_AND_DELETE", false);
                // A missing file in a merge is only flagged, so mergeAndDelete does not ask for it
                // again. No error is broadcast.
                if (mergeDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.dorvarel.quranahmedalajmi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FILENAME");
                boolean mergeDelete = intent.getBooleanExtra("com.dorvarel.quranahmedalajmi.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are not reported; only a failed plain load of loadingFile
                // broadcasts an error.
                if (!mergeDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }

        }
    }

    /**
     * Each saver outcome for savingFile clears it and then starts the deferred load in
     * pendingFile, if any. Outcomes for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.dorvarel.quranahmedalajmi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only SAVED moves savedAt. With changedAt 1000 and a save at 1500, hasChanges
                    // turns false until a status change stamps a later changedAt.
                    savedAt = System.currentTimeMillis();
                    Intent bcast = new Intent();
                    bcast.setAction("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.SAVED");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.dorvarel.quranahmedalajmi.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(bcast);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // startLoader clears pendingFile only when it actually starts; this clear
                        // also covers the case where that name was already loading.
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.dorvarel.quranahmedalajmi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.dorvarel.quranahmedalajmi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }

        }
    }

    /**
     * Handles the updater's outcomes for downloads recorded under another cache file. Only keys
     * still pending end a foreground share.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            String filename;
            if ("com.dorvarel.quranahmedalajmi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.KEY");
                if (key != null && key.length() > 0) {
                    filename = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.PATH");
                    if (intent.getBooleanExtra("com.dorvarel.quranahmedalajmi.extra.AUTOPLAY", false)) {
                        PendingIntent autostart = intent.getParcelableExtra("com.dorvarel.quranahmedalajmi.extra.AUTOPLAY_INTENT");
                        if (autostart != null) {
                            try {
                                autostart.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // In both branches DOWNLOADED is broadcast; only a pending key also lowers
                    // foregroundCount.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, filename);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filename);
                    }
                }
            } else if ("com.dorvarel.quranahmedalajmi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.KEY");
                // A cancelled or failed update broadcasts nothing and only closes the pending
                // key's foreground share.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.dorvarel.quranahmedalajmi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

        }
    }

    /**
     * Strictly greater, so equal stamps, including both 0 on a fresh instance, mean nothing to
     * save.
     */
    private boolean hasChanges() {
        return this.changedAt > this.savedAt;
    }

    /**
     * Tells listeners that the URI's file already exists at the given path, so no download was
     * started.
     */
    private void notifyAlreadyInCache(String from, String to) {
        Intent bcast = new Intent();
        bcast.setAction("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.ALREADY_IN_CACHE");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI", from);
        bcast.putExtra("com.dorvarel.quranahmedalajmi.extra.TO_PATH", to);
        this.broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Builds one builder on first use and reuses it afterwards. It uses channel "audio_cache", as
     * created in onCreate, and alerts only once, so progress updates stay silent. Values set on it
     * persist, which is why startDownload resets the content text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    private void save(String filename) {
        this.startSaver(filename, this.cache);
    }

    /**
     * Creates the set on first use; an ArraySet stores a duplicate key only once.
     */
    private void addPending(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(key);
    }

    /**
     * Each getter falls back to a default when there is no map: an empty item, false, "", -1 or
     * NONE.
     */
    public final CacheItem getItem(String key) {
        return this.cache != null ? this.cache.getItem(key) : CacheItem.empty();
    }

    public final boolean isCached(String key) {
        return this.cache != null && this.cache.isCached(key);
    }

    public final boolean isAvailable(String key) {
        return this.cache != null && this.cache.isAvailable(key);
    }

    public final String getFilePath(String key) {
        return this.cache != null ? this.cache.getFilePath(key) : "";
    }

    public final String getStoredName(String key) {
        return this.cache != null ? this.cache.getStoredName(key) : "";
    }

    @Override
    public final int getProgress(String key) {
        return this.cache != null ? this.cache.getProgress(key) : -1;
    }

    @Override
    public final CacheItem.Status getStatus(String key) {
        return this.cache != null ? this.cache.getStatus(key) : CacheItem.Status.NONE;
    }

    /**
     * The name must not be null; an empty name is ignored and the same name returns at once. With
     * no current file, the entries gathered so far are merged into the selected map. Otherwise,
     * for a switch from "a" to "b", the map is registered and saved as "a", then "b" is selected
     * without merging.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentFile)) {
                    return;
                }

                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    this.selectCache(filename, true);
                    return;
                }

                AudioCacheService.putCache(this.currentFile, this.cache);
                this.save(this.currentFile);
            }

            this.selectCache(filename, false);
        }
    }

    final void startLoader(String filename) {
        // A name equal to loadingFile is ignored, so one file is never loaded twice at once. The
        // loader is started with startService, not as a foreground service.
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(this.loadingFile))) {
            Intent service = new Intent(this, AudioCacheLoader.class);
            service.putExtra("com.dorvarel.quranahmedalajmi.extra.FILENAME", filename);
            this.loadingFile = filename;
            this.startService(service);
            if (filename.equals(this.pendingFile)) {
                this.pendingFile = "";
            }
        }

    }

    public final String getDirectory() {
        return this.cache != null ? this.cache.getDirectory() : "";
    }

    /**
     * False for a null key or when no downloads are pending.
     */
    final boolean isPending(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Never overwrites and passes no pending intent.
     */
    public final boolean download(String fromUri, boolean autoplay) {
        return this.startDownload(fromUri, false, autoplay, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING key is cancelled; its outcome arrives as the downloader's
     * CANCELLED broadcast.
     */
    public final void cancelDownload(String key) {
        if (this.cache != null && key != null && key.length() > 0) {
            CacheItem.Status status = this.cache.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.dorvarel.quranahmedalajmi.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI", key);
                intent.putExtra("com.dorvarel.quranahmedalajmi.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dorvarel.quranahmedalajmi.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                this.startService(intent);
            }
        }

    }

    /**
     * Returns true when the key is already pending, already on disk, or newly started. Returns
     * false when there is no map, the URI is null or empty, or the device is offline.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean playAfterDownload, PendingIntent autoStart) {
        if (this.isPending(fromUri)) {
            return true;
        } else {
            String toPath;
            if (this.cache != null && fromUri != null && fromUri.length() > 0) {
                // An available item whose file exists is set READY and reported as already cached.
                // If the file is missing, the code goes on to download it again.
                if (!overwrite && this.cache.isAvailable(fromUri)) {
                    toPath = this.cache.getFilePath(fromUri);
                    File dest = new File(toPath);
                    if (dest.exists()) {
                        this.cache.setStatus(fromUri, CacheItem.Status.READY);
                        this.notifyAlreadyInCache(fromUri, toPath);
                        return true;
                    }
                }

                if (!NetworkUtil.isOnline()) {
                    return false;
                } else {
                    // The content text is reset to "" because the shared builder keeps the name
                    // from the last progress update.
                    Notification notification = this.getNotificationBuilder().setContentText("").build();
                    this.showForeground(notification);
                    this.cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                    File directory = new File(this.cache.getDirectory());
                    directory.mkdirs();
                    // setPath records the temporary path for the key before TO_PATH is read back
                    // from the map with getFilePath.
                    toPath = this.cache.getTempPath(fromUri);
                    this.cache.setPath(fromUri, toPath);
                    Intent service = new Intent(this, FileDownloader.class);
                    service.putExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI", fromUri);
                    service.putExtra("com.dorvarel.quranahmedalajmi.extra.TO_PATH", this.cache.getFilePath(fromUri));
                    service.putExtra("com.dorvarel.quranahmedalajmi.extra.ACCEPT_HEADER", "audio/*");
                    service.putExtra("com.dorvarel.quranahmedalajmi.extra.AUTOPLAY", playAfterDownload);
                    service.putExtra("com.dorvarel.quranahmedalajmi.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                    service.putExtra("com.dorvarel.quranahmedalajmi.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoStart != null) {
                        service.putExtra("com.dorvarel.quranahmedalajmi.extra.AUTOPLAY_INTENT", autoStart);
                    }

                    // The downloader always gets false; the overwrite argument only bypasses the
                    // already-cached check above.
                    service.putExtra("com.dorvarel.quranahmedalajmi.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    service.putStringArrayListExtra("com.dorvarel.quranahmedalajmi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    this.startService(service);
                    // Recorded after the start; this pairs with the foregroundCount increment made
                    // by showForeground above.
                    this.addPending(fromUri);
                    return true;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Requires a map, a non-empty key, the device being online and an available item. The return
     * value only means the request was accepted: it is true even when the path is empty or the
     * deletion is still running.
     */
    public final boolean deleteCachedFile(final String key) {
        if (this.cache != null && key != null && key.length() > 0 && NetworkUtil.isOnline() && this.cache.isAvailable(key)) {
            // Captured so the callback updates the map that held the item even if the active map
            // changes before deletion finishes.
            final AudioCacheMap map = this.cache;
            final String filePath = this.cache.getFilePath(key);
            if (filePath != null && filePath.length() > 0) {
                File destination = new File(filePath);
                if (destination.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                        @Override
                        public final void onDeleted(boolean deleted) {
                            if (deleted) {
                                map.setFlagged(key, false);
                                map.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, filePath);
                            } else {
                                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, filePath));
                            }

                        }
                    }).execute(filePath);
                } else {
                    // When the file is already gone, the item is reset at once and no DELETED
                    // broadcast is sent.
                    this.cache.setFlagged(key, false);
                    this.cache.setStatus(key, CacheItem.Status.READY);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * This and the following setters pass through to the active map and do nothing without one.
     */
    public final void setProgress(String key, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(key, progress);
        }

    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setProgressAndStatus(key, progress, status);
        }

    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setStatus(key, status);
        }

    }

    public final void setFlagged(String key, boolean flagged) {
        if (this.cache != null) {
            this.cache.setFlagged(key, flagged);
        }

    }

    /**
     * An empty name is ignored. A name flagged as not found, or equal to currentFile, is skipped.
     * Otherwise the loader runs with MERGE_AND_DELETE, and AudioCacheLoaderReceiver merges its
     * result.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if (!notFound && !filename.equals(this.currentFile)) {
                Intent service = new Intent(this, AudioCacheLoader.class);
                service.putExtra("com.dorvarel.quranahmedalajmi.extra.FILENAME", filename);
                service.putExtra("com.dorvarel.quranahmedalajmi.extra.MERGE_AND_DELETE", true);
                this.startService(service);
            }
        }

    }

    /**
     * Sent when a load or save of the named file is cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent bcast = new Intent();
        bcast.setAction("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.CANCELLED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.dorvarel.quranahmedalajmi.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(bcast);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent bcast = new Intent();
        bcast.setAction("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.DOWNLOADED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI", fromUri);
        bcast.putExtra("com.dorvarel.quranahmedalajmi.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(bcast);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent bcast = new Intent();
        bcast.setAction("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.DELETED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI", fromUri);
        bcast.putExtra("com.dorvarel.quranahmedalajmi.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Carries the key in FILE and a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorFor(String fromUri, String message) {
        Intent bcast = new Intent();
        bcast.setAction("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.dorvarel.quranahmedalajmi.extra.ERROR_MESSAGE", message);
        bcast.putExtra("com.dorvarel.quranahmedalajmi.extra.FILE", fromUri);
        this.broadcastManager.sendBroadcast(bcast);
    }

    final void broadcastLoaded(String filename) {
        Intent bcast = new Intent();
        bcast.setAction("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.LOADED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.dorvarel.quranahmedalajmi.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(bcast);
    }

    /**
     * A generic error: FILE is "" and no ERROR_MESSAGE is sent, unlike broadcastErrorFor.
     */
    final void broadcastError() {
        Intent bcast = new Intent();
        bcast.setAction("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.dorvarel.quranahmedalajmi.extra.FILE", "");
        this.broadcastManager.sendBroadcast(bcast);
    }
}
