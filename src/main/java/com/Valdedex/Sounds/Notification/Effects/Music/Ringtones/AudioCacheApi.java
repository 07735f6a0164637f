package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What AudioCacheService offers to the rest of the app; it names the listener that hears the
 * status changes of cache entries.
 */
public interface AudioCacheApi {

    /**
     * Hears every status change of an entry, so a listener can mark the cache as changed and
     * tell others about it.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
