/*
 * Holds one cache entry's mutable state, and Status maps each state to its display string. copy()
 * gives a separate item with the same field values, and empty() always returns the one shared item
 * keyed by the empty string.
 */
package com.dorvarel.quranahmedalajmi;

import android.content.Context;

/**
 * One entry of an AudioCacheMap. fileName holds the entry's key, the uri it was downloaded from;
 * path is where its file is kept, and progress the saved playback position in milliseconds.
 */
public class CacheItem {

    public enum Status {
        /**
         * NONE has no string resource, so getDisplayText gives an empty string instead of looking
         * up id 0.
         */
        NONE(0),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int textId;

        Status(int textId) {
            this.textId = textId;
        }

        public String getDisplayText(Context context) {
            return textId != 0 ? context.getString(textId) : "";
        }
    }

    /**
     * Every caller of empty() gets this same instance, and its fields are public, so writing to it
     * changes what later callers of empty() see.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public final String fileName;
    public String path = "";
    public Status status = Status.NONE;
    public boolean flagged;
    /**
     * Starts at -1 until a position is stored.
     */
    public int progress = -1;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The copy's fields can be changed without touching this item; fileName is final, so both keep
     * the same key.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem(fileName);
        item.path = path;
        item.status = status;
        item.flagged = flagged;
        item.progress = progress;
        return item;
    }

    /**
     * The item read for a key that the cache does not hold.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
