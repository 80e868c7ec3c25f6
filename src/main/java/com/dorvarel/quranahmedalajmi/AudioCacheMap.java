/*
 * Holds download-cache entries keyed by source uri, in insertion order and bounded by a capacity.
 * Each setter creates the entry if needed under the lock, then calls trim outside the lock. trim
 * evicts entries from the front and deletes their files. Status changes go to statusCallback and
 * evictions to removeListener, both called without the lock held. load and save convert the whole
 * map to and from one JSON object in the app's private files.
 */
package com.dorvarel.quranahmedalajmi;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries by key (the uri a file comes from). Every method is synchronized,
 * because the services and the screens' sync tasks read it from other threads. Past its capacity
 * the oldest entry is dropped and its file deleted; removeListener hears of it. Stored as JSON in
 * the app's files under the cache file's name.
 */
public class AudioCacheMap {

    /**
     * Told of each evicted entry with its fileName, its path and whether the file is now gone.
     * Gone means the path was empty, the file did not exist, or the delete succeeded.
     */
    public interface RemoveListener {
        void onRemove(String key, String path, boolean removed);
    }

    /**
     * With capacity 0, any entry a setter adds to EMPTY is removed again by the trim that follows,
     * so EMPTY stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Hears only real status changes, and only after the lock is released.
     */
    public StatusListener statusCallback;
    public RemoveListener removeListener;

    /**
     * Maximum number of entries. trim evicts in insertion order until the map is within it.
     */
    private final int capacity;
    /**
     * Default insertion order: setting an existing key does not move it, so eviction follows first
     * insertion, not last use.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, RemoveListener removeListener) {
        this.capacity = capacity;
        this.removeListener = removeListener;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives CacheItem.empty() instead of null, so callers need no null check.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    /**
     * True once the key's download has finished and its file has not been deleted since.
     */
    public synchronized boolean isAvailable(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flagged;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Unknown keys give an empty path here, progress -1 and status NONE below. These are the
        // same values load uses for missing JSON fields.
        return item != null ? item.path : "";
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : -1;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * The name a key's file takes in the directory: a hash of the key, so that equal file names
     * from different servers do not meet, and the key's own last path segment.
     */
    public String getStoredName(String key) {
        // Strips any query or fragment, then keeps the part after the last '/'.
        String name = key.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hash covers the whole key, query included, so keys that differ only in their query
        // get different names.
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    public String getDirectory() {
        return StorageUtil.getCacheDirectory();
    }

    /**
     * The directory is asked of StorageUtil on every call, so a change there affects later paths.
     */
    public String getTempPath(String key) {
        return new File(getDirectory(), getStoredName(key)).getPath();
    }

    public void setPath(String key, String path) {
        // The entry is created or updated under the lock. trim runs only after the lock is
        // released, because trim deletes files and calls the listener.
        synchronized (this) {
            obtain(key).path = path;
        }
        trim();
    }

    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            // Compared before the assignment, so the listener fires only when the status really
            // changes.
            changed = item.status != status;
            item.status = status;
        }
        // trim runs before the callback, so with a small capacity a just-created entry may already
        // be evicted by the time the listener hears of it.
        trim();
        // Read once into a local, so a concurrent reassignment cannot null the listener between
        // the check and the call.
        StatusListener listener = statusCallback;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setFlagged(String key, boolean flagged) {
        synchronized (this) {
            obtain(key).flagged = flagged;
        }
        trim();
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            obtain(key).progress = progress;
        }
        trim();
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        // Two separately locked steps: a reader in between can see the new progress alongside the
        // old status.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Takes in every entry of other; where both hold a key, other's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under other's lock alone and inserted under this lock alone. The two
        // locks are never held together, so two maps merging into each other at the same moment
        // cannot block each other.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            // putAll keeps existing keys in their place and appends new ones, so this map's older
            // entries are still evicted first.
            items.putAll(copies);
        }
        trim();
    }

    /**
     * The caller must hold the lock, or in load own the map alone. A new key gets a fresh
     * CacheItem at the end of the eviction order.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * Drops the oldest entries past the capacity, deleting their files.
     */
    private void trim() {
        // Each round evicts one entry under the lock and deletes its file outside it. Example:
        // capacity 2 with entries A, B and C removes A, then returns on the next check.
        while (true) {
            CacheItem eldest;
            synchronized (this) {
                if (items.size() <= capacity) {
                    return;
                }
                Iterator<CacheItem> iterator = items.values().iterator();
                eldest = iterator.next();
                iterator.remove();
            }
            File file = new File(eldest.path);
            // The empty-path check comes first, so no File lookup is made for an entry that never
            // had a file.
            boolean removed = eldest.path.isEmpty() || !file.exists() || file.delete();
            RemoveListener listener = removeListener;
            if (listener != null) {
                listener.onRemove(eldest.fileName, eldest.path, removed);
            }
        }
    }

    /**
     * Reads the map stored under name; FileNotFoundException when there is none.
     */
    static AudioCacheMap load(Context context, String name) throws IOException {
        // Built with the default capacity and no listener. Entries are added through obtain
        // without trimming, so a file with more entries than the capacity loads in full and is cut
        // only by the next setter.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        // openFileInput throws FileNotFoundException for a missing file. It passes through
        // unwrapped, so callers can tell "no file yet" from "unreadable file".
        try (InputStream in = context.openFileInput(name)) {
            JSONObject json = new JSONObject(Streams.readText(in));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = map.obtain(key);
                item.path = entry.optString("path");
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // turned into an IOException below, like bad JSON.
                item.status = CacheItem.Status.valueOf(entry.optString("status", "NONE"));
                item.flagged = entry.optBoolean("flagged");
                // Missing fields default to an empty path, not flagged and progress -1.
                item.progress = entry.optInt("progress", -1);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + name, e);
        }
        return map;
    }

    /**
     * Builds the JSON snapshot under the lock, then writes outside it. openFileOutput without
     * MODE_APPEND replaces the whole file.
     */
    void save(Context context, String name) throws IOException {
        JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    JSONObject entry = new JSONObject();
                    entry.put("path", item.path);
                    entry.put("status", item.status.name());
                    entry.put("flagged", item.flagged);
                    entry.put("progress", item.progress);
                    // Keyed by item.fileName, which load reads back as the entry key.
                    json.put(item.fileName, entry);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
