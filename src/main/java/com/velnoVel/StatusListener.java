package com.velnoVel;

/**
 * Told by an AudioCacheMap each time the status of one of its entries changes.
 */
public interface StatusListener
{
    void onStatusChanged(String from_uri, CacheItem.CacheStatus status);
}
