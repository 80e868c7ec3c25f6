/*
 * Callback that receives a cache entry's key and its new status.
 */
package com.dorvarel.quranahmedalajmi;

/**
 * Told of every status change of a cache entry.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.Status status);
}
