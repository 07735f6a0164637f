package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One entry of the audio cache: whether the URL's file is stored, under which name, its download
 * or playback status and the position to resume playback from.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    public boolean downloaded;

    public Status status = Status.NONE;

    /**
     * The name inside the cache directory, "" while no file has been named.
     */
    public String fileName = "";

    /**
     * The resume position in milliseconds.
     */
    public int progress;

    /**
     * A new item each time, so a caller that changes it cannot change what others see for an
     * untracked URL.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
