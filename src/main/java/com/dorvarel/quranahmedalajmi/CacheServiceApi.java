/*
 * Declares two lookups by key: a stored progress value and a cache status.
 */
package com.dorvarel.quranahmedalajmi;

/**
 * What a playlist row reads from the download cache.
 */
public interface CacheServiceApi {

    int getProgress(String key);

    CacheItem.Status getStatus(String key);
}
