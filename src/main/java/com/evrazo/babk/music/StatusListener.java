/*
 * Callback that receives a key and the CacheItem.Status it now has.
 */
package com.evrazo.babk.music;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
